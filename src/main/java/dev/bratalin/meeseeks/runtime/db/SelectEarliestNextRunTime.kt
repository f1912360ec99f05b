/*
 * Result row with a single nullable Long column named MIN.
 */
package dev.bratalin.meeseeks.runtime.db

public data class SelectEarliestNextRunTime(
  public val MIN: Long?,
)
