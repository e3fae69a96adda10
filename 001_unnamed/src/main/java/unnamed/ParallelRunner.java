/*
 * Runs parallelism copies of the same work on a fixed-size pool and blocks the caller until all of
 * them have finished. A Phaser counts the tasks: the caller holds one party, and each UiTask of
 * kind 6 adds one and deregisters when done.
 */
package unnamed;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Phaser;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ParallelRunner implements BatchRunner {
    public final int parallelism;

    public ParallelRunner() {
        // Capped at 32 threads even on devices with more cores.
        parallelism = Math.min(32, Runtime.getRuntime().availableProcessors());
    }

    @Override
    public final void runAll(AuthInputHandler onError) {
        // With a queue of 4 and CallerRunsPolicy, a task that finds the pool and queue full runs
        // on the calling thread instead of being rejected.
        ArrayBlockingQueue workQueue = new ArrayBlockingQueue(4);
        java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy caller = new java.util.concurrent.ThreadPoolExecutor.CallerRunsPolicy();

        int value = this.parallelism;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        ThreadPoolExecutor workerExecutor = new ThreadPoolExecutor(value, value, 0L, timeUnit, workQueue, caller);

        Phaser phaser = new Phaser(1);

        for (int i = 0; i < parallelism; i++) {
            UiTask task = new UiTask(onError, phaser, 6);
            // Registering before execute ensures the phase cannot advance before this task has
            // been counted.
            phaser.register();
            workerExecutor.execute(task);
        }

        // Returns once every registered task has arrived and deregistered; shutdownNow then stops
        // the idle pool threads.
        phaser.arriveAndAwaitAdvance();
        workerExecutor.shutdownNow();
    }
}
