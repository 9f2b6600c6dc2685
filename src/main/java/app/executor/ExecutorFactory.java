/*
 * Has one abstract method, so a lambda or class can turn a ThreadFactory and a CrewManager value
 * into an ExecutorService.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the executors of a library: the thread factory names the threads, the priority says what
 * they are for.
 */
public interface ExecutorFactory {
    ExecutorService newExecutor(ThreadFactory threadFactory, CrewManager priority);
}
