package dev.bratalin.meeseeks.runtime.internal.db

/**
 * Splits a multi-statement SQL script into individual statements, handling semicolons
 * inside single/double quotes and -- or block comments. Strips comments. Trims whitespace.
 * Drops empty statements. Filters vendor transaction control statements
 * (BEGIN/COMMIT/END/ROLLBACK).
 */
public object SqlScriptParser {
    public fun parse(sql: String): List<String> {
        val out = mutableListOf<String>()
        val buf = StringBuilder()
        var i = 0
        val n = sql.length
        var inSingle = false
        var inDouble = false
        var inLine = false
        var inBlock = false

        // Returns NUL past the end, so two-character tokens never match on the last character.
        fun peek(): Char = if (i + 1 < n) sql[i + 1] else '\u0000'

        while (i < n) {
            val c = sql[i]

            // End-of-comment handling
            if (inLine) {
                // The newline that ends a line comment is copied into the statement.
                if (c == '\n') { inLine = false; buf.append(c) }
                i++
                continue
            }
            if (inBlock) {
                // An unclosed block comment swallows the rest of the script.
                if (c == '*' && peek() == '/') {
                    inBlock = false; buf.append(' '); i += 2
                } else {
                    i++
                }
                continue
            }

            // Start comments if not inside strings
            if (!inSingle && !inDouble) {
                if (c == '-' && peek() == '-') { inLine = true; i += 2; continue }
                if (c == '/' && peek() == '*') { inBlock = true; i += 2; continue }
                if (c == ';') {
                    val stmt = buf.toString().trim()
                    // A semicolon inside a trigger's BEGIN ... END body ends a body statement, not the trigger.
                    if (isInsideTriggerBody(stmt)) { buf.append(c); i++; continue }
                    if (stmt.isNotEmpty() && !isVendorTransactionControl(stmt)) out += stmt
                    buf.setLength(0)
                    i++
                    continue
                }
                if (c == '\'') { inSingle = true; buf.append(c); i++; continue }
                if (c == '"') { inDouble = true; buf.append(c); i++; continue }
            } else {
                // Inside string literal
                if (inSingle && c == '\'') {
                    // support escaped '' inside single quotes
                    if (peek() == '\'') { buf.append("''"); i += 2; continue }
                    // Doubled quotes are consumed just above, so this quote closes the literal.
                    inSingle = false; buf.append(c); i++; continue
                }
                if (inDouble && c == '\"') {
                    if (peek() == '\"') { buf.append("\"\""); i += 2; continue }
                    inDouble = false; buf.append(c); i++; continue
                }
            }

            buf.append(c)
            i++
        }

        // A final statement without a trailing semicolon is still emitted.
        val tail = buf.toString().trim()
        if (tail.isNotEmpty() && !isVendorTransactionControl(tail)) out += tail
        return out
    }

    private val triggerStart = Regex("^CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?TRIGGER\\b", RegexOption.IGNORE_CASE)
    private val quotedLiteral = Regex("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"")
    private val blockKeyword = Regex("\\b(BEGIN|CASE|END)\\b", RegexOption.IGNORE_CASE)

    // BEGIN and CASE each open a block that END closes; the trigger ends when all are closed.
    private fun isInsideTriggerBody(statement: String): Boolean {
        if (!triggerStart.containsMatchIn(statement)) return false
        val keywords = blockKeyword.findAll(statement.replace(quotedLiteral, "")).map { it.value.uppercase() }.toList()
        return keywords.count { it != "END" } > keywords.count { it == "END" }
    }

    private fun isVendorTransactionControl(statement: String): Boolean {
        val normalized = statement.trimStart().uppercase()
        // This is a prefix match, so "BEGIN IMMEDIATE" and "END TRANSACTION" are dropped too.
        return normalized.startsWith("BEGIN") ||
                normalized.startsWith("COMMIT") ||
                normalized.startsWith("END") ||
                normalized.startsWith("ROLLBACK")
    }
}
