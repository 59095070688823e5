/*
 * Checks that FakeDriver3Wrapper reports version 3.0, runs a query on a jdbc:fakedriver URL, and
 * gives null for a jdbc:h2 one.
 */
package com.valdavio.jdbc.drivers.fakedriver3

import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FakeDriver3WrapperTest {
    @Test
    fun `reports version 3 and runs SQL on fakedriver URLs only`() {
        val driver = FakeDriver3Wrapper()
        assertEquals(3 to 0, driver.majorVersion to driver.minorVersion)
        driver.connect("jdbc:fakedriver:fake3", Properties())!!.use { connection ->
            connection.createStatement().executeQuery("SELECT 40 + 3").use { rs ->
                rs.next()
                // The sum 40 + 3 must come back as 43.
                assertEquals(40 + 3, rs.getInt(1))
            }
        }
        // An h2 URL is declined.
        assertNull(driver.connect("jdbc:h2:mem:fake3", Properties()))
    }
}
