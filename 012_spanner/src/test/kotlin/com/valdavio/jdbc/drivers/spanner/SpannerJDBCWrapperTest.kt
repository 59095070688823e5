/*
 * Checks that SpannerJDBCWrapper opens a connection to a Spanner stub server for a
 * jdbc:cloudspanner URL, on which DDL, a two-row insert and a parameterised query all work, and
 * that it gives null for a URL of another scheme.
 */
package com.valdavio.jdbc.drivers.spanner

import com.valdavio.jdbc.stubs.spanner.SpannerStubServer
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SpannerJDBCWrapperTest {
    @Test
    fun `connects through SpannerJDBCShim, makes a table, writes two rows and reads them back`() {
        SpannerStubServer().use { server ->
            val url = "jdbc:cloudspanner://127.0.0.1:${server.port}/projects/p/instances/i/databases/d;usePlainText=true"
            SpannerJDBCWrapper().connect(url, Properties())!!.use { connection ->
                connection.createStatement().use { statement ->
                    statement.execute("CREATE TABLE t (id INT64 NOT NULL, name STRING(MAX)) PRIMARY KEY (id)")
                    // The single INSERT reports both of its rows.
                    assertEquals(2, statement.executeUpdate("INSERT INTO t (id, name) VALUES (1, 'one'), (2, 'two')"))
                }
                // The parameter at index 1 is bound to 1, so both rows match the filter.
                connection.prepareStatement("SELECT id, name FROM t WHERE id >= ? ORDER BY id").use { statement ->
                    statement.setLong(1, 1)
                    val rows = statement.executeQuery().use { rs ->
                        generateSequence { if (rs.next()) "${rs.getLong(1)}:${rs.getString("name")}" else null }.toList()
                    }
                    assertEquals(listOf("1:one", "2:two"), rows)
                }
            }
        }
    }

    @Test
    fun `a URL that is not a Spanner one is declined`() {
        // A URL of another scheme gives null rather than an error.
        assertNull(SpannerJDBCWrapper().connect("jdbc:h2:mem:x", Properties()))
    }
}
