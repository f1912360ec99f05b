/*
 * Builds the SQLite database for tasks, their run logs and their checkpoints, and brings older
 * databases up to the current schema version. One SqlDriver is shared by the inherited transaction
 * support and by all three query objects. create writes the current layout of every table and
 * index directly. migrate instead passes an older database through migrateInternal's numbered
 * steps in ascending order, and runs any AfterVersion callbacks between those steps once the
 * version each callback names has been reached.
 */
package dev.bratalin.meeseeks.runtime.db.runtime

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import dev.bratalin.meeseeks.runtime.db.MeeseeksDatabase
import dev.bratalin.meeseeks.runtime.db.TaskCheckpointQueries
import dev.bratalin.meeseeks.runtime.db.TaskLogEntity
import dev.bratalin.meeseeks.runtime.db.TaskLogQueries
import dev.bratalin.meeseeks.runtime.db.TaskSpecQueries

/**
 * The driver is shared by TransacterImpl and all three query objects. taskLogEntityAdapter is
 * passed on only to TaskLogQueries.
 */
internal class MeeseeksDatabaseImpl(
  driver: SqlDriver,
  taskLogEntityAdapter: TaskLogEntity.Adapter,
) : TransacterImpl(driver), MeeseeksDatabase {
  public override val taskCheckpointQueries: TaskCheckpointQueries =
      TaskCheckpointQueries(driver)

  /**
   * This is the only query object that takes an adapter, because it reads and writes taskLogEntity
   * rows through TaskLogEntity.Adapter.
   */
  public override val taskLogQueries: TaskLogQueries = TaskLogQueries(driver,
      taskLogEntityAdapter)

  public override val taskSpecQueries: TaskSpecQueries = TaskSpecQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // This must equal the version reached after the last migrateInternal step (the oldVersion <= 4
    // block), so that a freshly created database and a migrated one report the same version.
    public override val version: Long
      get() = 5

    // Runs on an empty database and produces the final layout without replaying migrations.
    // taskCheckpointEntity and taskLogEntity are declared before taskSpec, which they reference.
    // SQLite accepts this because it checks a foreign key's parent table when rows are written,
    // not at CREATE TABLE.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE taskCheckpointEntity (
          |    task_id TEXT NOT NULL,
          |    checkpoint_key TEXT NOT NULL,
          |    payload_type_id TEXT NOT NULL,
          |    worker_type_id TEXT NOT NULL,
          |    checkpoint_type_id TEXT NOT NULL,
          |    data TEXT NOT NULL,
          |    created_at_ms INTEGER NOT NULL,
          |    updated_at_ms INTEGER NOT NULL,
          |    PRIMARY KEY (task_id, checkpoint_key),
          |    FOREIGN KEY (task_id) REFERENCES taskSpec(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE taskLogEntity (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    taskId TEXT NOT NULL,
          |    created INTEGER NOT NULL,
          |    result TEXT NOT NULL,
          |    attempt INTEGER NOT NULL,
          |    message TEXT,
          |    FOREIGN KEY (taskId) REFERENCES taskSpec(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE taskSpec (
          |    id TEXT NOT NULL PRIMARY KEY,
          |
          |    -- State and Metadata
          |    state TEXT NOT NULL,
          |    created_at_ms INTEGER NOT NULL,
          |    updated_at_ms INTEGER NOT NULL,
          |    run_attempt_count INTEGER NOT NULL DEFAULT 0,
          |    platform_id TEXT,
          |
          |    -- Payload
          |    payload_type_id TEXT NOT NULL,
          |    payload_data TEXT NOT NULL, -- Serialized payload (encrypted if PayloadCipher is configured)
          |
          |    -- Priority
          |    priority INTEGER NOT NULL, -- Normalized integer (Low=10, Medium=50, High=100)
          |
          |    -- Constraints
          |    requires_network INTEGER NOT NULL DEFAULT 0, -- Normalized boolean (0/1)
          |    requires_charging INTEGER NOT NULL DEFAULT 0, -- Normalized boolean (0/1)
          |    requires_battery_not_low INTEGER NOT NULL DEFAULT 0, -- Normalized boolean (0/1)
          |
          |    -- Schedule
          |    schedule_type TEXT NOT NULL, -- 'ONE_TIME', 'PERIODIC'
          |    next_run_time_ms INTEGER NOT NULL, -- The next time the task is eligible
          |    initial_delay_ms INTEGER NOT NULL,
          |    interval_duration_ms INTEGER NOT NULL, -- 0 if ONE_TIME
          |    flex_duration_ms INTEGER NOT NULL,
          |
          |    -- Retry Policy
          |    backoff_policy TEXT NOT NULL,
          |    backoff_delay_ms INTEGER NOT NULL,
          |    max_retries INTEGER NOT NULL,
          |    backoff_multiplier REAL,
          |    backoff_jitter_factor REAL NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX idx_taskLogEntity_taskId ON taskLogEntity(taskId)
          """.trimMargin(), 0)
      // Column order (state, then next_run_time_ms ascending, then priority descending) suits
      // lookups that filter on state and order by run time and then priority.
      driver.execute(null, """
          |CREATE INDEX idx_taskSpec_scheduler ON taskSpec (state, next_run_time_ms ASC, priority DESC)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX idx_taskSpec_platform_id ON taskSpec (platform_id)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Each block runs only when oldVersion <= N and newVersion > N, so one call applies every step
    // whose boundary N lies in [oldVersion, newVersion). For example, old 2 and new 5 runs the
    // blocks for 2, 3 and 4 and skips the table rebuild. A call where oldVersion equals newVersion
    // runs nothing.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1 && newVersion > 1) {
        // Foreign key enforcement is switched off while taskSpec, which taskLogEntity references,
        // is dropped and replaced. It is switched back on at the end of this block.
        driver.execute(null, "PRAGMA foreign_keys=0", 0)

        // This table has no backoff_jitter_factor column yet. That column is added by the
        // oldVersion <= 2 step.
        val migrateTaskSpecQuery = """
          |CREATE TABLE taskSpec_new (
          |    id TEXT NOT NULL PRIMARY KEY,
          |
          |    -- State and Metadata
          |    state TEXT NOT NULL,
          |    created_at_ms INTEGER NOT NULL,
          |    updated_at_ms INTEGER NOT NULL,
          |    run_attempt_count INTEGER NOT NULL DEFAULT 0,
          |    platform_id TEXT,
          |
          |    -- Payload
          |    payload_type_id TEXT NOT NULL,
          |    payload_data TEXT NOT NULL,
          |
          |    -- Priority
          |    priority INTEGER NOT NULL,
          |
          |    -- Constraints
          |    requires_network INTEGER NOT NULL DEFAULT 0,
          |    requires_charging INTEGER NOT NULL DEFAULT 0,
          |    requires_battery_not_low INTEGER NOT NULL DEFAULT 0,
          |
          |    -- Schedule
          |    schedule_type TEXT NOT NULL,
          |    next_run_time_ms INTEGER NOT NULL,
          |    initial_delay_ms INTEGER NOT NULL,
          |    interval_duration_ms INTEGER NOT NULL,
          |    flex_duration_ms INTEGER NOT NULL,
          |
          |    -- Retry Policy
          |    backoff_policy TEXT NOT NULL,
          |    backoff_delay_ms INTEGER NOT NULL,
          |    max_retries INTEGER NOT NULL,
          |    backoff_multiplier REAL
          |)
          """.trimMargin()
        driver.execute(null, migrateTaskSpecQuery, 0)

        // CAST(id AS TEXT) turns every existing id into text, matching the TEXT key of the new
        // table and the cast taskId values in the log copy below.
        val copyTaskSpecQuery = """
          |INSERT INTO taskSpec_new(
          |    id, state, created_at_ms, updated_at_ms, run_attempt_count, platform_id,
          |    payload_type_id, payload_data, priority,
          |    requires_network, requires_charging, requires_battery_not_low,
          |    schedule_type, next_run_time_ms, initial_delay_ms, interval_duration_ms, flex_duration_ms,
          |    backoff_policy, backoff_delay_ms, max_retries, backoff_multiplier
          |)
          |SELECT
          |    CAST(id AS TEXT), state, created_at_ms, updated_at_ms, run_attempt_count, platform_id,
          |    payload_type_id, payload_data, priority,
          |    requires_network, requires_charging, requires_battery_not_low,
          |    schedule_type, next_run_time_ms, initial_delay_ms, interval_duration_ms, flex_duration_ms,
          |    backoff_policy, backoff_delay_ms, max_retries, backoff_multiplier
          |FROM taskSpec
          """.trimMargin()
        driver.execute(null, copyTaskSpecQuery, 0)

        // Renaming the copy to the old name lets existing queries, and foreign keys that name
        // taskSpec, resolve to the rebuilt table.
        driver.execute(null, "DROP TABLE taskSpec", 0)
        driver.execute(null, "ALTER TABLE taskSpec_new RENAME TO taskSpec", 0)

        // The log table is rebuilt after taskSpec has been renamed, so its foreign key names the
        // new taskSpec.
        val migrateTaskLogQuery = """
          |CREATE TABLE taskLogEntity_new (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    taskId TEXT NOT NULL,
          |    created INTEGER NOT NULL,
          |    result TEXT NOT NULL,
          |    attempt INTEGER NOT NULL,
          |    message TEXT,
          |    FOREIGN KEY (taskId) REFERENCES taskSpec(id)
          |)
          """.trimMargin()
        driver.execute(null, migrateTaskLogQuery, 0)

        // Explicit id values are copied, so existing AUTOINCREMENT ids are kept.
        val copyTaskLogQuery = """
          |INSERT INTO taskLogEntity_new (id, taskId, created, result, attempt, message)
          |SELECT id, CAST(taskId AS TEXT), created, result, attempt, message
          |FROM taskLogEntity
          """.trimMargin()
        driver.execute(null, copyTaskLogQuery, 0)

        driver.execute(null, "DROP TABLE taskLogEntity", 0)
        driver.execute(null, "ALTER TABLE taskLogEntity_new RENAME TO taskLogEntity", 0)

        // The old taskSpec's indexes disappeared with DROP TABLE, so they are recreated here. The
        // taskLogEntity index is only added by the oldVersion <= 3 step.
        driver.execute(null, """
            |CREATE INDEX idx_taskSpec_scheduler ON taskSpec (state, next_run_time_ms ASC, priority DESC)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX idx_taskSpec_platform_id ON taskSpec (platform_id)
            """.trimMargin(), 0)
        driver.execute(null, "PRAGMA foreign_keys=1", 0)
      }

      if (oldVersion <= 2 && newVersion > 2) {
        // Adding a NOT NULL column needs a non-null default. Every existing row receives 0.1.
        driver.execute(null, """
            |ALTER TABLE taskSpec
            |ADD COLUMN backoff_jitter_factor REAL NOT NULL DEFAULT 0.1
            """.trimMargin(), 0)
      }

      if (oldVersion <= 3 && newVersion > 3) {
        // Each update wraps an exact plain name in double quotes, for example Success becomes
        // "Success". Rows that are already quoted fail the WHERE test, so running these updates
        // again changes nothing.
        driver.execute(null, """
            |UPDATE taskLogEntity SET result = '"Success"' WHERE result = 'Success'
            """.trimMargin(), 0)

        driver.execute(null, """
            |UPDATE taskLogEntity SET result = '"Retry"' WHERE result = 'Retry'
            """.trimMargin(), 0)

        driver.execute(null, """
            |UPDATE taskLogEntity SET result = '"PermanentFailure"' WHERE result = 'PermanentFailure'
            """.trimMargin(), 0)

        driver.execute(null, """
            |UPDATE taskLogEntity SET result = '"TransientFailure"' WHERE result = 'TransientFailure'
            """.trimMargin(), 0)

        driver.execute(null, """
            |UPDATE taskLogEntity SET result = '"SuccessAndScheduledNext"' WHERE result = 'SuccessAndScheduledNext'
            """.trimMargin(), 0)

        // This must follow the Success rewrite above, because it matches the quoted form. Done
        // earlier, it would find no rows. Log entries of periodic tasks recorded as "Success"
        // become "SuccessAndScheduledNext".
        driver.execute(null, """
            |UPDATE taskLogEntity
            |SET result = '"SuccessAndScheduledNext"'
            |WHERE result = '"Success"'
            |  AND taskId IN (SELECT id FROM taskSpec WHERE schedule_type = 'PERIODIC')
            """.trimMargin(), 0)

        // Databases upgraded from an older version gain the taskId index here, because the rebuild
        // step did not create it.
        driver.execute(null, """
            |CREATE INDEX idx_taskLogEntity_taskId ON taskLogEntity(taskId)
            """.trimMargin(), 0)
      }

      if (oldVersion <= 4 && newVersion > 4) {
        // This matches the DDL in create. ON DELETE CASCADE removes a task's checkpoints when its
        // taskSpec row is deleted, as long as foreign key enforcement is on.
        driver.execute(null, """
            |CREATE TABLE taskCheckpointEntity (
            |    task_id TEXT NOT NULL,
            |    checkpoint_key TEXT NOT NULL,
            |    payload_type_id TEXT NOT NULL,
            |    worker_type_id TEXT NOT NULL,
            |    checkpoint_type_id TEXT NOT NULL,
            |    data TEXT NOT NULL,
            |    created_at_ms INTEGER NOT NULL,
            |    updated_at_ms INTEGER NOT NULL,
            |    PRIMARY KEY (task_id, checkpoint_key),
            |    FOREIGN KEY (task_id) REFERENCES taskSpec(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    // Only callbacks with afterVersion in [oldVersion, newVersion) are kept, sorted ascending.
    // Before each one, migrateInternal is run up to afterVersion + 1. For example, old 1, new 5
    // and a callback at 3 gives migrateInternal(1, 4), which runs steps 1 to 3, then the callback,
    // then migrateInternal(4, 5), which runs step 4.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Migrate step by step, running each callback right after its version is reached.
      var lastVersion = oldVersion
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion
          }.sortedBy { it.afterVersion }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        // With two callbacks at the same afterVersion, the second one's migrateInternal call has
        // equal old and new versions. It runs no steps, so only the callback itself executes.
        lastVersion = callback.afterVersion + 1
      }

      // This covers the steps left after the last callback, or every step when no callback
      // qualified.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
