/*
 * Runs a block while holding the lock's JVM monitor, returning the block's result.
 */
package dev.bratalin.meeseeks.runtime.internal.concurrency

internal inline fun <R> synchronized(lock: Any, block: () -> R): R {
    return kotlin.synchronized(lock, block)
}
