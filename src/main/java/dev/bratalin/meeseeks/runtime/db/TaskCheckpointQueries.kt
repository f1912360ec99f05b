/*
 * Wraps the taskCheckpointEntity table, where a checkpoint is addressed by the pair task_id and
 * checkpoint_key. Reads come back as Query objects: selecting one checkpoint by that pair, or
 * counting the checkpoints of a task. These Query objects run their SQL through the driver each
 * time a result is asked for. Each write (insert, update, delete one, delete all for a task) first
 * runs its statement and then notifies every listener registered under the table name. Any live
 * Query from this class then re-runs, whichever task the write touched.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class TaskCheckpointQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives the eight columns by position, 0 to 7, in the same order as the SELECT
   * list in SelectCheckpointQuery. Each read uses !!, so a NULL in any column throws
   * NullPointerException instead of reaching the mapper.
   */
  public fun <T : Any> selectCheckpoint(
    task_id: String,
    checkpoint_key: String,
    mapper: (
      task_id: String,
      checkpoint_key: String,
      payload_type_id: String,
      worker_type_id: String,
      checkpoint_type_id: String,
      data: String,
      created_at_ms: Long,
      updated_at_ms: Long,
    ) -> T,
  ): Query<T> = SelectCheckpointQuery(task_id, checkpoint_key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The lambda parameters carry a trailing underscore so they do not shadow this method's own
   * task_id and checkpoint_key arguments.
   */
  public fun selectCheckpoint(task_id: String, checkpoint_key: String): Query<TaskCheckpointEntity>
      = selectCheckpoint(task_id, checkpoint_key) { task_id_, checkpoint_key_, payload_type_id, worker_type_id, checkpoint_type_id, data_, created_at_ms, updated_at_ms ->
    TaskCheckpointEntity(
      task_id_,
      checkpoint_key_,
      payload_type_id,
      worker_type_id,
      checkpoint_type_id,
      data_,
      created_at_ms,
      updated_at_ms
    )
  }

  /**
   * COUNT(*) always yields exactly one row, so getLong(0) is never null here, and a task with no
   * checkpoints gives 0.
   */
  public fun countCheckpointsForTask(task_id: String): Query<Long> = CountCheckpointsForTaskQuery(
      task_id) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertCheckpoint(
    task_id: String,
    checkpoint_key: String,
    payload_type_id: String,
    worker_type_id: String,
    checkpoint_type_id: String,
    data_: String,
    created_at_ms: Long,
    updated_at_ms: Long,
  ) {
    // The numeric identifier keys this statement in the driver and is reused in notifyQueries
    // below; 8 is the number of bound parameters.
    driver.execute(-136658327,
        """
    |INSERT INTO taskCheckpointEntity(
    |    task_id,
    |    checkpoint_key,
    |    payload_type_id,
    |    worker_type_id,
    |    checkpoint_type_id,
    |    data,
    |    created_at_ms,
    |    updated_at_ms
    |)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
          // Bind indexes are zero-based and must follow the column order of the INSERT list, so
          // index 5 fills the data column with data_.
          bindString(0, task_id)
          bindString(1, checkpoint_key)
          bindString(2, payload_type_id)
          bindString(3, worker_type_id)
          bindString(4, checkpoint_type_id)
          bindString(5, data_)
          bindLong(6, created_at_ms)
          bindLong(7, updated_at_ms)
        }
    // Runs only after the statement succeeds; if execute throws, listeners on the table are not
    // notified.
    notifyQueries(-136658327) { emit ->
      emit("taskCheckpointEntity")
    }
  }

  /**
   * Parameters follow placeholder order: the five SET values first, then the two WHERE keys.
   * created_at_ms is left untouched, and a key pair with no row changes nothing.
   */
  public fun updateCheckpoint(
    payload_type_id: String,
    worker_type_id: String,
    checkpoint_type_id: String,
    data_: String,
    updated_at_ms: Long,
    task_id: String,
    checkpoint_key: String,
  ) {
    driver.execute(-1638275975,
        """
        |UPDATE taskCheckpointEntity
        |SET
        |    payload_type_id = ?,
        |    worker_type_id = ?,
        |    checkpoint_type_id = ?,
        |    data = ?,
        |    updated_at_ms = ?
        |WHERE task_id = ? AND checkpoint_key = ?
        """.trimMargin(), 7) {
          bindString(0, payload_type_id)
          bindString(1, worker_type_id)
          bindString(2, checkpoint_type_id)
          bindString(3, data_)
          bindLong(4, updated_at_ms)
          bindString(5, task_id)
          bindString(6, checkpoint_key)
        }
    notifyQueries(-1638275975) { emit ->
      emit("taskCheckpointEntity")
    }
  }

  public fun deleteCheckpoint(task_id: String, checkpoint_key: String) {
    // Deleting a key pair that has no row is a no-op.
    driver.execute(-1875444005,
        """
    |DELETE FROM taskCheckpointEntity
    |WHERE task_id = ? AND checkpoint_key = ?
    """.trimMargin(), 2) {
          bindString(0, task_id)
          bindString(1, checkpoint_key)
        }
    notifyQueries(-1875444005) { emit ->
      emit("taskCheckpointEntity")
    }
  }

  public fun deleteAllCheckpointsForTask(task_id: String) {
    // Clears every checkpoint of the task in one statement; afterwards countCheckpointsForTask for
    // that task returns 0.
    driver.execute(2045279185,
        """
    |DELETE FROM taskCheckpointEntity
    |WHERE task_id = ?
    """.trimMargin(), 1) {
          bindString(0, task_id)
        }
    notifyQueries(2045279185) { emit ->
      emit("taskCheckpointEntity")
    }
  }

  /**
   * Listeners attach to the whole table, not to this key pair, so a write to any checkpoint
   * re-runs this query.
   */
  private inner class SelectCheckpointQuery<out T : Any>(
    public val task_id: String,
    public val checkpoint_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskCheckpointEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskCheckpointEntity", listener = listener)
    }

    /**
     * The SELECT column order must stay aligned with the positional reads in the generic
     * selectCheckpoint mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-27427604,
        """
    |SELECT taskCheckpointEntity.task_id, taskCheckpointEntity.checkpoint_key, taskCheckpointEntity.payload_type_id, taskCheckpointEntity.worker_type_id, taskCheckpointEntity.checkpoint_type_id, taskCheckpointEntity.data, taskCheckpointEntity.created_at_ms, taskCheckpointEntity.updated_at_ms FROM taskCheckpointEntity
    |WHERE task_id = ? AND checkpoint_key = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, task_id)
      bindString(1, checkpoint_key)
    }

    override fun toString(): String = "TaskCheckpoint.sq:selectCheckpoint"
  }

  /**
   * Like SelectCheckpointQuery, it listens on the whole table, so writes for other tasks also
   * trigger a recount.
   */
  private inner class CountCheckpointsForTaskQuery<out T : Any>(
    public val task_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskCheckpointEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskCheckpointEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(896441514,
        """
    |SELECT COUNT(*) FROM taskCheckpointEntity
    |WHERE task_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, task_id)
    }

    override fun toString(): String = "TaskCheckpoint.sq:countCheckpointsForTask"
  }
}
