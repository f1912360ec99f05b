package dev.bratalin.meeseeks.runtime.internal.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Default coroutine dispatchers exposed by Meeseeks.
 *
 * This type is internal to the runtime.
 */
public object MeeseeksDispatchers {
    /**
     * Shared IO dispatcher used throughout Meeseeks.
     */
    public val IO: CoroutineDispatcher = Dispatchers.IO
}
