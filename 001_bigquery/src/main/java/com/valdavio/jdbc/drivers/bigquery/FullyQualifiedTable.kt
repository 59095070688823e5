/*
 * Turns a possibly quoted table name into project, dataset and table parts, takes any part the
 * name leaves out from a BigQueryTools' defaults, and converts the result into a TableReference.
 * Instances compare equal when all three parts match.
 */
package com.valdavio.jdbc.drivers.bigquery

import com.google.api.services.bigquery.model.TableReference
import java.sql.SQLException
import java.util.Objects
import java.util.regex.Pattern

/**
 * A POJO to represent the full location of a BQ table.
 */
class FullyQualifiedTable(
    val project: String?,
    val dataset: String?,
    val tableName: String,
) {
    class Builder(bq: BigQueryTools) {
        private var project: String? = bq.defaultProjectId
        private var dataset: String? = bq.defaultDataSet
        private val useLegacySQL: Boolean = bq.useLegacySQL()

        fun setProject(project: String?) = apply {
            // A null argument returns early, so the default taken from BigQueryTools is kept.
            this.project = project ?: return@apply
        }

        fun setDataset(dataset: String?) = apply {
            this.dataset = dataset ?: return@apply
        }

        @Throws(SQLException::class)
        fun build(tableName: String?): FullyQualifiedTable {
            // A null name fails with IllegalArgumentException rather than SQLException.
            val unsafeName = requireNotNull(tableName) { "You must provide a table name." }

            var name = unquote(unsafeName)
            val table = name.substring(name.lastIndexOf(".") + 1)
            // A name with no dot is the table alone, paired with the builder's project and
            // dataset.
            if (name.lastIndexOf(".") == -1) return FullyQualifiedTable(project, dataset, table)
            name = name.substring(0, name.lastIndexOf("."))

            // Legacy SQL separates the project from the dataset with a colon. Standard "p.d.t"
            // yields p, d, t, and so does legacy "p:d.t"; legacy "p.d.t" gives dataset "p.d" and
            // the default project.
            val nextSeparator = if (useLegacySQL) ":" else "."

            val dataset = name.substring(name.lastIndexOf(nextSeparator) + 1)
            if (name.lastIndexOf(nextSeparator) == -1) return FullyQualifiedTable(project, dataset, table)
            // Everything before the last separator becomes the project, so standard "a.b.c.t"
            // gives project "a.b".
            val project = name.substring(0, name.lastIndexOf(nextSeparator))
            return FullyQualifiedTable(project, dataset, table)
        }
    }

    fun toTableRef(): TableReference {
        return TableReference()
            .setProjectId(project)
            .setDatasetId(dataset)
            .setTableId(tableName)
    }

    override fun toString(): String {
        return """FullyQualifiedTable{project='$project', dataset='$dataset', tableName='$tableName'}"""
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as FullyQualifiedTable
        return project == that.project && dataset == that.dataset && tableName == that.tableName
    }

    override fun hashCode(): Int {
        return Objects.hash(project, dataset, tableName)
    }

    companion object {
        fun builder(bq: BigQueryTools) = Builder(bq)

        private val BACK_TICK_QUOTE_PATTERN = Pattern.compile("^`([^\"]*)`$")
        private val SQUARE_BRACKET_QUOTE_PATTERN = Pattern.compile("^\\[([^\"]*)\\]$")

        /**
         * A name is unwrapped only when the whole of it sits in backticks or square brackets and
         * holds no double quote. Backticks are tried first, and any other name is returned
         * unchanged.
         */
        fun unquote(name: String): String {
            var matcher = BACK_TICK_QUOTE_PATTERN.matcher(name)
            if (matcher.find()) return matcher.group(1)!!
            matcher = SQUARE_BRACKET_QUOTE_PATTERN.matcher(name)
            return if (matcher.find()) matcher.group(1)!! else name
        }
    }
}
