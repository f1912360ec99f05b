package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import dev.bratalin.meeseeks.runtime.TaskResult

/** Stores each result in the quoted form that the version 4 migration writes. */
val quotedResultAdapter = object : ColumnAdapter<TaskResult.Type, String> {
    // removeSurrounding strips only a matching pair of quotes, so bare version 1 names decode as
    // well.
    override fun decode(databaseValue: String) =
        TaskResult.Type.valueOf(databaseValue.removeSurrounding("\""))

    override fun encode(value: TaskResult.Type) = "\"${value.name}\""
}

/** Opens a database over a new in-memory driver as a caller does; create = false leaves it empty. */
fun openDatabase(
    driver: SqlDriver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY),
    create: Boolean = true,
): MeeseeksDatabase {
    // Pass create = false for a driver whose schema a migration has already built.
    if (create) MeeseeksDatabase.Schema.create(driver)
    return MeeseeksDatabase(driver, TaskLogEntity.Adapter(quotedResultAdapter))
}

/**
 * Defaults give an enqueued, one-time task at priority 50, due at 0, with no constraints and a
 * jitter factor of 0.1.
 */
fun TaskSpecQueries.insert(
    id: String,
    state: String = "ENQUEUED",
    priority: Long = 50,
    nextRunTimeMs: Long = 0,
    createdAtMs: Long = 0,
    requiresNetwork: Boolean = false,
    requiresCharging: Boolean = false,
) = insertTask(
    id, state, createdAtMs, createdAtMs, null, "payload", "{}", priority, requiresNetwork,
    requiresCharging, false, nextRunTimeMs, "ONE_TIME", 0, 0, 0, "LINEAR", 1_000, 3, null, 0.1
)

/** Reads the first [columns] columns of each row as text. */
fun SqlDriver.rows(sql: String, columns: Int): List<List<String?>> = executeQuery(null, sql, { cursor ->
    val rows = mutableListOf<List<String?>>()
    // Each column is read as text, so numbers compare as strings across drivers.
    while (cursor.next().value) rows += (0 until columns).map { cursor.getString(it) }
    QueryResult.Value(rows)
}, 0).value
