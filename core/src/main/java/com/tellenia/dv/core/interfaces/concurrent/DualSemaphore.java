/*
 * Coordinates one exclusive holder, the train, against any number of shared holders, the cars, for
 * a named schema. Cars pass through the train semaphore only briefly, so they wait while a train
 * holds it. The first car takes the single car permit, and it is handed back only when the last
 * registered car leaves. A train takes the train permit first, which stops new cars from entering,
 * then waits for the car permit, so it runs only after all current cars have released. Both
 * semaphores are fair, so waiting threads are served in arrival order.
 */
package com.tellenia.dv.core.interfaces.concurrent;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Semaphore;

public class DualSemaphore {

  /**
   * Orders references by the hash codes of their threads, with a cleared reference counting as
   * zero, so they can be kept in the sorted concurrent set.
   */
  @SuppressWarnings("rawtypes")
  private final class WeakReferenceComparable extends WeakReference<Thread>
      implements Comparable<WeakReferenceComparable> {
    private WeakReferenceComparable(Thread t) {
      super(t);
    }

    @Override
    public int compareTo(WeakReferenceComparable o) {
      Thread t1 = this.get();
      Thread t2 = o.get();
      int th1 = t1 != null ? t1.hashCode() : 0;
      int th2 = t2 != null ? t2.hashCode() : 0;
      return th1 - th2;//CHECK save ? truncate ?
    }
  }

  // if the permit is free - you are ok

  private Semaphore trainSemaphore = new Semaphore(1, true);

  private Semaphore carSemaphore = new Semaphore(1, true);

  private Set<WeakReference<Thread>> carSet = new ConcurrentSkipListSet<WeakReference<Thread>>();

  private String schemaName;

  public DualSemaphore(String schemaName) {
    super();
    this.schemaName = schemaName;
  }

  /**
   * The result only records whether the train permit was free just before waiting, and the call
   * still blocks until both permits are held.
   */
  public boolean acquireTrain() {
    boolean result = trainSemaphore.availablePermits() > 0;
    trainSemaphore.acquireUninterruptibly();
    carSemaphore.acquireUninterruptibly();
    return result;
  }

  public void releaseTrain() {
    carSemaphore.release();
    trainSemaphore.release();
  }

  /**
   * Only the first car of a group gets the car permit from tryAcquire; later cars just join the
   * set while the permit stays taken.
   */
  public void acquireCar(Thread thread) {
    trainSemaphore.acquireUninterruptibly();
    carSemaphore.tryAcquire();
    //TODO check for result of false
    carSet.add(new WeakReferenceComparable(thread));
    trainSemaphore.release();
  }

  /**
   * A thread not found in the set releases nothing. Cleared references are pruned during the scan,
   * and the car permit is returned once the set becomes empty.
   */
  public synchronized void releaseCar(Thread thread) {
    boolean found = false;
    Iterator<WeakReference<Thread>> i = carSet.iterator();
    while (i.hasNext()) {
      WeakReference<Thread> v = i.next();
      if (v.get() == null) {
        i.remove();
      } else if (!found && v.get() == thread) {
        found = true;
        i.remove();//TODO check order in collection 2 options
      }
    }
    if (!found) {
      return;
    }
    if (carSet.size() == 0) {
      carSemaphore.release();
    }
  }

  public String toString() {
    return super.toString() + "[ Permits: schema: " + schemaName
        + "; train: " + trainSemaphore.availablePermits()
        + ", cars: " + carSemaphore.availablePermits()
        + "; Car count: " + carSet.size()
        + " ]"
        ;
  }
}
