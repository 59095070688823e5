/*
 * Checks how PrestoSqlWrapper treats credentials before handing a jdbc:prestosql URL to the Presto
 * driver. Without an SSL property it strips username and password from the caller's own Properties
 * and connects to a Presto stub server, whose recorded users show only the user name arrived. With
 * SSL=true everything is passed on, so the Presto driver itself rejects the extra property.
 */
package com.valdavio.jdbc.drivers.prestosql

import com.valdavio.jdbc.stubs.presto.PrestoStubServer
import io.prestosql.jdbc.PrestoConnection
import java.sql.SQLException
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PrestoSqlWrapperTest {
    /**
     * Sets user, username and password, plus any extra pairs, so the tests can see which keys the
     * wrapper removes.
     */
    private fun credentials(vararg extra: Pair<String, String>) = Properties().apply {
        setProperty("user", "u")
        setProperty("username", "u")
        setProperty("password", "p")
        extra.forEach { (key, value) -> setProperty(key, value) }
    }

    @Test
    fun `without SSL the credentials are removed and the presto connection runs statements`() {
        PrestoStubServer().use { server ->
            val props = credentials()
            (PrestoSqlWrapper().connect("jdbc:prestosql://127.0.0.1:${server.port}/cat/sch", props) as PrestoConnection).use { connection ->
                assertEquals("cat" to "sch", connection.catalog to connection.schema)
                // The wrapper removed username and password from this same Properties object,
                // leaving only user.
                assertEquals(setOf<Any>("user"), props.keys)
                connection.createStatement().use { statement ->
                    statement.execute("CREATE TABLE t (id integer, name varchar)")
                    assertEquals(2, statement.executeUpdate("INSERT INTO t VALUES (1, 'one'), (2, 'two')"))
                    val rows = statement.executeQuery("SELECT id, name FROM t ORDER BY id").use { rs ->
                        generateSequence { if (rs.next()) "${rs.getInt(1)}:${rs.getString("name")}" else null }.toList()
                    }
                    assertEquals(listOf("1:one", "2:two"), rows)
                }
            }
            // Every request the stub saw came as user u.
            assertEquals(listOf("u"), server.users.distinct())
        }
    }

    @Test
    fun `with SSL true the credentials are passed on to the presto driver, which declines another URL`() {
        val props = credentials("SSL" to "true")
        // Port 1 is never reached: the Presto driver refuses the username property first, and its
        // error names it.
        val error = assertFailsWith<SQLException> { PrestoSqlWrapper().connect("jdbc:prestosql://127.0.0.1:1/cat/sch", props) }
        assertTrue("username" in error.message!!)
        // With SSL=true the caller's Properties are left unchanged.
        assertEquals(setOf<Any>("user", "username", "password", "SSL"), props.keys)
        // A URL of another scheme gives null even with these properties.
        assertNull(PrestoSqlWrapper().connect("jdbc:h2:mem:other", props))
    }
}
