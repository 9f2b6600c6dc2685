/*
 * Executor for callbacks connected without one; it stays unassigned until DGis.initialize, and
 * reading it earlier throws.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

lateinit var defaultExecutor: Executor
