package com.valdavio.jdbc.drivers.hive2_v1_x

import com.valdavio.jdbc.stubs.hive.HiveStubServer
import java.net.InetAddress
import java.net.ServerSocket
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.SQLTimeoutException
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class ThreadedHiveDriverV1PlusTest {
    private fun url(port: Int) = "jdbc:hive2://127.0.0.1:$port/default;auth=noSasl"

    @Test
    fun `connects on a thread of its own, runs statements and connects again`() {
        HiveStubServer().use { server ->
            val driver = ThreadedHiveDriverV1Plus()
            driver.connect(url(server.port), Properties())!!.use { connection ->
                connection.createStatement().use { statement ->
                    assertFalse(statement.execute("CREATE TABLE t (id INT, name STRING)"))
                    statement.execute("INSERT INTO t VALUES (1, 'one'), (2, 'two')")
                    val rows = statement.executeQuery("SELECT id, name FROM t ORDER BY id").use { rs ->
                        generateSequence { if (rs.next()) "${rs.getInt(1)}:${rs.getString("name")}" else null }.toList()
                    }
                    assertEquals(listOf("1:one", "2:two"), rows)
                }
            }
            // A second connect on the same driver must work after the first connection is closed.
            driver.connect(url(server.port), Properties())!!.use { connection ->
                connection.createStatement().executeQuery("SELECT COUNT(*) FROM t").use { rs ->
                    rs.next()
                    assertEquals(2L, rs.getLong(1))
                }
            }
        }
    }

    @Test
    fun `a port where nothing listens ends in the driver's SQLException`() {
        // The port is bound and freed at once, so nothing listens on it.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val error = assertFailsWith<SQLException> { ThreadedHiveDriverV1Plus().connect(url(port), Properties()) }
        // 08S01 is the SQL state for a failed communication link. It is trimmed before the check.
        assertEquals("08S01", error.sqlState.trim())
    }

    @Test
    fun `a server that never answers ends in SQLTimeoutException after the login timeout`() {
        // This socket takes the connection but never answers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            DriverManager.setLoginTimeout(2)
            try {
                assertFailsWith<SQLTimeoutException> { ThreadedHiveDriverV1Plus().connect(url(silent.localPort), Properties()) }
            } finally {
                // The login timeout is global to DriverManager, so it is reset to keep other tests
                // unaffected.
                DriverManager.setLoginTimeout(0)
            }
        }
    }
}
