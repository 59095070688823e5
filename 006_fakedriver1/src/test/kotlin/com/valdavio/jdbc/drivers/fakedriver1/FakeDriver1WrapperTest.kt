/*
 * Checks that FakeDriver1Wrapper reports version 1.0, runs a query on a jdbc:fakedriver URL, and
 * gives null for a jdbc:h2 one.
 */
package com.valdavio.jdbc.drivers.fakedriver1

import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FakeDriver1WrapperTest {
    @Test
    fun `reports version 1 and runs SQL on fakedriver URLs only`() {
        val driver = FakeDriver1Wrapper()
        assertEquals(1 to 0, driver.majorVersion to driver.minorVersion)
        driver.connect("jdbc:fakedriver:fake1", Properties())!!.use { connection ->
            connection.createStatement().executeQuery("SELECT 40 + 1").use { rs ->
                rs.next()
                // The sum 40 + 1 must come back as 41.
                assertEquals(40 + 1, rs.getInt(1))
            }
        }
        // An h2 URL is declined.
        assertNull(driver.connect("jdbc:h2:mem:fake1", Properties()))
    }
}
