/*
 * Checks that BigQueryOfficialDriver accepts a jdbc:BQDriver URL in the official driver's form,
 * reads project, default dataset, dialect and labels from it, and gives null for a URL of another
 * scheme. Tools built straight on the connection's client seed a table, and a
 * BigQueryOfficialStatement then queries it, wrapping the result in a BigQueryOfficialResultSet
 * whose metadata reports column modes. The stub's job record shows that statement labels are added
 * to the connection's labels.
 */
package com.valdavio.jdbc.drivers.bigquery

import com.valdavio.jdbc.stubs.bigquery.BigQueryStubServer
import java.sql.SQLException
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BigQueryOfficialDriverTest {
    @Test
    fun `a BQDriver URL connects through the official driver and its statements run labelled jobs, and another URL is declined`() {
        BigQueryStubServer().use { server ->
            val url = "jdbc:BQDriver://${server.rootUrl};ProjectId=p;DefaultDataset=dp.ds;QueryDialect=SQL;Labels=team=data"
            val driver = BigQueryOfficialDriver()
            assertTrue(driver.acceptsURL(url))
            assertNull(driver.connect("jdbc:h2:mem:other", Properties()))
            val connection = driver.connect(url, Properties())!!
            // DefaultDataset=dp.ds splits into the dataset ds and its own project dp, apart from
            // ProjectId p.
            assertEquals(listOf("p", "ds", "dp"), listOf(connection.projectId, connection.dataSet, connection.dataSetProjectId))
            // QueryDialect=SQL means standard SQL, so legacy SQL is off.
            assertFalse(connection.useLegacySql)
            assertEquals(mapOf("team" to "data"), connection.labels)

            val tools = driver.getBigQueryTools(connection, "dp", "ds")
            // The tools take the connection's project p, not the dp passed in.
            assertEquals("p", tools.defaultProjectId)
            // These tools default to project dp and dataset ds, where the unqualified table t in
            // the query below resolves.
            BigQueryTools(connection.bigquery, "dp", "ds", false, 10).apply {
                createDataset("ds", false)
                createTable("ds.t", mapOf("name" to "STRING", "tags" to mapOf("type" to "STRING", "repeated" to true)))
                loadTableData("ds.t", listOf("name", "tags"), listOf(listOf("a", listOf("x", "y"))))
            }

            val statement = connection.createStatement() as BigQueryOfficialStatement
            // setLabels keeps these as extraLabels, separate from the connection's labels.
            statement.setLabels(mapOf("run" to "d2"))
            assertEquals(mapOf("run" to "d2"), statement.extraLabels)
            val resultSet = statement.executeQuery("SELECT name, tags FROM t")
            // executeQuery wraps the driver's result set and keeps the same object as
            // mostRecentResultSet.
            assertTrue(resultSet is BigQueryOfficialResultSet && resultSet === statement.mostRecentResultSet)
            val metaData = resultSet.metaData as BigQueryOfficialResultSetMetaData
            // getColumnMode reads each column's mode: name is NULLABLE and the repeated tags
            // column is REPEATED.
            assertEquals(listOf("NULLABLE", "REPEATED"), listOf(metaData.getColumnMode(1), metaData.getColumnMode(2)))
            assertTrue(resultSet.next())
            // The repeated column comes back from getObject as a list.
            assertEquals("a" to listOf("x", "y"), resultSet.getString(1) to resultSet.getObject(2))
            // The job carries the connection's label and the statement's label together.
            assertEquals(mapOf("team" to "data", "run" to "d2"), server.jobs.last().configuration.labels)

            // An INSERT yields no result set, so executeQuery fails with this message.
            val error = assertFailsWith<SQLException> { statement.executeQuery("INSERT INTO t (name) VALUES ('b')") }
            assertEquals("The given SQL statement produced no ResultSet.", error.message)
            assertEquals("p", driver.getBigQueryTools(url, Properties(), "ds", 10).defaultProjectId)
        }
    }
}
