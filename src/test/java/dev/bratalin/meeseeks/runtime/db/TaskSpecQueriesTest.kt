/*
 * Tests the task table queries on a fresh in-memory database for each test. It covers storing and
 * updating fields, the selection queries that decide which work can run, and the claim and state
 * statements with their guards. Most tasks come from the insert helper, whose defaults give an
 * ENQUEUED one-time task with priority 50 due at 0. Each test therefore states only the fields it
 * varies, and ids and state keep the assertions short.
 */
package dev.bratalin.meeseeks.runtime.db

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TaskSpecQueriesTest {
    private val database = openDatabase()
    private val tasks = database.taskSpecQueries

    private fun ids(list: List<TaskSpec>) = list.map { it.id }

    private fun state(id: String) = tasks.selectTaskById(id).executeAsOne().state

    @Test
    fun `tasks are stored, read back and updated field by field`() {
        // insertTask takes the next run time (3) before the schedule type, while TaskSpec holds it
        // after. run_attempt_count is not passed and starts at 0.
        tasks.insertTask(
            "a", "ENQUEUED", 1, 2, null, "type", "data", 100, true, false, true, 3, "PERIODIC", 4, 5,
            6, "EXPONENTIAL", 7, 8, null, 0.25
        )
        val stored = TaskSpec(
            "a", "ENQUEUED", 1, 2, 0, null, "type", "data", 100, true, false, true, "PERIODIC", 3, 4,
            5, 6, "EXPONENTIAL", 7, 8, null, 0.25
        )
        assertEquals(stored, tasks.selectTaskById("a").executeAsOne())
        assertNull(tasks.selectTaskById("unknown").executeAsOneOrNull())

        // The claim raises run_attempt_count to 1, and updateTask leaves it there, as the expected
        // value shows.
        tasks.atomicallyClaimAndStartTask(2, "a")
        // updateTask takes the state first and the platform id, updated time and id last;
        // created_at_ms keeps 1.
        tasks.updateTask(
            "ENQUEUED", "type2", "data2", 10, false, true, false, "ONE_TIME", 30, 40, 50, 60,
            "LINEAR", 70, 80, 1.5, 0.5, "platform", 20, "a"
        )
        val updated = TaskSpec(
            "a", "ENQUEUED", 1, 20, 1, "platform", "type2", "data2", 10, false, true, false,
            "ONE_TIME", 30, 40, 50, 60, "LINEAR", 70, 80, 1.5, 0.5
        )
        assertEquals(updated, tasks.selectTaskById("a").executeAsOne())

        // A null platform id clears the field and only updated_at_ms moves, to 21.
        tasks.updatePlatformId(null, 21, "a")
        assertEquals(updated.copy(platform_id = null, updated_at_ms = 21), tasks.selectTaskById("a").executeAsOne())

        // b, created at 5, is listed before a, created at 1.
        tasks.insert("b", createdAtMs = 5)
        assertEquals(listOf("b", "a"), ids(tasks.selectAllTasks().executeAsList()))
    }

    @Test
    fun `work is found in priority and due order, within the caller's capabilities`() {
        // On an empty table MIN is null rather than 0.
        assertNull(tasks.selectEarliestNextRunTime().executeAsOne().MIN)
        tasks.insert("low", priority = 10, nextRunTimeMs = 100)
        tasks.insert("late", priority = 100, nextRunTimeMs = 200)
        tasks.insert("early", priority = 100, nextRunTimeMs = 150)
        tasks.insert("future", priority = 100, nextRunTimeMs = 1_000)
        // This RUNNING task is due earliest and has top priority, but no query below returns it.
        tasks.insert("running", state = "RUNNING", priority = 100, nextRunTimeMs = 0)
        tasks.insert("network", priority = 50, nextRunTimeMs = 10, requiresNetwork = true)
        tasks.insert("charging", priority = 50, nextRunTimeMs = 20, requiresCharging = true)

        // With both capabilities 0, the network, charging and future (1 000 > 500) tasks drop out.
        // Priority 100 comes first, with early (150) before late (200), then low (10).
        assertEquals(listOf("early", "late", "low"), ids(tasks.selectNextEligibleTasks(500, 0, 0, 10).executeAsList()))
        // The last argument caps the rows, so a limit of 2 cuts off low.
        assertEquals(listOf("early", "late"), ids(tasks.selectNextEligibleTasks(500, 0, 0, 2).executeAsList()))
        // Network capability 1 admits network, whose priority 50 places it between the 100s and
        // low.
        assertEquals(
            listOf("early", "late", "network", "low"),
            ids(tasks.selectNextEligibleTasks(500, 1, 0, 10).executeAsList()),
        )
        // Charging capability 1 admits charging in the same place.
        assertEquals(
            listOf("early", "late", "charging", "low"),
            ids(tasks.selectNextEligibleTasks(500, 0, 1, 10).executeAsList()),
        )
        // Overdue tasks ignore priority and capabilities and follow next run time: 10, 20, 100,
        // 150, 200.
        assertEquals(
            listOf("network", "charging", "low", "early", "late"),
            ids(tasks.selectOverdueTasks(500).executeAsList()),
        )
        // Pending adds future (1 000) in the same time order.
        assertEquals(
            listOf("network", "charging", "low", "early", "late", "future"),
            ids(tasks.selectAllPending().executeAsList()),
        )
        // Active orders by priority first, then time: the 100s at 150, 200 and 1 000, the 50s at
        // 10 and 20, then low.
        assertEquals(
            listOf("early", "late", "future", "network", "charging", "low"),
            ids(tasks.selectAllActive().executeAsList()),
        )
        // The result is 10, not the RUNNING task's 0, so the minimum leaves that task out.
        assertEquals(10, tasks.selectEarliestNextRunTime().executeAsOne().MIN)
    }

    @Test
    fun `claims and state changes respect their guards`() {
        tasks.insert("a")
        tasks.insert("b")
        tasks.insert("c")
        // One transaction keeps each claim and its changes() read together.
        val claims = database.transactionWithResult {
            tasks.atomicallyClaimAndStartTask(1, "a")
            val first = tasks.selectChanges().executeAsOne()
            tasks.atomicallyClaimAndStartTask(2, "a")
            listOf(first, tasks.selectChanges().executeAsOne())
        }
        // The first claim changes 1 row; the second finds a already RUNNING and changes 0.
        assertEquals(listOf(1L, 0L), claims)
        // The failed second claim does not add an attempt.
        assertEquals(1, tasks.selectTaskById("a").executeAsOne().run_attempt_count)
        assertEquals("RUNNING", state("a"))

        // With a RUNNING, a limit of 1 leaves b ENQUEUED, and a limit of 2 lets the claim through.
        tasks.atomicallyClaimAndStartTaskWithLimit(3, "b", 1)
        assertEquals("ENQUEUED", state("b"))
        tasks.atomicallyClaimAndStartTaskWithLimit(3, "b", 2)
        assertEquals("RUNNING", state("b"))

        // b is RUNNING, so the guarded update leaves its next run time at 0, while ENQUEUED c gets
        // 99.
        tasks.updateStateAndNextRunTimeIfEnqueued("ENQUEUED", 4, 99, "b")
        assertEquals(0, tasks.selectTaskById("b").executeAsOne().next_run_time_ms)
        tasks.updateStateAndNextRunTimeIfEnqueued("ENQUEUED", 4, 99, "c")
        assertEquals(99, tasks.selectTaskById("c").executeAsOne().next_run_time_ms)

        // Every RUNNING task returns to ENQUEUED, and attempt counts are kept: a stays at 1.
        tasks.resetRunningTasksToEnqueued(5)
        assertEquals(listOf("ENQUEUED", "ENQUEUED"), listOf(state("a"), state("b")))
        assertEquals(1, tasks.selectTaskById("a").executeAsOne().run_attempt_count)

        // cancelTaskIfActive skips the SUCCEEDED a and cancels the ENQUEUED b; cancelTask then
        // cancels a whatever its state.
        tasks.updateState("SUCCEEDED", 6, "a")
        tasks.cancelTaskIfActive(7, "a")
        assertEquals("SUCCEEDED", state("a"))
        tasks.cancelTaskIfActive(7, "b")
        assertEquals("CANCELLED", state("b"))
        tasks.cancelTask(8, "a")
        assertEquals("CANCELLED", state("a"))
    }
}
