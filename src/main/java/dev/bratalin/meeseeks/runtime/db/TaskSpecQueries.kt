/*
 * Maps the taskSpec table to typed Kotlin calls. Read methods wrap SQL in Query objects that run
 * on the driver and turn each cursor row into a value the caller chooses. Write methods run one
 * statement each and then call notifyQueries with "taskSpec". The table reads register their
 * listeners under that same name, so any insert, claim, cancel or state change here makes live
 * queries re-run. Most generic reads have a twin that builds TaskSpec from the same 22 positional
 * columns. Conditional updates report nothing themselves; selectChanges, run next on the same
 * connection, tells whether a row matched.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies the driver, notifyQueries and the transaction helpers, so
 * a claim and the selectChanges call after it can share one transaction. Instances keep no state
 * of their own beyond that driver.
 */
public class TaskSpecQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 21 in this mapper must match the SELECT list in SelectTaskByIdQuery. Only column
   * 5 (platform_id) and column 20 (backoff_multiplier) may be null. Every other getter is forced
   * with !!, so a NULL in any of those columns throws NullPointerException while mapping. An id
   * with no row gives an empty result, not an error.
   */
  public fun <T : Any> selectTaskById(id: String, mapper: (
    id: String,
    state: String,
    created_at_ms: Long,
    updated_at_ms: Long,
    run_attempt_count: Long,
    platform_id: String?,
    payload_type_id: String,
    payload_data: String,
    priority: Long,
    requires_network: Boolean,
    requires_charging: Boolean,
    requires_battery_not_low: Boolean,
    schedule_type: String,
    next_run_time_ms: Long,
    initial_delay_ms: Long,
    interval_duration_ms: Long,
    flex_duration_ms: Long,
    backoff_policy: String,
    backoff_delay_ms: Long,
    max_retries: Long,
    backoff_multiplier: Double?,
    backoff_jitter_factor: Double,
  ) -> T): Query<T> = SelectTaskByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getDouble(20),
      cursor.getDouble(21)!!
    )
  }

  /**
   * The lambda parameter is named id_ so it does not shadow the method's id argument. The values
   * go to TaskSpec by position, so they must stay in the order of its constructor.
   */
  public fun selectTaskById(id: String): Query<TaskSpec> = selectTaskById(id) { id_, state,
      created_at_ms, updated_at_ms, run_attempt_count, platform_id, payload_type_id, payload_data,
      priority, requires_network, requires_charging, requires_battery_not_low, schedule_type,
      next_run_time_ms, initial_delay_ms, interval_duration_ms, flex_duration_ms, backoff_policy,
      backoff_delay_ms, max_retries, backoff_multiplier, backoff_jitter_factor ->
    TaskSpec(
      id_,
      state,
      created_at_ms,
      updated_at_ms,
      run_attempt_count,
      platform_id,
      payload_type_id,
      payload_data,
      priority,
      requires_network,
      requires_charging,
      requires_battery_not_low,
      schedule_type,
      next_run_time_ms,
      initial_delay_ms,
      interval_duration_ms,
      flex_duration_ms,
      backoff_policy,
      backoff_delay_ms,
      max_retries,
      backoff_multiplier,
      backoff_jitter_factor
    )
  }

  /**
   * Returns ENQUEUED tasks due at or before currentTimeMs that the platform can run, capped at
   * limit rows. They come highest priority first and, within one priority, earliest
   * next_run_time_ms first. supportsNetwork and supportsCharging are Longs because the SQL
   * compares them with 1, so any other value, such as 0 or 2, counts as unsupported. Example: with
   * supportsNetwork = 0, a task whose requires_network is true gives (1 = 0 OR 0 = 1), which is
   * false, so the task is left out.
   */
  public fun <T : Any> selectNextEligibleTasks(
    currentTimeMs: Long,
    supportsNetwork: Long,
    supportsCharging: Long,
    limit: Long,
    mapper: (
      id: String,
      state: String,
      created_at_ms: Long,
      updated_at_ms: Long,
      run_attempt_count: Long,
      platform_id: String?,
      payload_type_id: String,
      payload_data: String,
      priority: Long,
      requires_network: Boolean,
      requires_charging: Boolean,
      requires_battery_not_low: Boolean,
      schedule_type: String,
      next_run_time_ms: Long,
      initial_delay_ms: Long,
      interval_duration_ms: Long,
      flex_duration_ms: Long,
      backoff_policy: String,
      backoff_delay_ms: Long,
      max_retries: Long,
      backoff_multiplier: Double?,
      backoff_jitter_factor: Double,
    ) -> T,
  ): Query<T> = SelectNextEligibleTasksQuery(currentTimeMs, supportsNetwork, supportsCharging, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getDouble(20),
      cursor.getDouble(21)!!
    )
  }

  /**
   * Uses the same filter, ordering and limit as the generic form and builds each row into a
   * TaskSpec.
   */
  public fun selectNextEligibleTasks(
    currentTimeMs: Long,
    supportsNetwork: Long,
    supportsCharging: Long,
    limit: Long,
  ): Query<TaskSpec> = selectNextEligibleTasks(currentTimeMs, supportsNetwork, supportsCharging,
      limit) { id, state, created_at_ms, updated_at_ms, run_attempt_count, platform_id,
      payload_type_id, payload_data, priority, requires_network, requires_charging,
      requires_battery_not_low, schedule_type, next_run_time_ms, initial_delay_ms,
      interval_duration_ms, flex_duration_ms, backoff_policy, backoff_delay_ms, max_retries,
      backoff_multiplier, backoff_jitter_factor ->
    TaskSpec(
      id,
      state,
      created_at_ms,
      updated_at_ms,
      run_attempt_count,
      platform_id,
      payload_type_id,
      payload_data,
      priority,
      requires_network,
      requires_charging,
      requires_battery_not_low,
      schedule_type,
      next_run_time_ms,
      initial_delay_ms,
      interval_duration_ms,
      flex_duration_ms,
      backoff_policy,
      backoff_delay_ms,
      max_retries,
      backoff_multiplier,
      backoff_jitter_factor
    )
  }

  /**
   * MIN over no rows yields SQL NULL, so the mapper gets null when no task is ENQUEUED. That is
   * why column 0 is read without !!. The minimum includes times already past, so a value below the
   * current time means some task is overdue.
   */
  public fun <T : Any> selectEarliestNextRunTime(mapper: (MIN: Long?) -> T): Query<T> =
      Query(-272_288_645, arrayOf("taskSpec"), driver, "TaskSpec.sq", "selectEarliestNextRunTime",
      "SELECT MIN(next_run_time_ms) FROM taskSpec WHERE state = 'ENQUEUED'") { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the single nullable minimum in SelectEarliestNextRunTime. The aggregate returns one row
   * even when no task matches.
   */
  public fun selectEarliestNextRunTime(): Query<SelectEarliestNextRunTime> =
      selectEarliestNextRunTime { MIN ->
    SelectEarliestNextRunTime(
      MIN
    )
  }

  /**
   * SQLite's changes() counts the rows changed by the most recent INSERT, UPDATE or DELETE on the
   * same connection. It must therefore run right after the write it checks, for example inside one
   * transaction with atomicallyClaimAndStartTask. A 0 after a claim means the row was not ENQUEUED
   * or, for the limited claim, the RUNNING count had reached the cap. It names no tables, so it is
   * an ExecutableQuery with no listeners and notifyQueries never re-runs it.
   */
  public fun selectChanges(): ExecutableQuery<Long> = Query(-223_151_476, driver, "TaskSpec.sq",
      "selectChanges", "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns every row in any state, newest created_at_ms first. SQLite sets no order among rows
   * that share a created_at_ms.
   */
  public fun <T : Any> selectAllTasks(mapper: (
    id: String,
    state: String,
    created_at_ms: Long,
    updated_at_ms: Long,
    run_attempt_count: Long,
    platform_id: String?,
    payload_type_id: String,
    payload_data: String,
    priority: Long,
    requires_network: Boolean,
    requires_charging: Boolean,
    requires_battery_not_low: Boolean,
    schedule_type: String,
    next_run_time_ms: Long,
    initial_delay_ms: Long,
    interval_duration_ms: Long,
    flex_duration_ms: Long,
    backoff_policy: String,
    backoff_delay_ms: Long,
    max_retries: Long,
    backoff_multiplier: Double?,
    backoff_jitter_factor: Double,
  ) -> T): Query<T> = Query(2_027_376_580, arrayOf("taskSpec"), driver, "TaskSpec.sq",
      "selectAllTasks", """
      |SELECT taskSpec.id, taskSpec.state, taskSpec.created_at_ms, taskSpec.updated_at_ms, taskSpec.run_attempt_count, taskSpec.platform_id, taskSpec.payload_type_id, taskSpec.payload_data, taskSpec.priority, taskSpec.requires_network, taskSpec.requires_charging, taskSpec.requires_battery_not_low, taskSpec.schedule_type, taskSpec.next_run_time_ms, taskSpec.initial_delay_ms, taskSpec.interval_duration_ms, taskSpec.flex_duration_ms, taskSpec.backoff_policy, taskSpec.backoff_delay_ms, taskSpec.max_retries, taskSpec.backoff_multiplier, taskSpec.backoff_jitter_factor FROM taskSpec
      |ORDER BY created_at_ms DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getDouble(20),
      cursor.getDouble(21)!!
    )
  }

  /**
   * Builds a TaskSpec from each row of selectAllTasks.
   */
  public fun selectAllTasks(): Query<TaskSpec> = selectAllTasks { id, state, created_at_ms,
      updated_at_ms, run_attempt_count, platform_id, payload_type_id, payload_data, priority,
      requires_network, requires_charging, requires_battery_not_low, schedule_type,
      next_run_time_ms, initial_delay_ms, interval_duration_ms, flex_duration_ms, backoff_policy,
      backoff_delay_ms, max_retries, backoff_multiplier, backoff_jitter_factor ->
    TaskSpec(
      id,
      state,
      created_at_ms,
      updated_at_ms,
      run_attempt_count,
      platform_id,
      payload_type_id,
      payload_data,
      priority,
      requires_network,
      requires_charging,
      requires_battery_not_low,
      schedule_type,
      next_run_time_ms,
      initial_delay_ms,
      interval_duration_ms,
      flex_duration_ms,
      backoff_policy,
      backoff_delay_ms,
      max_retries,
      backoff_multiplier,
      backoff_jitter_factor
    )
  }

  /**
   * Returns all ENQUEUED rows with no due-time, capability or row limit. It uses the same
   * priority-then-time order as selectNextEligibleTasks, so rows that are due and runnable keep
   * the order that query gives them.
   */
  public fun <T : Any> selectAllActive(mapper: (
    id: String,
    state: String,
    created_at_ms: Long,
    updated_at_ms: Long,
    run_attempt_count: Long,
    platform_id: String?,
    payload_type_id: String,
    payload_data: String,
    priority: Long,
    requires_network: Boolean,
    requires_charging: Boolean,
    requires_battery_not_low: Boolean,
    schedule_type: String,
    next_run_time_ms: Long,
    initial_delay_ms: Long,
    interval_duration_ms: Long,
    flex_duration_ms: Long,
    backoff_policy: String,
    backoff_delay_ms: Long,
    max_retries: Long,
    backoff_multiplier: Double?,
    backoff_jitter_factor: Double,
  ) -> T): Query<T> = Query(-2_117_914_224, arrayOf("taskSpec"), driver, "TaskSpec.sq",
      "selectAllActive", """
      |SELECT taskSpec.id, taskSpec.state, taskSpec.created_at_ms, taskSpec.updated_at_ms, taskSpec.run_attempt_count, taskSpec.platform_id, taskSpec.payload_type_id, taskSpec.payload_data, taskSpec.priority, taskSpec.requires_network, taskSpec.requires_charging, taskSpec.requires_battery_not_low, taskSpec.schedule_type, taskSpec.next_run_time_ms, taskSpec.initial_delay_ms, taskSpec.interval_duration_ms, taskSpec.flex_duration_ms, taskSpec.backoff_policy, taskSpec.backoff_delay_ms, taskSpec.max_retries, taskSpec.backoff_multiplier, taskSpec.backoff_jitter_factor FROM taskSpec
      |WHERE state = 'ENQUEUED'
      |ORDER BY priority DESC, next_run_time_ms ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getDouble(20),
      cursor.getDouble(21)!!
    )
  }

  /**
   * Builds a TaskSpec from each row of selectAllActive.
   */
  public fun selectAllActive(): Query<TaskSpec> = selectAllActive { id, state, created_at_ms,
      updated_at_ms, run_attempt_count, platform_id, payload_type_id, payload_data, priority,
      requires_network, requires_charging, requires_battery_not_low, schedule_type,
      next_run_time_ms, initial_delay_ms, interval_duration_ms, flex_duration_ms, backoff_policy,
      backoff_delay_ms, max_retries, backoff_multiplier, backoff_jitter_factor ->
    TaskSpec(
      id,
      state,
      created_at_ms,
      updated_at_ms,
      run_attempt_count,
      platform_id,
      payload_type_id,
      payload_data,
      priority,
      requires_network,
      requires_charging,
      requires_battery_not_low,
      schedule_type,
      next_run_time_ms,
      initial_delay_ms,
      interval_duration_ms,
      flex_duration_ms,
      backoff_policy,
      backoff_delay_ms,
      max_retries,
      backoff_multiplier,
      backoff_jitter_factor
    )
  }

  /**
   * Filters the same ENQUEUED rows as selectAllActive but orders only by next_run_time_ms, so
   * priority plays no part. Example: a priority 10 task due at 500 comes after a priority 0 task
   * due at 100.
   */
  public fun <T : Any> selectAllPending(mapper: (
    id: String,
    state: String,
    created_at_ms: Long,
    updated_at_ms: Long,
    run_attempt_count: Long,
    platform_id: String?,
    payload_type_id: String,
    payload_data: String,
    priority: Long,
    requires_network: Boolean,
    requires_charging: Boolean,
    requires_battery_not_low: Boolean,
    schedule_type: String,
    next_run_time_ms: Long,
    initial_delay_ms: Long,
    interval_duration_ms: Long,
    flex_duration_ms: Long,
    backoff_policy: String,
    backoff_delay_ms: Long,
    max_retries: Long,
    backoff_multiplier: Double?,
    backoff_jitter_factor: Double,
  ) -> T): Query<T> = Query(-751_622_067, arrayOf("taskSpec"), driver, "TaskSpec.sq",
      "selectAllPending", """
      |SELECT taskSpec.id, taskSpec.state, taskSpec.created_at_ms, taskSpec.updated_at_ms, taskSpec.run_attempt_count, taskSpec.platform_id, taskSpec.payload_type_id, taskSpec.payload_data, taskSpec.priority, taskSpec.requires_network, taskSpec.requires_charging, taskSpec.requires_battery_not_low, taskSpec.schedule_type, taskSpec.next_run_time_ms, taskSpec.initial_delay_ms, taskSpec.interval_duration_ms, taskSpec.flex_duration_ms, taskSpec.backoff_policy, taskSpec.backoff_delay_ms, taskSpec.max_retries, taskSpec.backoff_multiplier, taskSpec.backoff_jitter_factor FROM taskSpec
      |WHERE state = 'ENQUEUED'
      |ORDER BY next_run_time_ms ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getDouble(20),
      cursor.getDouble(21)!!
    )
  }

  /**
   * Builds a TaskSpec from each row of selectAllPending.
   */
  public fun selectAllPending(): Query<TaskSpec> = selectAllPending { id, state, created_at_ms,
      updated_at_ms, run_attempt_count, platform_id, payload_type_id, payload_data, priority,
      requires_network, requires_charging, requires_battery_not_low, schedule_type,
      next_run_time_ms, initial_delay_ms, interval_duration_ms, flex_duration_ms, backoff_policy,
      backoff_delay_ms, max_retries, backoff_multiplier, backoff_jitter_factor ->
    TaskSpec(
      id,
      state,
      created_at_ms,
      updated_at_ms,
      run_attempt_count,
      platform_id,
      payload_type_id,
      payload_data,
      priority,
      requires_network,
      requires_charging,
      requires_battery_not_low,
      schedule_type,
      next_run_time_ms,
      initial_delay_ms,
      interval_duration_ms,
      flex_duration_ms,
      backoff_policy,
      backoff_delay_ms,
      max_retries,
      backoff_multiplier,
      backoff_jitter_factor
    )
  }

  /**
   * Returns ENQUEUED rows whose next_run_time_ms is at or before currentTimeMs, earliest first.
   * Unlike selectNextEligibleTasks, it applies no capability filter and no row limit. Example:
   * with currentTimeMs = 1000, rows due at 900 and 1000 qualify and a row due at 1001 does not.
   */
  public fun <T : Any> selectOverdueTasks(currentTimeMs: Long, mapper: (
    id: String,
    state: String,
    created_at_ms: Long,
    updated_at_ms: Long,
    run_attempt_count: Long,
    platform_id: String?,
    payload_type_id: String,
    payload_data: String,
    priority: Long,
    requires_network: Boolean,
    requires_charging: Boolean,
    requires_battery_not_low: Boolean,
    schedule_type: String,
    next_run_time_ms: Long,
    initial_delay_ms: Long,
    interval_duration_ms: Long,
    flex_duration_ms: Long,
    backoff_policy: String,
    backoff_delay_ms: Long,
    max_retries: Long,
    backoff_multiplier: Double?,
    backoff_jitter_factor: Double,
  ) -> T): Query<T> = SelectOverdueTasksQuery(currentTimeMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getString(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getDouble(20),
      cursor.getDouble(21)!!
    )
  }

  /**
   * Builds a TaskSpec from each overdue row.
   */
  public fun selectOverdueTasks(currentTimeMs: Long): Query<TaskSpec> =
      selectOverdueTasks(currentTimeMs) { id, state, created_at_ms, updated_at_ms,
      run_attempt_count, platform_id, payload_type_id, payload_data, priority, requires_network,
      requires_charging, requires_battery_not_low, schedule_type, next_run_time_ms,
      initial_delay_ms, interval_duration_ms, flex_duration_ms, backoff_policy, backoff_delay_ms,
      max_retries, backoff_multiplier, backoff_jitter_factor ->
    TaskSpec(
      id,
      state,
      created_at_ms,
      updated_at_ms,
      run_attempt_count,
      platform_id,
      payload_type_id,
      payload_data,
      priority,
      requires_network,
      requires_charging,
      requires_battery_not_low,
      schedule_type,
      next_run_time_ms,
      initial_delay_ms,
      interval_duration_ms,
      flex_duration_ms,
      backoff_policy,
      backoff_delay_ms,
      max_retries,
      backoff_multiplier,
      backoff_jitter_factor
    )
  }

  /**
   * Parameters follow the INSERT column list, not the SELECT list, and run_attempt_count is not
   * among them. Of the statements in this class, only the two claim methods change
   * run_attempt_count after a row is inserted.
   */
  public fun insertTask(
    id: String,
    state: String,
    created_at_ms: Long,
    updated_at_ms: Long,
    platform_id: String?,
    payload_type_id: String,
    payload_data: String,
    priority: Long,
    requires_network: Boolean,
    requires_charging: Boolean,
    requires_battery_not_low: Boolean,
    next_run_time_ms: Long,
    schedule_type: String,
    initial_delay_ms: Long,
    interval_duration_ms: Long,
    flex_duration_ms: Long,
    backoff_policy: String,
    backoff_delay_ms: Long,
    max_retries: Long,
    backoff_multiplier: Double?,
    backoff_jitter_factor: Double,
  ) {
    // The trailing 21 is the number of ? placeholders. The binder indices 0 to 20 below must match
    // the positions in the VALUES list.
    driver.execute(1_667_776_921, """
        |INSERT INTO taskSpec(
        |    id, state, created_at_ms, updated_at_ms, platform_id,
        |    payload_type_id, payload_data, priority,
        |    requires_network, requires_charging, requires_battery_not_low,
        |    next_run_time_ms, schedule_type, initial_delay_ms, interval_duration_ms, flex_duration_ms,
        |    backoff_policy, backoff_delay_ms, max_retries, backoff_multiplier, backoff_jitter_factor
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 21) {
          bindString(0, id)
          bindString(1, state)
          bindLong(2, created_at_ms)
          bindLong(3, updated_at_ms)
          // bindString accepts a null platform_id and stores SQL NULL, which matches the nullable
          // getter used on read.
          bindString(4, platform_id)
          bindString(5, payload_type_id)
          bindString(6, payload_data)
          bindLong(7, priority)
          bindBoolean(8, requires_network)
          bindBoolean(9, requires_charging)
          bindBoolean(10, requires_battery_not_low)
          // next_run_time_ms binds at 11 and schedule_type at 12, the reverse of their SELECT
          // positions 13 and 12. Copying the read order here would swap the two.
          bindLong(11, next_run_time_ms)
          bindString(12, schedule_type)
          bindLong(13, initial_delay_ms)
          bindLong(14, interval_duration_ms)
          bindLong(15, flex_duration_ms)
          bindString(16, backoff_policy)
          bindLong(17, backoff_delay_ms)
          bindLong(18, max_retries)
          // A null backoff_multiplier is bound as NULL. backoff_jitter_factor on the next line is
          // non-null and is read back with !!.
          bindDouble(19, backoff_multiplier)
          bindDouble(20, backoff_jitter_factor)
        }
    // Runs after the row is written so that listening queries re-run and see it. If execute
    // throws, this line is not reached and no notification is sent.
    notifyQueries(1_667_776_921) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Moves one task from ENQUEUED to RUNNING and counts the attempt in a single UPDATE, so two
   * claims on the same id cannot both change it. The second claim finds the state already RUNNING
   * and matches no row. The method returns nothing, so callers read selectChanges afterwards: 1
   * means claimed, 0 means not.
   */
  public fun atomicallyClaimAndStartTask(updatedAtMs: Long, id: String) {
    driver.execute(1_945_256_334, """
        |UPDATE taskSpec
        |SET state = 'RUNNING',
        |    updated_at_ms = ?,
        |    run_attempt_count = run_attempt_count + 1
        |WHERE id = ? AND state = 'ENQUEUED'
        """.trimMargin(), 2) {
          bindLong(0, updatedAtMs)
          bindString(1, id)
        }
    // Fires even when the WHERE matched no row, so listeners may re-run with nothing changed.
    notifyQueries(1_945_256_334) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Claims like atomicallyClaimAndStartTask but also requires fewer than maxParallelTasks rows
   * already RUNNING. Example: with maxParallelTasks = 3 and three RUNNING rows, 3 < 3 is false,
   * the update touches nothing and selectChanges reads 0. With two RUNNING rows it succeeds,
   * making three. With maxParallelTasks at 0 or below, no claim can succeed.
   */
  public fun atomicallyClaimAndStartTaskWithLimit(
    updatedAtMs: Long,
    id: String,
    maxParallelTasks: Long,
  ) {
    // The count subquery runs inside the same UPDATE, so the cap check and the state change form
    // one statement rather than a read followed by a separate write.
    driver.execute(-1_349_782_361, """
        |UPDATE taskSpec
        |SET state = 'RUNNING',
        |    updated_at_ms = ?,
        |    run_attempt_count = run_attempt_count + 1
        |WHERE id = ?
        |  AND state = 'ENQUEUED'
        |  AND (SELECT COUNT(*) FROM taskSpec WHERE state = 'RUNNING') < ?
        """.trimMargin(), 3) {
          bindLong(0, updatedAtMs)
          bindString(1, id)
          bindLong(2, maxParallelTasks)
        }
    notifyQueries(-1_349_782_361) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Rewrites every mutable column of the row named by id. id comes last because it binds the WHERE
   * placeholder. created_at_ms and run_attempt_count are not in the SET list and keep their stored
   * values. No state guard applies, so this also overwrites RUNNING or finished rows. An unknown
   * id changes nothing and raises no error.
   */
  public fun updateTask(
    state: String,
    payload_type_id: String,
    payload_data: String,
    priority: Long,
    requires_network: Boolean,
    requires_charging: Boolean,
    requires_battery_not_low: Boolean,
    schedule_type: String,
    next_run_time_ms: Long,
    initial_delay_ms: Long,
    interval_duration_ms: Long,
    flex_duration_ms: Long,
    backoff_policy: String,
    backoff_delay_ms: Long,
    max_retries: Long,
    backoff_multiplier: Double?,
    backoff_jitter_factor: Double,
    platform_id: String?,
    updated_at_ms: Long,
    id: String,
  ) {
    // There are 20 placeholders: 19 in SET and one in WHERE. The binder indices follow the SET
    // order, which differs from both the SELECT order and the INSERT order.
    driver.execute(405_680_041, """
        |UPDATE taskSpec
        |SET
        |  state = ?,
        |  payload_type_id = ?,
        |  payload_data = ?,
        |  priority = ?,
        |  requires_network = ?,
        |  requires_charging = ?,
        |  requires_battery_not_low = ?,
        |  schedule_type = ?,
        |  next_run_time_ms = ?,
        |  initial_delay_ms = ?,
        |  interval_duration_ms = ?,
        |  flex_duration_ms = ?,
        |  backoff_policy = ?,
        |  backoff_delay_ms = ?,
        |  max_retries = ?,
        |  backoff_multiplier = ?,
        |  backoff_jitter_factor = ?,
        |  platform_id = ?,
        |  updated_at_ms = ?
        |WHERE id = ?
        """.trimMargin(), 20) {
          bindString(0, state)
          bindString(1, payload_type_id)
          bindString(2, payload_data)
          bindLong(3, priority)
          bindBoolean(4, requires_network)
          bindBoolean(5, requires_charging)
          bindBoolean(6, requires_battery_not_low)
          bindString(7, schedule_type)
          bindLong(8, next_run_time_ms)
          bindLong(9, initial_delay_ms)
          bindLong(10, interval_duration_ms)
          bindLong(11, flex_duration_ms)
          bindString(12, backoff_policy)
          bindLong(13, backoff_delay_ms)
          bindLong(14, max_retries)
          bindDouble(15, backoff_multiplier)
          bindDouble(16, backoff_jitter_factor)
          bindString(17, platform_id)
          bindLong(18, updated_at_ms)
          // Index 19 is the WHERE id; binding it elsewhere would update the wrong row or none.
          bindString(19, id)
        }
    notifyQueries(405_680_041) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Changes only platform_id, which may be set to null, and the update time. State and schedule
   * keep their values.
   */
  public fun updatePlatformId(
    platform_id: String?,
    updated_at_ms: Long,
    id: String,
  ) {
    driver.execute(-1_090_916_334, """
        |UPDATE taskSpec
        |SET platform_id = ?, updated_at_ms = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, platform_id)
          bindLong(1, updated_at_ms)
          bindString(2, id)
        }
    notifyQueries(-1_090_916_334) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Sets CANCELLED whatever the current state, so it also overwrites SUCCEEDED or FAILED.
   * cancelTaskIfActive is the guarded form.
   */
  public fun cancelTask(updated_at_ms: Long, id: String) {
    driver.execute(-1_704_729_382, """
        |UPDATE taskSpec
        |SET state = 'CANCELLED', updated_at_ms = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, updated_at_ms)
          bindString(1, id)
        }
    notifyQueries(-1_704_729_382) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Leaves rows in SUCCEEDED, FAILED or CANCELLED untouched, so a finished task keeps its outcome.
   * ENQUEUED, RUNNING or any other state becomes CANCELLED. Because CANCELLED is excluded, a
   * repeat call changes nothing, and updated_at_ms keeps the time of the first cancel.
   */
  public fun cancelTaskIfActive(updated_at_ms: Long, id: String) {
    driver.execute(-468_959_875, """
        |UPDATE taskSpec
        |SET state = 'CANCELLED', updated_at_ms = ?
        |WHERE id = ? AND state NOT IN ('SUCCEEDED', 'FAILED', 'CANCELLED')
        """.trimMargin(), 2) {
          bindLong(0, updated_at_ms)
          bindString(1, id)
        }
    notifyQueries(-468_959_875) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Writes any state string without checking the current state. The reads here compare it
   * literally with values such as 'ENQUEUED' and 'RUNNING', so a misspelt state drops the row from
   * every filtered query.
   */
  public fun updateState(
    state: String,
    updated_at_ms: Long,
    id: String,
  ) {
    driver.execute(-309_195_027, """
        |UPDATE taskSpec
        |SET state = ?, updated_at_ms = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, state)
          bindLong(1, updated_at_ms)
          bindString(2, id)
        }
    notifyQueries(-309_195_027) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Sets state and next due time in one statement, so no read sees the new state paired with the
   * old time. Unlike updateStateAndNextRunTimeIfEnqueued, it has no state guard.
   */
  public fun updateStateAndNextRunTime(
    state: String,
    updated_at_ms: Long,
    next_run_time_ms: Long,
    id: String,
  ) {
    driver.execute(-580_594_821, """
        |UPDATE taskSpec
        |SET state = ?, updated_at_ms = ?, next_run_time_ms = ?
        |WHERE id = ?
        """.trimMargin(), 4) {
          bindString(0, state)
          bindLong(1, updated_at_ms)
          bindLong(2, next_run_time_ms)
          bindString(3, id)
        }
    notifyQueries(-580_594_821) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Applies only while the row is still ENQUEUED, so a task already claimed as RUNNING or finished
   * is left alone. selectChanges afterwards shows whether the update applied.
   */
  public fun updateStateAndNextRunTimeIfEnqueued(
    state: String,
    updated_at_ms: Long,
    next_run_time_ms: Long,
    id: String,
  ) {
    driver.execute(-1_209_857_676, """
        |UPDATE taskSpec
        |SET state = ?, updated_at_ms = ?, next_run_time_ms = ?
        |WHERE id = ? AND state = 'ENQUEUED'
        """.trimMargin(), 4) {
          bindString(0, state)
          bindLong(1, updated_at_ms)
          bindLong(2, next_run_time_ms)
          bindString(3, id)
        }
    notifyQueries(-1_209_857_676) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Returns every RUNNING row to ENQUEUED and stamps updatedAtMs, without touching
   * next_run_time_ms or run_attempt_count. Each reset row keeps the attempt counted by its earlier
   * claim. It becomes claimable again and appears in selectNextEligibleTasks once its
   * next_run_time_ms is at or before the time passed in.
   */
  public fun resetRunningTasksToEnqueued(updatedAtMs: Long) {
    driver.execute(-1_931_080_390, """
        |UPDATE taskSpec
        |SET state = 'ENQUEUED',
        |    updated_at_ms = ?
        |WHERE state = 'RUNNING'
        """.trimMargin(), 1) {
          bindLong(0, updatedAtMs)
        }
    notifyQueries(-1_931_080_390) { emit ->
      emit("taskSpec")
    }
  }

  /**
   * Holds the four bound values as properties so execute can bind them on every run, including
   * re-runs after a notification.
   */
  private inner class SelectNextEligibleTasksQuery<out T : Any>(
    public val currentTimeMs: Long,
    public val supportsNetwork: Long,
    public val supportsCharging: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on "taskSpec", the name every write in this class emits, so this query re-runs after
     * inserts and updates.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskSpec", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskSpec", listener = listener)
    }

    /**
     * Placeholders bind in this order: due time, network support, charging support, limit. In
     * SQLite a negative LIMIT, such as -1, means no upper bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_207_130_189, """
    |SELECT taskSpec.id, taskSpec.state, taskSpec.created_at_ms, taskSpec.updated_at_ms, taskSpec.run_attempt_count, taskSpec.platform_id, taskSpec.payload_type_id, taskSpec.payload_data, taskSpec.priority, taskSpec.requires_network, taskSpec.requires_charging, taskSpec.requires_battery_not_low, taskSpec.schedule_type, taskSpec.next_run_time_ms, taskSpec.initial_delay_ms, taskSpec.interval_duration_ms, taskSpec.flex_duration_ms, taskSpec.backoff_policy, taskSpec.backoff_delay_ms, taskSpec.max_retries, taskSpec.backoff_multiplier, taskSpec.backoff_jitter_factor FROM taskSpec
    |WHERE state = 'ENQUEUED'
    |  AND next_run_time_ms <= ?
    |  AND (
    |    -- Filter based on platform capabilities provided to the query (1=true, 0=false)
    |    (requires_network = 0 OR ? = 1) AND
    |    (requires_charging = 0 OR ? = 1)
    |  )
    |ORDER BY priority DESC, next_run_time_ms ASC
    |LIMIT ?
    """.trimMargin(), mapper, 4) {
      bindLong(0, currentTimeMs)
      // The SQL compares each capability flag with 1, so pass 1 for supported and 0 otherwise.
      bindLong(1, supportsNetwork)
      bindLong(2, supportsCharging)
      bindLong(3, limit)
    }

    /**
     * Label shown when the query is printed; it names the source file and the statement.
     */
    override fun toString(): String = "TaskSpec.sq:selectNextEligibleTasks"
  }

  /**
   * Wired to listeners the same way as SelectNextEligibleTasksQuery, with only the cutoff time to
   * bind.
   */
  private inner class SelectOverdueTasksQuery<out T : Any>(
    public val currentTimeMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskSpec", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskSpec", listener = listener)
    }

    /**
     * Due means next_run_time_ms at or before currentTimeMs, inclusive.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(498_508_965, """
    |SELECT taskSpec.id, taskSpec.state, taskSpec.created_at_ms, taskSpec.updated_at_ms, taskSpec.run_attempt_count, taskSpec.platform_id, taskSpec.payload_type_id, taskSpec.payload_data, taskSpec.priority, taskSpec.requires_network, taskSpec.requires_charging, taskSpec.requires_battery_not_low, taskSpec.schedule_type, taskSpec.next_run_time_ms, taskSpec.initial_delay_ms, taskSpec.interval_duration_ms, taskSpec.flex_duration_ms, taskSpec.backoff_policy, taskSpec.backoff_delay_ms, taskSpec.max_retries, taskSpec.backoff_multiplier, taskSpec.backoff_jitter_factor FROM taskSpec
    |WHERE state = 'ENQUEUED'
    |  AND next_run_time_ms <= ?
    |ORDER BY next_run_time_ms ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, currentTimeMs)
    }

    override fun toString(): String = "TaskSpec.sq:selectOverdueTasks"
  }

  /**
   * Holds the id to bind. Both selectTaskById overloads create it with their own cursor mapper.
   */
  private inner class SelectTaskByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("taskSpec", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("taskSpec", listener = listener)
    }

    /**
     * The id property binds the single placeholder on every run, so one instance always answers
     * for the same id, even after re-runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-170_845_106,
        """SELECT taskSpec.id, taskSpec.state, taskSpec.created_at_ms, taskSpec.updated_at_ms, taskSpec.run_attempt_count, taskSpec.platform_id, taskSpec.payload_type_id, taskSpec.payload_data, taskSpec.priority, taskSpec.requires_network, taskSpec.requires_charging, taskSpec.requires_battery_not_low, taskSpec.schedule_type, taskSpec.next_run_time_ms, taskSpec.initial_delay_ms, taskSpec.interval_duration_ms, taskSpec.flex_duration_ms, taskSpec.backoff_policy, taskSpec.backoff_delay_ms, taskSpec.max_retries, taskSpec.backoff_multiplier, taskSpec.backoff_jitter_factor FROM taskSpec WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label shown when this query is printed.
     */
    override fun toString(): String = "TaskSpec.sq:selectTaskById"
  }
}
