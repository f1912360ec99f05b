/*
 * Row model for task log entries, with an Adapter whose ColumnAdapter stores TaskResult.Type as
 * text.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.ColumnAdapter
import dev.bratalin.meeseeks.runtime.TaskResult

data class TaskLogEntity(
    val id: Long,
    val taskId: String,
    val created: Long,
    val result: TaskResult.Type,
    val attempt: Long,
    val message: String?
){
    class Adapter(val resultAdapter: ColumnAdapter<TaskResult.Type, String>)
}
