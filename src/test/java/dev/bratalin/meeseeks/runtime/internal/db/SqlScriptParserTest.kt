/*
 * Checks that SqlScriptParser.parse splits a script at semicolons that are outside quotes,
 * comments and trigger bodies. The check also expects transaction control, empty statements and
 * comments to be dropped, and a final statement without a semicolon to be kept.
 */
package dev.bratalin.meeseeks.runtime.internal.db

import kotlin.test.Test
import kotlin.test.assertEquals

class SqlScriptParserTest {
    @Test
    fun `a script is split into its statements`() {
        val script = """
            BEGIN TRANSACTION;
            -- a comment; with a semicolon
            INSERT INTO t VALUES ('a;b', 'it''s', "x;""y");
            /* block; comment */ UPDATE t SET v = 1;
            ;
            COMMIT;
            END;
            ROLLBACK;
            SELECT 1;
            CREATE TRIGGER tr AFTER INSERT ON t BEGIN UPDATE t SET v = CASE WHEN 'end' THEN 1 END; DELETE FROM u; END;
            SELECT a-- pick a
            FROM t; SELECT 1/*one*/AS x
        """.trimIndent()
        // A line comment leaves its newline and a block comment leaves a space. The quoted 'end'
        // and CASE…END do not close the trigger; only its own END does.
        assertEquals(
            listOf("INSERT INTO t VALUES ('a;b', 'it''s', \"x;\"\"y\")", "UPDATE t SET v = 1", "SELECT 1",
                "CREATE TRIGGER tr AFTER INSERT ON t BEGIN UPDATE t SET v = CASE WHEN 'end' THEN 1 END; DELETE FROM u; END",
                "SELECT a\nFROM t", "SELECT 1 AS x"),
            SqlScriptParser.parse(script),
        )
    }
}
