/*
 * Groups the query sets for task checkpoints, logs and specs under one Transacter, so their calls
 * can share a transaction, and exposes the schema plus a factory taking a driver and log-entity
 * adapter.
 */
package dev.bratalin.meeseeks.runtime.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import dev.bratalin.meeseeks.runtime.db.runtime.schema
import dev.bratalin.meeseeks.runtime.db.runtime.newInstance

interface MeeseeksDatabase : Transacter {
    val taskCheckpointQueries: TaskCheckpointQueries

    val taskLogQueries: TaskLogQueries

    val taskSpecQueries: TaskSpecQueries

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = MeeseeksDatabase::class.schema

        /**
         * Operator invoke lets callers write MeeseeksDatabase(driver, adapter); the implementation
         * comes from the KClass newInstance extension.
         */
        operator fun invoke(driver: SqlDriver, taskLogEntityAdapter: TaskLogEntity.Adapter):
                MeeseeksDatabase = MeeseeksDatabase::class.newInstance(driver, taskLogEntityAdapter)
    }
}
