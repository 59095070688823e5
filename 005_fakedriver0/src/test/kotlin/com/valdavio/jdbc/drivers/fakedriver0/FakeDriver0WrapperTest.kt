/*
 * Checks that FakeDriver0Wrapper reports version 0.0, runs a query on a jdbc:fakedriver URL, and
 * gives null for a jdbc:h2 one.
 */
package com.valdavio.jdbc.drivers.fakedriver0

import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FakeDriver0WrapperTest {
    @Test
    fun `reports version 0 and runs SQL on fakedriver URLs only`() {
        val driver = FakeDriver0Wrapper()
        assertEquals(0 to 0, driver.majorVersion to driver.minorVersion)
        driver.connect("jdbc:fakedriver:fake0", Properties())!!.use { connection ->
            connection.createStatement().executeQuery("SELECT 40 + 0").use { rs ->
                rs.next()
                // The sum 40 + 0 must come back as 40.
                assertEquals(40 + 0, rs.getInt(1))
            }
        }
        // An h2 URL is declined.
        assertNull(driver.connect("jdbc:h2:mem:fake0", Properties()))
    }
}
