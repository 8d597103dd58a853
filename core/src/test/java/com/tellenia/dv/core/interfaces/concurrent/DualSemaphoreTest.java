/*
 * Checks DualSemaphore. A train holds it alone and reports whether it had to wait. Several cars,
 * each keyed by a thread, share it, and the release of the last car lets a waiting train in.
 */
package com.tellenia.dv.core.interfaces.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class DualSemaphoreTest {

    @Test
    void trainRunsAloneAndReportsWhetherItHadToWait() throws Exception {
        DualSemaphore s = new DualSemaphore("s");
        assertTrue(s.acquireTrain());
        CompletableFuture<Boolean> second = CompletableFuture.supplyAsync(s::acquireTrain);
        // The 200 ms timeout shows that the second train is still blocked while the first holds
        // the semaphore.
        assertThrows(TimeoutException.class, () -> second.get(200, TimeUnit.MILLISECONDS));
        s.releaseTrain();
        // The first acquire got true without waiting; this one had to wait and gets false.
        assertFalse(second.get(5, TimeUnit.SECONDS));
        s.releaseTrain();
    }

    @Test
    void carsShareThePermitAndTheLastOneLetsTheTrainIn() throws Exception {
        DualSemaphore s = new DualSemaphore("s");
        // The threads are never started; they only serve as keys for the cars.
        Thread a = new Thread(), b = new Thread();
        s.acquireCar(a);
        s.acquireCar(b);
        assertTrue(s.toString().contains("Car count: 2"));
        CompletableFuture<Boolean> train = CompletableFuture.supplyAsync(s::acquireTrain);
        s.releaseCar(a);
        assertThrows(TimeoutException.class, () -> train.get(200, TimeUnit.MILLISECONDS));
        s.releaseCar(new Thread()); // unknown thread: nothing changes
        assertThrows(TimeoutException.class, () -> train.get(200, TimeUnit.MILLISECONDS));
        s.releaseCar(b);
        train.get(5, TimeUnit.SECONDS);
        assertTrue(s.toString().contains("train: 0, cars: 0; Car count: 0"));
    }
}
