/*
 * No queue and no thread, so a task's exceptions propagate to whoever calls execute.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Runs each task at once on the calling thread.
 */
internal object DirectExecutor : Executor {
    override fun execute(command: Runnable) {
        command.run()
    }
}
