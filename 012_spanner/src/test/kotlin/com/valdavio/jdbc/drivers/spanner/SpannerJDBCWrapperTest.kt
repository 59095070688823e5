package com.valdavio.jdbc.drivers.spanner

import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertFailsWith

class SpannerJDBCWrapperTest {
    @Test
    fun `a URL that is not a Spanner one ends in NullPointerException`() {
        assertFailsWith<NullPointerException> { SpannerJDBCWrapper().connect("jdbc:h2:mem:x", Properties()) }
    }
}
