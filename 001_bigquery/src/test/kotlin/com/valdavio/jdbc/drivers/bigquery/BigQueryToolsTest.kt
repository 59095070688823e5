/*
 * Exercises BigQueryTools against a BigQueryStubServer, one per test instance, which AfterTest
 * closes. The field initialisers start the server, make the driver and seed dataset ds of project
 * proj with a three-row people table before any test body runs. Tools come from getBigQueryTools
 * with a page size of two, so every list call must follow page tokens to see more than two items.
 * Each test drives one area, such as cost and size, queries, drops, datasets, nested schemas,
 * loads, copies, expiration or listing, and checks both the returned values and what the stub or
 * the raw client sees afterwards.
 */
package com.valdavio.jdbc.drivers.bigquery

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.bigquery.model.Table
import com.google.api.services.bigquery.model.TableFieldSchema
import com.google.api.services.bigquery.model.TableReference
import com.google.api.services.bigquery.model.TableSchema
import com.google.api.services.bigquery.model.TimePartitioning
import com.valdavio.jdbc.stubs.bigquery.BigQueryStubServer
import com.valdavio.jdbc.stubs.bigquery.bigqueryClient
import java.io.File
import java.sql.SQLException
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BigQueryToolsTest {
    private val server = BigQueryStubServer()
    private val driver = BigQueryLookerDriver()
    /**
     * Kotlin runs property initialisers in declaration order, so server and driver must be
     * declared above this line; the seeding calls need a live stub at server.rootUrl.
     */
    private val tools = tools("proj").apply {
        createDataset("ds", false)
        createTable("ds.people", mapOf("id" to "INTEGER", "name" to "STRING"))
        loadTableData("ds.people", listOf("id", "name"), listOf(listOf(1, "ann"), listOf(2, "bob"), listOf(3, "cy")))
    }

    /** Tools whose list calls ask for two items a page. */
    private fun tools(project: String, legacy: Boolean = false) =
        driver.getBigQueryTools("jdbc:BQDriver:$project?rootUrl=${server.rootUrl}&useLegacySql=$legacy", Properties(), "ds", 2)

    /**
     * Column 1 is the name; cells are Any?, so sorting goes through toString to give a stable
     * order to compare with.
     */
    private fun names(table: String) = tools.getTableData(table).map { it[1] }.sortedBy { it.toString() }

    @AfterTest
    fun stop() = server.close()

    @Test
    fun `getCostEstimate reports the bytes of the tables a dry run reads`() {
        // Three INTEGERs of 8 bytes and the names, each 2 bytes plus its length.
        assertEquals(
            hashMapOf<String, Any?>("cost" to 24L + 5 + 5 + 4, "cost_unit" to "bytes", "cache_hit" to false),
            tools.getCostEstimate("SELECT name FROM ds.people"),
        )
        // The table's size is the same 38 bytes (24 + 14) as the dry run, so the estimate counts
        // the id column too although the query selects only name.
        assertEquals(38L, tools.getTableSize("ds.people"))
    }

    @Test
    fun `run gives the rows of a query`() {
        val rows = tools.run("SELECT name FROM `proj.ds.people` WHERE id > 1 ORDER BY id")
        // run gives raw API rows: each row is a map whose "f" entry lists the cells, and each cell
        // is a map holding its value under "v".
        assertEquals(listOf("bob", "cy"), rows.map { ((it["f"] as List<*>)[0] as Map<*, *>)["v"] })
    }

    @Test
    fun `jdbcResults walks the rows of a finished query`() {
        // The table name has no dataset, so it resolves through the tools' default dataset ds;
        // getResultsSync waits on the job that runQuery started.
        val response = tools.getResultsSync(tools.runQuery("SELECT id, name FROM people ORDER BY id", false).jobReference)
        val names = tools.jdbcResults(response).use { rs ->
            generateSequence { if (rs.next()) rs.getString("name") else null }.toList()
        }
        assertEquals(listOf("ann", "bob", "cy"), names)
    }

    @Test
    fun `dropTable drops a table or a model and reports one that does not exist`() {
        tools.run("CREATE MODEL ds.m OPTIONS (model_type = 'linear_reg') AS SELECT id FROM ds.people")
        // dropTable returns true for a model as well as for a table.
        assertTrue(tools.dropTable("ds.m", false))
        assertTrue(tools.dropTable("ds.people", false))
        // With the second argument true, a missing table gives false instead of an error.
        assertFalse(tools.dropTable("ds.people", true))
        // With the second argument false, the same missing table raises the API's 404.
        assertEquals(404, assertFailsWith<GoogleJsonResponseException> { tools.dropTable("ds.people", false) }.statusCode)
    }

    @Test
    fun `datasets are created once, found, and dropped with their contents`() {
        // The third argument is the dataset location; true means it was created.
        assertTrue(tools.createDataset("eu", false, "EU"))
        // Asking again with the flag true gives false for an existing dataset, while the flag
        // false at the next line gives the API's 409.
        assertFalse(tools.createDataset("eu", true))
        assertEquals(409, assertFailsWith<GoogleJsonResponseException> { tools.createDataset("eu", false) }.statusCode)
        // A null project falls back to the tools' default, the same dataset the next assertions
        // name as proj.
        assertTrue(tools.datasetExists(null, "eu"))
        tools.createTable("eu.t", mapOf("a" to "STRING"))
        // dropDataset succeeds on a dataset that still holds table t, taking the table with it.
        assertTrue(tools.dropDataset(null, "eu", false))
        assertFalse(tools.datasetExists("proj", "eu"))
        assertFalse(tools.dropDataset(null, "eu", true))
        assertFailsWith<GoogleJsonResponseException> { tools.dropDataset(null, "eu", false) }
    }

    @Test
    fun `createTable and getNestedSchemaOfTable keep nested and repeated fields`() {
        val address = mapOf("schema" to mapOf("city" to "STRING"), "repeated" to true)
        // A field spec is either a type name or a map: "type" with "repeated" makes a repeated
        // scalar, and "schema" with its own map makes a RECORD with nested fields.
        tools.createTable("ds.nested", mapOf("id" to "INTEGER", "tags" to mapOf("type" to "STRING", "repeated" to true), "address" to address))
        val schema = tools.getNestedSchemaOfTable(null, null, "nested")
        // Every field entry carries type, repeated and description, and description is null when
        // none was given.
        assertEquals(mapOf("type" to "STRING", "repeated" to true, "description" to null), schema["tags"])
        assertEquals("RECORD" to true, schema["address"]!!["type"] to schema["address"]!!["repeated"])
        assertEquals(mapOf("city" to mapOf("type" to "STRING", "repeated" to false, "description" to null)), schema["address"]!!["nested_fields"])
        assertEquals(setOf("id", "tags", "address"), schema.keys)

        // Built through the raw client, since the table needs day time partitioning set on it.
        val byDay = Table().setTableReference(TableReference().setProjectId("proj").setDatasetId("ds").setTableId("byday"))
            .setTimePartitioning(TimePartitioning().setType("DAY"))
            .setSchema(TableSchema().setFields(listOf(TableFieldSchema().setName("id").setType("INTEGER"))))
        bigqueryClient(server.rootUrl).tables().insert("proj", "ds", byDay).execute()
        val partitioned = tools.getNestedSchemaOfTable("proj", "ds", "byday")
        // A day-partitioned table gains _PARTITIONDATE and _PARTITIONTIME, and these entries carry
        // only type and repeated, with no description key.
        assertEquals(mapOf("type" to "DATE", "repeated" to false), partitioned["_PARTITIONDATE"])
        assertEquals(setOf("id", "_PARTITIONDATE", "_PARTITIONTIME"), partitioned.keys)
    }

    @Test
    fun `createSnapshotFromGoogleSheet copies the sheet and drops the staging table`() {
        // A header and two rows, so the range Sheet1!A1:B3 spans exactly those three lines and two
        // columns.
        val sheet = File.createTempFile("sheet", ".csv").apply { writeText("id,name\n7,gil\n8,hal\n"); deleteOnExit() }
        tools.createSnapshotFromGoogleSheet("ds.snapshot", sheet.toURI().toString(), "Sheet1!A1:B3")
        assertEquals(listOf("gil", "hal"), names("ds.snapshot"))
        // Only people and the snapshot remain listed, so the staging table used for the copy is
        // gone.
        assertEquals(listOf("people", "snapshot"), tools.getAllTableNames(null, null))
    }

    @Test
    fun `loadTableData reports the rows the table can't take and loads none`() {
        val error = assertFailsWith<SQLException> {
            // The second row's id "four" is not an INTEGER; the error names it by its zero-based
            // index 1, and the assertion after shows the valid first row was not loaded either.
            tools.loadTableData("ds.people", listOf("id", "name"), listOf(listOf(4, "dee"), listOf("four", "eve")))
        }
        assertTrue("\"index\":1" in error.message!!, error.message)
        assertEquals(listOf("ann", "bob", "cy"), names("ds.people"))
    }

    @Test
    fun `storeDerivedTable writes a partitioned, clustered table in the dataset's location`() {
        tools.createDataset("eu", false, "EU")
        // Arguments after the destination are the query, job labels, inline UDF code, the
        // partitioning field and the clustering fields.
        val jobRef = tools.storeDerivedTable(
            "eu.derived", "SELECT id, name, CURRENT_DATE AS created FROM people", mapOf("team" to "bi"), "function f() {}", "created", listOf("name"),
        )
        // The job runs in the location of the destination's dataset, EU here, not that of the
        // default dataset ds.
        assertEquals("EU", jobRef.location)
        assertEquals(3L, tools.getResultsSync(jobRef).totalRows.toLong())
        val table = tools.getTable(null, "eu", "derived")
        assertEquals("created" to listOf("name"), table.timePartitioning.field to table.clustering.fields)
        // The stub records every job it received, so the last one is the job storeDerivedTable
        // just started.
        val job = server.jobs.last().configuration
        assertEquals(mapOf("team" to "bi"), job.labels)
        // The query names people without a dataset, and the job carries ds as its default dataset
        // to resolve it.
        assertEquals("ds" to "function f() {}", job.query.defaultDataset.datasetId to job.query.userDefinedFunctionResources[0].inlineCode)
        // A destination in another project takes the location of that project's dataset.
        tools("other").createDataset("eu", false, "asia-northeast1")
        // Null labels, UDF, partitioning and clustering are accepted, and the three-part
        // destination takes its location from project other's eu dataset.
        assertEquals("asia-northeast1", tools.storeDerivedTable("other.eu.derived", "SELECT 1 AS x", null, null, null, null).location)
    }

    @Test
    fun `the list calls read every page, tables before models, distinct and limited`() {
        // With ds already there, project proj now holds three datasets, more than the page size of
        // two.
        listOf("b", "a").forEach { tools.createDataset(it, false) }
        tools("other").createDataset("z", false)
        listOf("t1", "t2").forEach { tools.createTable("ds.$it", mapOf("a" to "STRING")) }
        tools.run("CREATE MODEL ds.t1 AS SELECT 1 AS x")
        tools.run("CREATE MODEL ds.m AS SELECT 1 AS x")
        // Projects come back in name order, other before proj.
        assertEquals(listOf("other", "proj"), tools.getAllAccessibleProjectNames())
        // The datasets list in name order although they were created as ds, b, a.
        assertEquals(listOf("a", "b", "ds"), tools.getAllDatasetNames(null))
        // The second argument caps the count at two.
        assertEquals(listOf("a", "b"), tools.getDatasetNames("proj", 2))
        // Tables come first, then models; the model named t1 shares its name with a table and is
        // listed only once, and the seven items spread over several pages.
        assertEquals(listOf("people", "t1", "t2", "m"), tools.getAllTableNames(null, "ds"))
        // With false the models are left out.
        assertEquals(listOf("people", "t1", "t2"), tools.getAllTableNames("proj", "ds", false))
        // A limit of 3 stops after the first three names, which are all tables.
        assertEquals(listOf("people", "t1", "t2"), tools.getAllTableNames("proj", "ds", 3))
    }

    @Test
    fun `table expiration is set and read back, keeping the table's other fields`() {
        // The description is set through the raw client so the test can check that setting the
        // expiration leaves other table fields alone.
        bigqueryClient(server.rootUrl).tables().patch("proj", "ds", "people", Table().setDescription("staff")).execute()
        // A table with no expiration gives null.
        assertNull(tools.getTableExpirationAsMillisEpoch("ds.people"))
        tools.expireTableAtMillisEpoch("ds.people", 4_102_444_800_000L)
        // The name given to set it was dataset-qualified; reading it back through the fully
        // qualified name shows both forms reach the same table.
        assertEquals(4_102_444_800_000L, tools.getTableExpirationAsMillisEpoch("proj.ds.people"))
        assertEquals(mapOf("id" to "INTEGER", "name" to "STRING"), tools.getTableSchema("ds.people"))
        assertEquals("staff", tools.getTable(null, "ds", "people").description)
    }

    @Test
    fun `copyTable overwrites only when asked and fails when it may not`() {
        // The first copy creates ds.copy, since it does not exist yet.
        tools.copyTable("ds.people", "ds.copy", false)
        tools.loadTableData("ds.people", listOf("id", "name"), listOf(listOf(4, "dee")))
        // The target exists and overwrite is false, so the copy fails and ds.copy keeps its three
        // rows.
        assertFailsWith<SQLException> { tools.copyTable("ds.people", "ds.copy", false) }
        assertEquals(listOf("ann", "bob", "cy"), names("ds.copy"))
        // With overwrite true the copy replaces ds.copy with the four rows now in people.
        tools.copyTable("ds.people", "ds.copy", true)
        assertEquals(listOf("ann", "bob", "cy", "dee"), names("ds.copy"))
    }

    @Test
    fun `loadCSV makes repeated and odd header names unique and loads the rows by name`() {
        // The header Name,name,"home town",n-1 becomes name, name_2, home_town and n_1: names are
        // lowercased, a space or dash turns into an underscore, and a repeat gets _2 added.
        val status = tools.loadCSV("ds.upload", "Name,name,\"home town\",n-1\nann,Ann,Oslo,1\nbob,Bob,Rome,2\n".byteInputStream())
        assertEquals("DONE", status.state)
        assertNull(status.errorResult)
        assertEquals(
            mapOf("name" to "STRING", "name_2" to "STRING", "home_town" to "STRING", "n_1" to "INTEGER"),
            tools.getTableSchema("ds.upload"),
        )
        // Rows are loaded by column name, and the INTEGER column n_1 reads back as the string "2".
        assertEquals(listOf(listOf<Any?>("bob", "Bob", "Rome", "2")), tools.getTableData("ds.upload").filter { it[0] == "bob" })
    }

    @Test
    fun `getTableData reads a table in standard and in legacy SQL`() {
        val rows = listOf(listOf<Any?>("1", "ann"), listOf<Any?>("2", "bob"), listOf<Any?>("3", "cy"))
        assertEquals(rows, tools.getTableData("proj.ds.people").sortedBy { it[0].toString() })
        // Legacy tools take the project:dataset.table form when the second argument of
        // getTableData is true.
        assertEquals(rows, tools("proj", legacy = true).getTableData("proj:ds.people", true).sortedBy { it[0].toString() })
        // A backquote inside the table name is refused with an SQLException.
        assertFailsWith<SQLException> { tools.getTableData("ds.peo`ple") }
    }
}
