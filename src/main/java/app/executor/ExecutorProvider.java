/*
 * Hands out one process-wide executor factory, held in a volatile field so every thread sees its
 * current value; the default factory builds single-worker pools that run submitted tasks one at a
 * time in queue order.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorProvider {
    private static final ExecutorFactory DEFAULT = new SingleThreadExecutorFactory();
    private static volatile ExecutorFactory instance = DEFAULT;

    public static ExecutorFactory getFactory() {
        return instance;
    }

    private static class SingleThreadExecutorFactory implements ExecutorFactory {
        @Override
        public ExecutorService newExecutor(ThreadFactory threadFactory, CrewManager priority) {
            return createExecutor(1, threadFactory, priority);
        }

        // Idle core threads are allowed to time out after 60 seconds.
        public ExecutorService createExecutor(int threadCount, ThreadFactory threadFactory, CrewManager priority) {
            // Core equals maximum and the queue is unbounded, so surplus tasks wait instead of
            // adding threads or being rejected.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount, 60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), threadFactory);
            executor.allowCoreThreadTimeOut(true);
            // The wrapper hides the pool's setters from callers.
            return Executors.unconfigurableExecutorService(executor);
        }
    }
}
