package com.valdavio.jdbc.drivers.bigquery

import com.valdavio.jdbc.stubs.bigquery.BigQueryStubServer
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class BigQueryToolsTest {
    private val server = BigQueryStubServer()
    private val tools = BigQueryLookerDriver()
        .getBigQueryTools("jdbc:BQDriver:proj?rootUrl=${server.rootUrl}", Properties(), "ds", 2)
        .apply {
            createDataset("ds", false)
            createTable("ds.people", mapOf("id" to "INTEGER", "name" to "STRING"))
            loadTableData("ds.people", listOf("id", "name"), listOf(listOf(1, "ann"), listOf(2, "bob"), listOf(3, "cy")))
        }

    @AfterTest
    fun stop() = server.close()

    @Test
    fun `getCostEstimate reports the bytes of the tables a dry run reads`() {
        // Three INTEGERs of 8 bytes and the names, each 2 bytes plus its length.
        assertEquals(
            hashMapOf<String, Any?>("cost" to 24L + 5 + 5 + 4, "cost_unit" to "bytes", "cache_hit" to false),
            tools.getCostEstimate("SELECT name FROM ds.people"),
        )
    }

    @Test
    fun `run gives the rows of a query`() {
        val rows = tools.run("SELECT name FROM `proj.ds.people` WHERE id > 1 ORDER BY id")
        assertEquals(listOf("bob", "cy"), rows.map { ((it["f"] as List<*>)[0] as Map<*, *>)["v"] })
    }

    @Test
    fun `jdbcResults walks the rows of a finished query`() {
        val response = tools.getResultsSync(tools.runQuery("SELECT id, name FROM people ORDER BY id", false).jobReference)
        val names = tools.jdbcResults(response).use { rs ->
            generateSequence { if (rs.next()) rs.getString("name") else null }.toList()
        }
        assertEquals(listOf("ann", "bob", "cy"), names)
    }
}
