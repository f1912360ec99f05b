/*
 * Checks two guarantees that span query objects of one database. First, a transaction that throws
 * undoes writes made through both the task and the log queries. Second, a query listener fires
 * only for writes to its own table. JUnit makes a new instance for each test, so every test gets
 * its own in-memory database.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.Query
import dev.bratalin.meeseeks.runtime.TaskResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MeeseeksDatabaseTest {
    private val database = openDatabase()

    @Test
    fun `a failed transaction rolls back writes of every query object`() {
        // error() throws IllegalStateException; the transaction rolls back and then rethrows it.
        assertFailsWith<IllegalStateException> {
            database.transaction {
                database.taskSpecQueries.insert("a")
                database.taskLogQueries.insertLog("a", 1, TaskResult.Type.Success, 1, null)
                error("worker failed")
            }
        }
        // Both reads come back empty, so the rollback covered the task row and the log row.
        assertNull(database.taskSpecQueries.selectTaskById("a").executeAsOneOrNull())
        assertTrue(database.taskLogQueries.selectLogsForTask("a").executeAsList().isEmpty())
    }

    @Test
    fun `a listener is told of writes to its query's table`() {
        val told = mutableMapOf<String, Int>()
        fun listen(name: String, query: Query<*>) =
            query.addListener { told[name] = (told[name] ?: 0) + 1 }
        listen("task", database.taskSpecQueries.selectTaskById("a"))
        listen("log", database.taskLogQueries.selectLogsForTask("a"))
        listen("checkpoint", database.taskCheckpointQueries.countCheckpointsForTask("a"))

        database.taskSpecQueries.insert("a")
        // After the task insert only the task listener has fired; the log and checkpoint listeners
        // have not.
        assertEquals(mapOf("task" to 1), told)
        database.taskLogQueries.insertLog("a", 1, TaskResult.Type.Success, 1, null)
        database.taskCheckpointQueries.insertCheckpoint("a", "k", "p", "w", "c", "data", 1, 1)
        assertEquals(mapOf("task" to 1, "log" to 1, "checkpoint" to 1), told)
    }
}
