/*
 * Reads and appends rows of the taskLogEntity table through a SQLDelight driver, converting the
 * result column between TaskResult.Type and its stored string with the injected adapter. Each
 * select has a generic form, which takes a six-argument mapper and builds a private Query
 * subclass, and an overload that maps rows to TaskLogEntity. The Query subclasses register
 * listeners under the "taskLogEntity" key, and insertLog notifies that same key after writing, so
 * observers of any select hear about new rows. A query object holds only its bound parameters, and
 * its SQL runs again on each execute call.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import dev.bratalin.meeseeks.runtime.TaskResult

@Suppress("DuplicatedCode")
class TaskLogQueries(
  driver: SqlDriver,
  private val taskLogEntityAdapter: TaskLogEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 5 must match the SELECT column order in SelectLogsForTaskQuery. The !!
   * calls require id, taskId, created, result and attempt to be non-null in every row, while
   * message may be null.
   */
  fun <T : Any> selectLogsForTask(taskId: String, mapper: (
    id: Long,
    taskId: String,
    created: Long,
    result: TaskResult.Type,
    attempt: Long,
    message: String?,
  ) -> T): Query<T> = SelectLogsForTaskQuery(taskId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      taskLogEntityAdapter.resultAdapter.decode(cursor.getString(3)!!),
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  /**
   * Passes the row fields straight into TaskLogEntity in the same order the mapper receives them.
   */
  fun selectLogsForTask(taskId: String): Query<TaskLogEntity> = selectLogsForTask(taskId) { id,
      taskId_, created, result, attempt, message ->
    TaskLogEntity(
      id,
      taskId_,
      created,
      result,
      attempt,
      message
    )
  }

  /**
   * The three type arguments become the values of the IN list. Passing the same type twice narrows
   * the match to fewer result types rather than failing.
   */
  fun <T : Any> selectTerminalEventsForTask(
    taskId: String,
    success: TaskResult.Type,
    permanentFailure: TaskResult.Type,
    cancelled: TaskResult.Type,
    mapper: (
      id: Long,
      taskId: String,
      created: Long,
      result: TaskResult.Type,
      attempt: Long,
      message: String?,
    ) -> T,
  ): Query<T> = SelectTerminalEventsForTaskQuery(taskId, success, permanentFailure, cancelled) { cursor
      ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      taskLogEntityAdapter.resultAdapter.decode(cursor.getString(3)!!),
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  fun selectTerminalEventsForTask(
    taskId: String,
    success: TaskResult.Type,
    permanentFailure: TaskResult.Type,
    cancelled: TaskResult.Type,
  ): Query<TaskLogEntity> = selectTerminalEventsForTask(taskId, success, permanentFailure, cancelled)
      { id, taskId_, created, result, attempt, message ->
    TaskLogEntity(
      id,
      taskId_,
      created,
      result,
      attempt,
      message
    )
  }

  /**
   * The lower bound is exclusive and applies across all tasks. For example, sinceEventId 10
   * returns matching rows 11, 12 and so on in ascending id order, so the last id a caller has seen
   * can be passed back to continue from there.
   */
  fun <T : Any> selectTerminalEventsSince(
    sinceEventId: Long,
    success: TaskResult.Type,
    permanentFailure: TaskResult.Type,
    cancelled: TaskResult.Type,
    mapper: (
      id: Long,
      taskId: String,
      created: Long,
      result: TaskResult.Type,
      attempt: Long,
      message: String?,
    ) -> T,
  ): Query<T> = SelectTerminalEventsSinceQuery(sinceEventId, success, permanentFailure, cancelled) {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      taskLogEntityAdapter.resultAdapter.decode(cursor.getString(3)!!),
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  fun selectTerminalEventsSince(
    sinceEventId: Long,
    success: TaskResult.Type,
    permanentFailure: TaskResult.Type,
    cancelled: TaskResult.Type,
  ): Query<TaskLogEntity> = selectTerminalEventsSince(sinceEventId, success, permanentFailure,
      cancelled)
  { id, taskId, created, result, attempt, message ->
    TaskLogEntity(
      id,
      taskId,
      created,
      result,
      attempt,
      message
    )
  }

  fun insertLog(
    taskId: String,
    created: Long,
    result: TaskResult.Type,
    attempt: Long,
    message: String?,
  ) {
    // The same query identifier is passed to notifyQueries below.
    driver.execute(-754268501, """
        |INSERT INTO taskLogEntity (taskId, created, result, attempt, message)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, taskId)
          bindLong(1, created)
          // Stored with the adapter's encoding, which is the same encoding the terminal-event
          // queries use for their IN parameters. Filters only match rows written with an identical
          // encoding.
          bindString(2, taskLogEntityAdapter.resultAdapter.encode(result))
          bindLong(3, attempt)
          // A null message is bound as-is, so the column stays empty when no message is given.
          bindString(4, message)
        }
    // Emits the table key that all three query classes listen on, so every live select on this
    // table is notified after each insert.
    notifyQueries(-754268501) { emit ->
      emit("taskLogEntity")
    }
  }

  /**
   * There is no ORDER BY, so row order is left to the database, unlike the two terminal-event
   * queries.
   */
  private inner class SelectLogsForTaskQuery<out T : Any>(
    @JvmField
    val taskId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("taskLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("taskLogEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-815600765, """
        |SELECT taskLogEntity.id, taskLogEntity.taskId, taskLogEntity.created, taskLogEntity.result, taskLogEntity.attempt, taskLogEntity.message FROM taskLogEntity
        |WHERE taskId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, taskId)
    }

    override fun toString(): String = "TaskLog.sq:selectLogsForTask"
  }

  /**
   * Keeps the task filter plus three result types, and binds them on each execution.
   */
  private inner class SelectTerminalEventsForTaskQuery<out T : Any>(
    @JvmField
    val taskId: String,
    @JvmField
    val success: TaskResult.Type,
    @JvmField
    val permanentFailure: TaskResult.Type,
    @JvmField
    val cancelled: TaskResult.Type,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("taskLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("taskLogEntity", listener = listener)
    }

    /**
     * Parameter count 4 covers the taskId plus the three IN values, bound in the order they appear
     * in the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(455444157, """
    |SELECT taskLogEntity.id, taskLogEntity.taskId, taskLogEntity.created, taskLogEntity.result, taskLogEntity.attempt, taskLogEntity.message FROM taskLogEntity
    |WHERE taskId = ?
    |  AND result IN (?, ?, ?)
    |ORDER BY id ASC
    """.trimMargin(), mapper, 4) {
      bindString(0, taskId)
      bindString(1, taskLogEntityAdapter.resultAdapter.encode(success))
      bindString(2, taskLogEntityAdapter.resultAdapter.encode(permanentFailure))
      bindString(3, taskLogEntityAdapter.resultAdapter.encode(cancelled))
    }

    /**
     * Label returned by toString, identifying this query by the name
     * "TaskLog.sq:selectTerminalEventsForTask".
     */
    override fun toString(): String = "TaskLog.sq:selectTerminalEventsForTask"
  }

  /**
   * Unlike SelectTerminalEventsForTaskQuery, this query has no taskId filter, so rows from every
   * task are returned.
   */
  private inner class SelectTerminalEventsSinceQuery<out T : Any>(
    @JvmField
    val sinceEventId: Long,
    @JvmField
    val success: TaskResult.Type,
    @JvmField
    val permanentFailure: TaskResult.Type,
    @JvmField
    val cancelled: TaskResult.Type,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("taskLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("taskLogEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1288259639, """
    |SELECT taskLogEntity.id, taskLogEntity.taskId, taskLogEntity.created, taskLogEntity.result, taskLogEntity.attempt, taskLogEntity.message FROM taskLogEntity
    |WHERE id > ?
    |  AND result IN (?, ?, ?)
    |ORDER BY id ASC
    """.trimMargin(), mapper, 4) {
      // The first placeholder is the id bound and the next three are the encoded result types.
      bindLong(0, sinceEventId)
      bindString(1, taskLogEntityAdapter.resultAdapter.encode(success))
      bindString(2, taskLogEntityAdapter.resultAdapter.encode(permanentFailure))
      bindString(3, taskLogEntityAdapter.resultAdapter.encode(cancelled))
    }

    override fun toString(): String = "TaskLog.sq:selectTerminalEventsSince"
  }
}
