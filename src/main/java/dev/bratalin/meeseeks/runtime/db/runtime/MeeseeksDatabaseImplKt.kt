/*
 * Exposes the schema and a constructor as extensions on MeeseeksDatabase's KClass. Callers can use
 * MeeseeksDatabase::class.schema or newInstance without naming the internal implementation class.
 */
@file:JvmName("MeeseeksDatabaseImplKt")

package dev.bratalin.meeseeks.runtime.db.runtime

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import dev.bratalin.meeseeks.runtime.db.MeeseeksDatabase
import dev.bratalin.meeseeks.runtime.db.TaskLogEntity
import kotlin.Unit
import kotlin.reflect.KClass

public val KClass<MeeseeksDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MeeseeksDatabaseImpl.Schema

public fun KClass<MeeseeksDatabase>.newInstance(
  driver: SqlDriver,
  taskLogEntityAdapter: TaskLogEntity.Adapter,
): MeeseeksDatabase = MeeseeksDatabaseImpl(driver, taskLogEntityAdapter)
