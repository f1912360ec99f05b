/*
 * Builds a database by hand in the version 1 layout, then checks the generated migrations against
 * it. One test checks that migrating keeps the rows and converts them. The other checks that a
 * freshly created schema matches the migrated one. versionOneDriver gives both tests their
 * starting point. describe turns each driver's catalogue into lists of text rows through the rows
 * helper, so the two schemas compare as plain lists.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import dev.bratalin.meeseeks.runtime.TaskResult
import kotlin.test.Test
import kotlin.test.assertEquals

class MigrationTest {
    /** Builds a version 1 database: no jitter column, bare result names, a PERIODIC and a ONE_TIME task. */
    private fun versionOneDriver(): SqlDriver {
        // Each call opens its own in-memory database, so the two tests never share data.
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        driver.execute(null, """
            |CREATE TABLE taskSpec (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    state TEXT NOT NULL,
            |    created_at_ms INTEGER NOT NULL,
            |    updated_at_ms INTEGER NOT NULL,
            |    run_attempt_count INTEGER NOT NULL DEFAULT 0,
            |    platform_id TEXT,
            |    payload_type_id TEXT NOT NULL,
            |    payload_data TEXT NOT NULL,
            |    priority INTEGER NOT NULL,
            |    requires_network INTEGER NOT NULL DEFAULT 0,
            |    requires_charging INTEGER NOT NULL DEFAULT 0,
            |    requires_battery_not_low INTEGER NOT NULL DEFAULT 0,
            |    schedule_type TEXT NOT NULL,
            |    next_run_time_ms INTEGER NOT NULL,
            |    initial_delay_ms INTEGER NOT NULL,
            |    interval_duration_ms INTEGER NOT NULL,
            |    flex_duration_ms INTEGER NOT NULL,
            |    backoff_policy TEXT NOT NULL,
            |    backoff_delay_ms INTEGER NOT NULL,
            |    max_retries INTEGER NOT NULL,
            |    backoff_multiplier REAL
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
        // The version 1 scheduler index covers state, next run time ascending and priority
        // descending.
        driver.execute(null,
            "CREATE INDEX idx_taskSpec_scheduler ON taskSpec (state, next_run_time_ms ASC, priority DESC)", 0)
        // One PERIODIC and one ONE_TIME task let the test see the migration treat their log rows
        // differently.
        for ((id, scheduleType) in listOf("periodic" to "PERIODIC", "once" to "ONE_TIME")) {
            driver.execute(null, """
                |INSERT INTO taskSpec (id, state, created_at_ms, updated_at_ms, payload_type_id,
                |    payload_data, priority, schedule_type, next_run_time_ms, initial_delay_ms,
                |    interval_duration_ms, flex_duration_ms, backoff_policy, backoff_delay_ms, max_retries)
                |VALUES (?, 'ENQUEUED', 1, 1, 'payload', '{}', 50, ?, 1, 0, 0, 0, 'LINEAR', 1000, 3)
                """.trimMargin(), 2) {
                bindString(0, id)
                bindString(1, scheduleType)
            }
        }
        // Results are written as bare names, as version 1 held them: Success for periodic, and
        // Success then Retry for once.
        for ((taskId, result) in listOf("periodic" to "Success", "once" to "Success", "once" to "Retry")) {
            driver.execute(null, "INSERT INTO taskLogEntity (taskId, created, result, attempt) VALUES (?, 1, ?, 1)", 2) {
                bindString(0, taskId)
                bindString(1, result)
            }
        }
        return driver
    }

    @Test
    fun `migration from version 1 keeps the data and reaches version 5`() {
        val driver = versionOneDriver()
        var callbackRuns = 0
        // The AfterVersion(2) callback must run exactly once while migrating from 1 to the current
        // version.
        MeeseeksDatabase.Schema.migrate(driver, 1, MeeseeksDatabase.Schema.version, AfterVersion(2) {
            callbackRuns++
        })
        // create = false uses the migrated tables as they stand and only attaches the quoted
        // result adapter.
        val database = openDatabase(driver, create = false)

        assertEquals(1, callbackRuns)
        // The jitter column, which version 1 lacked, reads 0.1 for the existing task.
        assertEquals(0.1, database.taskSpecQueries.selectTaskById("once").executeAsOne().backoff_jitter_factor)
        // The Success logged for the PERIODIC task comes back as SuccessAndScheduledNext.
        assertEquals(
            listOf(TaskResult.Type.SuccessAndScheduledNext),
            database.taskLogQueries.selectLogsForTask("periodic").executeAsList().map { it.result },
        )
        // The ONE_TIME task's results keep their values, Success and Retry.
        assertEquals(
            listOf(TaskResult.Type.Success, TaskResult.Type.Retry),
            database.taskLogQueries.selectLogsForTask("once").executeAsList().map { it.result },
        )
        // The checkpoint table, absent in version 1, accepts and counts a row after migrating.
        database.taskCheckpointQueries.insertCheckpoint("once", "k", "p", "w", "c", "data", 1, 1)
        assertEquals(1, database.taskCheckpointQueries.countCheckpointsForTask("once").executeAsOne())
    }

    /** What sqlite_master and the pragmas say of every table and index, defaults left out. */
    private fun SqlDriver.describe() = listOf(
        rows("SELECT type, name, tbl_name FROM sqlite_master ORDER BY name", 3),
        rows("""
            |SELECT m.name, p.name, p.type, p."notnull", p.pk FROM sqlite_master m
            |JOIN pragma_table_info(m.name) p ORDER BY m.name, p.cid
            """.trimMargin(), 5),
        rows("""
            |SELECT m.name, i.seqno, i.name FROM sqlite_master m
            |JOIN pragma_index_info(m.name) i ORDER BY m.name, i.seqno
            """.trimMargin(), 3),
        rows("""
            |SELECT m.name, f."table", f."from", f."to", f.on_delete FROM sqlite_master m
            |JOIN pragma_foreign_key_list(m.name) f ORDER BY m.name, f.id, f.seq
            """.trimMargin(), 5),
    )

    @Test
    fun `create gives the same schema as migrating from version 1`() {
        val created = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        MeeseeksDatabase.Schema.create(created)
        val migrated = versionOneDriver()
        // No callbacks are passed, so this run only checks the resulting schema.
        MeeseeksDatabase.Schema.migrate(migrated, 1, MeeseeksDatabase.Schema.version)

        // The comparison covers object names, column order, types, not-null flags, key positions,
        // index columns, and foreign key targets with their on_delete actions.
        val expected = created.describe()
        assertEquals(expected, migrated.describe())
        // Three tables with sqlite_sequence, 38 columns, three indexes and two key indexes, two keys.
        assertEquals(listOf(9, 38, 8, 2), expected.map { it.size })
    }
}
