/*
 * Checks that FakeDriver2Wrapper reports version 2.0, runs a query on a jdbc:fakedriver URL, and
 * gives null for a jdbc:h2 one.
 */
package com.valdavio.jdbc.drivers.fakedriver2

import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FakeDriver2WrapperTest {
    @Test
    fun `reports version 2 and runs SQL on fakedriver URLs only`() {
        val driver = FakeDriver2Wrapper()
        assertEquals(2 to 0, driver.majorVersion to driver.minorVersion)
        driver.connect("jdbc:fakedriver:fake2", Properties())!!.use { connection ->
            connection.createStatement().executeQuery("SELECT 40 + 2").use { rs ->
                rs.next()
                // The sum 40 + 2 must come back as 42.
                assertEquals(40 + 2, rs.getInt(1))
            }
        }
        // An h2 URL is declined.
        assertNull(driver.connect("jdbc:h2:mem:fake2", Properties()))
    }
}
