/*
 * Exercises the log and checkpoint queries on a fresh in-memory database in which tasks a and b
 * already exist. Log rows refer to taskSpec ids. The log test writes five entries across both
 * tasks. It then checks the per-task list, the terminal filter for one task and the terminal
 * filter since a point. The checkpoint test takes rows keyed by task and key through insert, read,
 * update, single delete and delete of all rows of a task.
 */
package dev.bratalin.meeseeks.runtime.db

import dev.bratalin.meeseeks.runtime.TaskResult.Type
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TaskLogAndCheckpointQueriesTest {
    private val database = openDatabase()
    private val log = database.taskLogQueries
    private val checkpoints = database.taskCheckpointQueries

    /**
     * Runs for each test before it starts, so a and b exist in every case.
     */
    init {
        database.taskSpecQueries.insert("a")
        database.taskSpecQueries.insert("b")
    }

    @Test
    fun `the log lists a task's entries and its terminal events`() {
        // On a fresh table the autoincrement ids follow insert order, 1 to 5, and each created
        // time equals its id.
        log.insertLog("a", 1, Type.Retry, 1, "again")
        log.insertLog("a", 2, Type.Success, 2, null)
        log.insertLog("b", 3, Type.PermanentFailure, 1, "broken")
        log.insertLog("a", 4, Type.Cancelled, 3, null)
        log.insertLog("b", 5, Type.TransientFailure, 2, null)

        assertEquals(
            listOf(
                TaskLogEntity(1, "a", 1, Type.Retry, 1, "again"),
                TaskLogEntity(2, "a", 2, Type.Success, 2, null),
                TaskLogEntity(4, "a", 4, Type.Cancelled, 3, null),
            ),
            log.selectLogsForTask("a").executeAsList().sortedBy { it.id },
        )
        val terminal = listOf(Type.Success, Type.PermanentFailure, Type.Cancelled)
        // Of a's entries, 2 (Success) and 4 (Cancelled) are terminal; 1 (Retry) is not.
        assertEquals(
            listOf(2L, 4L),
            log.selectTerminalEventsForTask("a", terminal[0], terminal[1], terminal[2]).executeAsList().map { it.id },
        )
        // Passing one type three times narrows the filter to that type, so only entry 2 remains.
        assertEquals(
            listOf(2L),
            log.selectTerminalEventsForTask("a", Type.Success, Type.Success, Type.Success).executeAsList().map { it.id },
        )
        // Since 2 leaves out entry 2 itself and keeps 3 (b, PermanentFailure) and 4. Entry 5 is
        // TransientFailure, which is not in the terminal set.
        assertEquals(
            listOf(3L, 4L),
            log.selectTerminalEventsSince(2, terminal[0], terminal[1], terminal[2]).executeAsList().map { it.id },
        )
    }

    @Test
    fun `checkpoints are kept per task and key`() {
        checkpoints.insertCheckpoint("a", "k1", "p", "w", "c", "one", 1, 1)
        checkpoints.insertCheckpoint("a", "k2", "p", "w", "c", "two", 2, 2)
        checkpoints.insertCheckpoint("b", "k1", "p", "w", "c", "other", 3, 3)
        assertEquals(
            TaskCheckpointEntity("a", "k1", "p", "w", "c", "one", 1, 1),
            checkpoints.selectCheckpoint("a", "k1").executeAsOne(),
        )

        // The four value fields change and the last number becomes 5, while the number before it
        // keeps 1.
        checkpoints.updateCheckpoint("p2", "w2", "c2", "uno", 5, "a", "k1")
        assertEquals(
            TaskCheckpointEntity("a", "k1", "p2", "w2", "c2", "uno", 1, 5),
            checkpoints.selectCheckpoint("a", "k1").executeAsOne(),
        )
        // Updating a key that does not exist changes nothing and creates no row, so a still has
        // two checkpoints.
        checkpoints.updateCheckpoint("p", "w", "c", "none", 6, "a", "missing")
        assertNull(checkpoints.selectCheckpoint("a", "missing").executeAsOneOrNull())
        assertEquals(2, checkpoints.countCheckpointsForTask("a").executeAsOne())

        checkpoints.deleteCheckpoint("a", "k1")
        assertNull(checkpoints.selectCheckpoint("a", "k1").executeAsOneOrNull())
        assertEquals(1, checkpoints.countCheckpointsForTask("a").executeAsOne())
        // The bulk delete is limited to task a; b's checkpoint is still counted.
        checkpoints.deleteAllCheckpointsForTask("a")
        assertEquals(0, checkpoints.countCheckpointsForTask("a").executeAsOne())
        assertEquals(1, checkpoints.countCheckpointsForTask("b").executeAsOne())
    }
}
