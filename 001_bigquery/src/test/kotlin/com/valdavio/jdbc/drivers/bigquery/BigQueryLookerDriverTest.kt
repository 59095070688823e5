/*
 * Checks, against an in-process BigQuery stub server, that BigQueryLookerDriver turns a
 * jdbc:BQDriver URL into a JDBC connection plus tools bound to the URL's project and dialect, and
 * gives null for a URL of another scheme. Tools made from the connection create and fill a table,
 * the connection's own statement queries it, and tools made straight from the URL read it back.
 */
package com.valdavio.jdbc.drivers.bigquery

import com.valdavio.jdbc.stubs.bigquery.BigQueryStubServer
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class BigQueryLookerDriverTest {
    @Test
    fun `a BQDriver connection runs queries and gives tools for its project, and another URL is declined`() {
        BigQueryStubServer().use { server ->
            val url = "jdbc:BQDriver:my__proj_1?rootUrl=${server.rootUrl}&useLegacySql=false"
            val driver = BigQueryLookerDriver()
            assertNull(driver.getBQConnection("jdbc:h2:mem:other", Properties()))
            val connection = driver.getBQConnection(url, Properties())!!
            val tools = driver.getBigQueryTools(connection, null, "ds")
            assertEquals("my:proj.1", tools.defaultProjectId)
            assertFalse(tools.useLegacySQL())
            tools.createDataset("ds", false)
            tools.createTable("ds.t", mapOf("id" to "INTEGER", "name" to "STRING"))
            tools.loadTableData("ds.t", listOf("id", "name"), listOf(listOf(1, "one"), listOf(2, "two")))

            val rows = connection.createStatement().executeQuery("SELECT id, name FROM `my:proj.1.ds.t` ORDER BY id").use { rs ->
                generateSequence { if (rs.next()) rs.getLong(1) to rs.getString("name") else null }.toList()
            }
            assertEquals(listOf(1L to "one", 2L to "two"), rows)

            // This overload builds its tools from the URL and properties alone; the last argument
            // is the page size used by list calls.
            val urlTools = driver.getBigQueryTools(url, Properties(), "ds", 10)
            assertEquals("my:proj.1" to "ds", urlTools.defaultProjectId to urlTools.defaultDataSet)
            // getTableData gives cells as strings, so the id of the row named two comes back as
            // "2", not as the number 2.
            assertEquals(listOf(listOf("2")), urlTools.getTableData("ds.t").filter { it[1] == "two" }.map { listOf(it[0]) })
        }
    }
}
