package com.valdavio.jdbc.drivers.prestosql

import io.prestosql.jdbc.PrestoConnection
import java.sql.SQLException
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PrestoSqlWrapperTest {
    private val url = "jdbc:prestosql://127.0.0.1:1/cat/sch"

    private fun credentials(vararg extra: Pair<String, String>) = Properties().apply {
        setProperty("user", "u")
        setProperty("username", "u")
        setProperty("password", "p")
        extra.forEach { (key, value) -> setProperty(key, value) }
    }

    @Test
    fun `without SSL the credentials are removed and the presto connection opens`() {
        val props = credentials()
        val connection = PrestoSqlWrapper().connect(url, props) as PrestoConnection
        assertEquals("cat" to "sch", connection.catalog to connection.schema)
        assertEquals(setOf<Any>("user"), props.keys)
    }

    @Test
    fun `with SSL true the credentials are passed on to the presto driver`() {
        val props = credentials("SSL" to "true")
        val error = assertFailsWith<SQLException> { PrestoSqlWrapper().connect(url, props) }
        assertTrue("username" in error.message!!)
        assertEquals(setOf<Any>("user", "username", "password", "SSL"), props.keys)
    }
}
