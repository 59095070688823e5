/*
 * Checks that Denodo7Wrapper gives null for a URL of another scheme and, for a jdbc:denodo7 URL, a
 * connection on which a table can be created, filled and queried back.
 */
package com.valdavio.jdbc.drivers.denodo7

import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class Denodo7WrapperTest {
    @Test
    fun `a denodo7 URL reaches the vdb database it names, and another URL is declined`() {
        assertNull(Denodo7Wrapper().connect("jdbc:h2:mem:other", Properties()))
        // The path segment db7 names the database the connection reaches.
        Denodo7Wrapper().connect("jdbc:denodo7://127.0.0.1:9999/db7", Properties())!!.use { connection ->
            connection.createStatement().use { statement ->
                statement.execute("CREATE TABLE t (id INT, name VARCHAR(10))")
                statement.execute("INSERT INTO t VALUES (1, 'one'), (2, 'two')")
                // Each row is rendered as id:name so the order and both columns are checked at
                // once.
                val rows = statement.executeQuery("SELECT id, name FROM t ORDER BY id").use { rs ->
                    generateSequence { if (rs.next()) "${rs.getInt(1)}:${rs.getString(2)}" else null }.toList()
                }
                assertEquals(listOf("1:one", "2:two"), rows)
            }
        }
    }
}
