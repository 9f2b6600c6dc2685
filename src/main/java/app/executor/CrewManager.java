/*
 * Two values handed to ExecutorFactory.newExecutor as the priority of its threads.
 */
package app.executor;

/**
 * The priority class an executor's threads are asked for.
 */
public enum CrewManager {
    LOW_POWER,
    HIGH_SPEED
}
