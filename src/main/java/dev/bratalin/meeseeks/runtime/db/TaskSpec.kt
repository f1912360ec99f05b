/*
 * Holds one task's full record as an immutable value: its state, timestamps and attempt count,
 * payload type and data, run requirements, schedule timing, and retry backoff settings.
 */
package dev.bratalin.meeseeks.runtime.db

/**
 * Being a data class, it compares by value and offers copy(), so a change produces a new instance;
 * only platform_id and backoff_multiplier may be null, and every other field is required.
 */
data class TaskSpec(
    val id: String,
    val state: String,
    val created_at_ms: Long,
    val updated_at_ms: Long,
    val run_attempt_count: Long,
    val platform_id: String?,
    val payload_type_id: String,
    val payload_data: String,
    val priority: Long,
    val requires_network: Boolean,
    val requires_charging: Boolean,
    val requires_battery_not_low: Boolean,
    val schedule_type: String,
    val next_run_time_ms: Long,
    val initial_delay_ms: Long,
    val interval_duration_ms: Long,
    val flex_duration_ms: Long,
    val backoff_policy: String,
    val backoff_delay_ms: Long,
    val max_retries: Long,
    val backoff_multiplier: Double?,
    val backoff_jitter_factor: Double
)
