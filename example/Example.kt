/*
 * Opens the SQLite file named by the single argument and enqueues two one-time tasks that differ
 * only in requires_network. It then picks the next eligible task without network or charging
 * capability, claims it, logs a success for it and marks it SUCCEEDED. Last, it prints every task
 * and every terminal log event. The driver gets the generated schema so it can set up the tables,
 * and the result adapter below decides how each TaskResult.Type is written to the log.
 */
package dev.bratalin.meeseeks.example

import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import dev.bratalin.meeseeks.runtime.TaskResult
import dev.bratalin.meeseeks.runtime.db.MeeseeksDatabase
import dev.bratalin.meeseeks.runtime.db.TaskLogEntity
import java.util.Properties
import java.util.UUID
import kotlin.system.exitProcess

/**
 * Plays the library's caller: opens a SQLite file, enqueues two tasks, runs the one that needs no
 * network and prints what the database holds.
 */
fun main(args: Array<String>) {
    // Any other number of arguments ends the process with status 2.
    if (args.size != 1) {
        System.err.println("usage: Example <path of a SQLite database file>")
        exitProcess(2)
    }
    val driver = JdbcSqliteDriver("jdbc:sqlite:${args[0]}", Properties(), MeeseeksDatabase.Schema)

    // Results are stored as the quoted names that the version 4 migration writes, e.g. "Success".
    val resultAdapter = object : ColumnAdapter<TaskResult.Type, String> {
        override fun decode(databaseValue: String) =
            TaskResult.Type.valueOf(databaseValue.removeSurrounding("\""))

        override fun encode(value: TaskResult.Type) = "\"${value.name}\""
    }
    val database = MeeseeksDatabase(driver, TaskLogEntity.Adapter(resultAdapter))
    val tasks = database.taskSpecQueries
    val now = System.currentTimeMillis()

    // The insertTask arguments run: next run time now, then schedule type ONE_TIME, then three
    // zero durations, EXPONENTIAL backoff of 1 000 ms, 3 retries, multiplier 2.0 and jitter 0.1.
    for (needsNetwork in listOf(true, false)) {
        val id = UUID.randomUUID().toString()
        tasks.insertTask(
            id, "ENQUEUED", now, now, null, "example.Greeting", "{\"name\":\"world\"}", 50,
            needsNetwork, false, false, now, "ONE_TIME", 0, 0, 0, "EXPONENTIAL", 1_000, 3, 2.0, 0.1
        )
        println("enqueued $id (needs network: $needsNetwork)")
    }

    // The network and charging capabilities are passed as 0, so the task needing network is
    // skipped and the limit of 1 leaves only the other one.
    val next = tasks.selectNextEligibleTasks(now, 0, 0, 1).executeAsOne()
    // The claim and the changes() read share one transaction: 1 means this claim set the task
    // RUNNING, 0 means it was already claimed.
    val claimed = database.transactionWithResult {
        tasks.atomicallyClaimAndStartTask(now, next.id)
        tasks.selectChanges().executeAsOne()
    }
    println("claimed ${next.id}: $claimed row(s) changed")
    // Attempt 1 matches the run_attempt_count that the claim just raised from 0.
    database.taskLogQueries.insertLog(next.id, now, TaskResult.Type.Success, 1, "done")
    tasks.updateState("SUCCEEDED", now, next.id)

    println("tasks:")
    tasks.selectAllTasks().executeAsList().forEach {
        println("  ${it.id} ${it.state} network=${it.requires_network} attempts=${it.run_attempt_count}")
    }
    println("terminal events:")
    // A since value of 0 admits every entry, and the three types name the results that count as
    // terminal.
    database.taskLogQueries.selectTerminalEventsSince(
        0, TaskResult.Type.Success, TaskResult.Type.PermanentFailure, TaskResult.Type.Cancelled
    ).executeAsList().forEach { println("  #${it.id} ${it.taskId} ${it.result} ${it.message}") }
    driver.close()
}
