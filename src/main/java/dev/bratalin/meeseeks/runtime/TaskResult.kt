package dev.bratalin.meeseeks.runtime

/**
 * Outcome of one task run; the log table stores its Type through the caller's adapter.
 */
class TaskResult {
    /**
     * Stored rows hold these names, so renaming a constant breaks reading them back.
     */
    enum class Type {
        Success,
        Retry,
        PermanentFailure,
        TransientFailure,
        SuccessAndScheduledNext,
        Cancelled
    }
}
