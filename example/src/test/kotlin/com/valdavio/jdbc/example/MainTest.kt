/*
 * Runs the example against the neighbouring fakedriver0 module and checks exit code and output for
 * a query with rows, a failing query and a URL the driver turns down.
 */
package com.valdavio.jdbc.example

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals

class MainTest {
    private fun example(url: String, sql: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val code = run(arrayOf("../005_fakedriver0", "com.valdavio.jdbc.drivers.fakedriver0.FakeDriver0Wrapper", url, sql), PrintStream(out))
        return code to out.toString().trim()
    }

    @Test
    fun `loads a driver module on its own, runs a statement and prints its rows or the driver's error`() {
        assertEquals(0 to "ANSWER\tNAME\n42\tx", example("jdbc:fakedriver:example", "SELECT 42 AS answer, 'x' AS name"))
        assertEquals(1, example("jdbc:fakedriver:example", "SELECT * FROM missing").first)
        // The driver gives null for this URL, which run reports as this error line with exit code
        // 1.
        assertEquals(1 to "error: com.valdavio.jdbc.drivers.fakedriver0.FakeDriver0Wrapper does not take jdbc:other:x", example("jdbc:other:x", "SELECT 1"))
    }
}
