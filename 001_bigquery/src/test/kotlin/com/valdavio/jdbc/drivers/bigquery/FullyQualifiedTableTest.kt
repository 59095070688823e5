/*
 * Checks how FullyQualifiedTable.builder splits a table name into project, dataset and table,
 * filling what is missing from the tools' default project dp and dataset dd. Standard SQL names
 * use dots and may be backquoted, while legacy names put a colon after the project and may be
 * bracketed.
 */
package com.valdavio.jdbc.drivers.bigquery

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class FullyQualifiedTableTest {
    /**
     * The tools have no client; the builder reads only their defaults and dialect.
     */
    private fun build(name: String?, legacy: Boolean = false) =
        FullyQualifiedTable.builder(BigQueryTools(null, "dp", "dd", legacy, 10)).build(name)

    @Test
    fun `names are read as users write them in standard SQL`() {
        assertEquals(FullyQualifiedTable("p", "d", "t"), build("p.d.t"))
        assertEquals(FullyQualifiedTable("dp", "d", "t"), build("d.t"))
        assertEquals(FullyQualifiedTable("dp", "dd", "t"), build("t"))
        // With more than three dot-separated parts, the last two are dataset and table and the
        // rest, colon and dot included, stays the project.
        assertEquals(FullyQualifiedTable("my:proj.1", "d", "t"), build("my:proj.1.d.t"))
        assertEquals(FullyQualifiedTable("p", "d", "t"), build("`p.d.t`"))
    }

    @Test
    fun `legacy SQL separates the project with a colon`() {
        assertEquals(FullyQualifiedTable("p", "d", "t"), build("p:d.t", legacy = true))
        assertEquals(FullyQualifiedTable("p", "d", "t"), build("[p:d.t]", legacy = true))
        assertEquals(FullyQualifiedTable("dp", "d", "t"), build("d.t", legacy = true))
    }

    @Test
    fun `the builder's project and dataset fill what the name leaves out, and a null name is refused`() {
        val builder = FullyQualifiedTable.builder(BigQueryTools(null, "dp", "dd", false, 10))
        // The later setProject(null) does not clear the project p set before it.
        assertEquals(FullyQualifiedTable("p", "d", "t"), builder.setProject("p").setDataset("d").setProject(null).build("t"))
        // A null name is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { build(null) }
    }
}
