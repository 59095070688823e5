/*
 * Exercises the tools from SnowflakeInterface.getSnowflakeTools on a connection to a Snowflake
 * stub server, which the field initialisers open and AfterTest closes together with the
 * connection. A temporary CSV with a header and two rows feeds loadCSV, which makes a table from
 * the header through a stage that must be gone afterwards. The table calls take the schema either
 * as SCH or as DB.SCH and must act on the same table either way.
 */
package com.valdavio.jdbc.drivers.snowflake

import com.valdavio.jdbc.stubs.snowflake.SnowflakeStubServer
import java.io.File
import java.io.FileNotFoundException
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SnowflakeToolsTest {
    private val server = SnowflakeStubServer()
    private val connection = SnowflakeInterface().connect(
        "jdbc:snowflake://127.0.0.1:${server.port}/?ssl=off&account=a&db=DB&schema=SCH",
        Properties().apply { setProperty("user", "u"); setProperty("password", "p") },
    )!!
    private val tools = SnowflakeInterface().getSnowflakeTools()
    /**
     * The header Home Town becomes the column HOME_TOWN: names are uppercased and the space turns
     * into an underscore.
     */
    private val csv = File.createTempFile("people", ".csv").apply {
        writeText("id,city,Home Town\n1,Oslo,x\n2,Rome,y\n")
        deleteOnExit()
    }

    @AfterTest
    fun stop() {
        connection.close()
        server.close()
    }

    /**
     * Reads every column of every row as a string, giving a list of rows.
     */
    private fun rows(sql: String) = connection.createStatement().executeQuery(sql).use { rs ->
        generateSequence { if (rs.next()) (1..rs.metaData.columnCount).map { rs.getString(it) } else null }.toList()
    }

    @Test
    fun `loadCSV makes a table from the header, loads the rows and drops the stage`() {
        tools.loadCSV(connection, "DB.SCH", "people", csv)
        assertEquals(listOf(listOf("1", "Oslo", "x"), listOf("2", "Rome", "y")), rows("SELECT ID, CITY, HOME_TOWN FROM SCH.PEOPLE ORDER BY ID"))
        assertEquals(listOf(listOf("ID"), listOf("CITY"), listOf("HOME_TOWN")),
            rows("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'PEOPLE' ORDER BY ORDINAL_POSITION"))
        // The stage used for the load is dropped once the load is done.
        assertEquals(emptySet(), server.stageNames)
        // A missing file fails with FileNotFoundException and leaves no stage behind.
        assertFailsWith<FileNotFoundException> { tools.loadCSV(connection, "SCH", "other", File(csv.path + ".missing")) }
        assertEquals(emptySet(), server.stageNames)
    }

    @Test
    fun `tables are found, measured, given a retention and dropped, by SCH and by DB_SCH`() {
        // Before any load the table is absent.
        assertFalse(tools.tableExists(connection, "SCH", "people"))
        tools.loadCSV(connection, "SCH", "people", csv)
        assertTrue(tools.tableExists(connection, "DB.SCH", "people"))
        // 1, Oslo, x, 2, Rome, y
        assertEquals(1L + 4 + 1 + 1 + 4 + 1, tools.getTableSize(connection, "SCH", "people"))
        // The retention is given in days.
        tools.setTableExpiration(connection, "DB.SCH", "people", 7)
        assertEquals(7L, tools.getTableExpirationAsDays(connection, "SCH", "people"))
        tools.clearTableExpiration(connection, "SCH", "people")
        // After clearing, the retention reads back as 0 days.
        assertEquals(0L, tools.getTableExpirationAsDays(connection, "DB.SCH", "people"))
        tools.dropTable(connection, "DB.SCH", "people")
        assertFalse(tools.tableExists(connection, "DB.SCH", "people"))
        // A dropped table gives size 0 instead of an error.
        assertEquals(0L, tools.getTableSize(connection, "DB.SCH", "people"))
    }
}
