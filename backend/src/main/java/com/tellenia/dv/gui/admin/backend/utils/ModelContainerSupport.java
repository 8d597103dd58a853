/*
 * Tracks changed model objects and notifies registered listeners on the SWT UI thread. Outside a
 * batch, each mark posts its own notification. Between startBatch and commitBatch, marks collect
 * in a set and go out as one notification, minus any excluded objects. Notifications use
 * asyncExec, so listeners run later and never on the caller's stack.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Display;

import com.tellenia.dv.gui.admin.backend.utils.IModelContainer.IModelListener;

public class ModelContainerSupport {

	private Set<IModelListener> listeners = new LinkedHashSet<IModelListener>();
	/**
	 * A set, so an object marked several times in one batch is reported once.
	 */
	private final Set<ModelObject> dirtyObjects = new HashSet<>();
	private volatile boolean batch = false;

	public synchronized void startBatch() {
		batch = true;
	}

	public synchronized void commitBatch() {
		commitBatch(Collections.<ModelObject>emptySet());
	}	
	
	/**
	 * Does nothing without a prior startBatch. Excluded objects are dropped from the batch and
	 * never reported.
	 */
	public synchronized void commitBatch(Collection<? extends ModelObject> excludedObjects) {
		
		if (!batch) {
			return;
		}
		
		batch = false;
		
		dirtyObjects.removeAll(excludedObjects);
				
		fireBatchDirtyObjects();
	}

	public void addModelListener(IModelListener listener) {
		listeners.add(listener);
	}

	public void removeModelListener(IModelListener listener) {
		listeners.remove(listener);
	}

	public synchronized void markObjectDirty(ModelObject object) {
		if (batch) {
			dirtyObjects.add(object);
		} else {
			notifyListeners(Arrays.asList(object));
		}
	}

	private void fireBatchDirtyObjects() {
		
		Set<ModelObject> dirtyObjectsSnapshot = getAndClearDirtyElements();
		
		notifyListeners(dirtyObjectsSnapshot);

	}

	private void notifyListeners(final Collection<ModelObject> dirtyObjectsSnapshot) {
		if (!dirtyObjectsSnapshot.isEmpty()) {
			// The listener array is copied on the UI thread, so a listener can add or remove
			// listeners during notification. An empty snapshot posts nothing.
			Display.getDefault().asyncExec(new Runnable(
			) {

				@Override
				public void run() {
					IModelListener[] listenersSnapshot = listeners.toArray(new IModelListener[listeners.size()]);
					for (IModelListener listener : listenersSnapshot) {
						listener.objectsChanged(dirtyObjectsSnapshot);
					}

				}
			});
		}
	}

	private synchronized Set<ModelObject> getAndClearDirtyElements() {
		Set<ModelObject> dirtyObjectsSnapshot = new HashSet<ModelObject>();
		dirtyObjectsSnapshot.addAll(dirtyObjects);
		dirtyObjects.clear();
		return dirtyObjectsSnapshot;
	}

}
