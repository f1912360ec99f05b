/*
 * Immutable checkpoint row: task and type identifiers, a string payload in data_, and creation and
 * update times in milliseconds.
 */
package dev.bratalin.meeseeks.runtime.db

public data class TaskCheckpointEntity(
  public val task_id: String,
  public val checkpoint_key: String,
  public val payload_type_id: String,
  public val worker_type_id: String,
  public val checkpoint_type_id: String,
  public val data_: String,
  public val created_at_ms: Long,
  public val updated_at_ms: Long,
)
