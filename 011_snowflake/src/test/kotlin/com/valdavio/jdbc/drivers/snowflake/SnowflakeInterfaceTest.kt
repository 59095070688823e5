/*
 * Checks that SnowflakeInterface gives null for a URL of another scheme and, for a jdbc:snowflake
 * URL, a connection to a Snowflake stub server that can create, fill and query a table. It also
 * checks that the tools from getSnowflakeTools work on that connection.
 */
package com.valdavio.jdbc.drivers.snowflake

import com.valdavio.jdbc.stubs.snowflake.SnowflakeStubServer
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SnowflakeInterfaceTest {
    @Test
    fun `connects through the Snowflake driver, runs a query and gives the tools, and declines another URL`() {
        SnowflakeStubServer().use { server ->
            val props = Properties().apply { setProperty("user", "u"); setProperty("password", "p") }
            val driver = SnowflakeInterface()
            assertNull(driver.connect("jdbc:h2:mem:other", props))
            // ssl=off lets the driver talk plain HTTP to the stub; db and schema set the defaults
            // that let the SQL below name t alone.
            driver.connect("jdbc:snowflake://127.0.0.1:${server.port}/?ssl=off&account=a&db=DB&schema=SCH", props)!!.use { connection ->
                connection.createStatement().use { statement ->
                    statement.execute("CREATE TABLE t (id INT, name VARCHAR)")
                    statement.execute("INSERT INTO t VALUES (1, 'one'), (2, 'two')")
                    val rows = statement.executeQuery("SELECT id, name FROM t ORDER BY id").use { rs ->
                        generateSequence { if (rs.next()) "${rs.getInt(1)}:${rs.getString(2)}" else null }.toList()
                    }
                    assertEquals(listOf("1:one", "2:two"), rows)
                }
                // tableExists takes the schema as DB.SCH and gives false for a table that was
                // never made.
                assertEquals(false, driver.getSnowflakeTools().tableExists(connection, "DB.SCH", "missing"))
            }
        }
    }
}
