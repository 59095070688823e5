/*
 * The JDBC side shared by the two BigQuery driver stand-ins (net.starschema.clouddb.jdbc and
 * com.google.cloud.bigquery.jdbc): a statement that runs its SQL as a query job through the
 * `Bigquery` client, and a forward-only result set over the job's results. Members no caller uses
 * throw SQLFeatureNotSupportedException.
 */
package com.valdavio.jdbc.stubs.bigquery

import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.bigquery.Bigquery
import com.google.api.services.bigquery.model.DatasetReference
import com.google.api.services.bigquery.model.Job
import com.google.api.services.bigquery.model.JobConfiguration
import com.google.api.services.bigquery.model.JobConfigurationQuery
import com.google.api.services.bigquery.model.TableFieldSchema
import com.google.api.services.bigquery.model.TableRow
import java.lang.reflect.Proxy
import java.math.BigDecimal
import java.sql.Connection
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.sql.SQLFeatureNotSupportedException
import java.sql.Statement
import java.sql.Timestamp
import java.sql.Types

/** An implementation of T whose every method throws SQLFeatureNotSupportedException. */
inline fun <reified T> notSupported(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw SQLFeatureNotSupportedException("${T::class.java.simpleName}.${method.name} is not supported by this stand-in")
} as T

/** A `Bigquery` client with no credentials for the given root URL. */
fun bigqueryClient(rootUrl: String): Bigquery =
    Bigquery.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
        .setRootUrl(rootUrl).setApplicationName("jdbc-stand-in").build()

/** Runs each SQL statement as a query job and exposes its result set or affected row count. */
open class JobStatement(
    private val connection: Connection,
    private val bigquery: Bigquery,
    private val projectId: String,
    private val useLegacySql: Boolean,
    private val defaultDataset: DatasetReference?,
    private val labels: Map<String, String>,
) : Statement by notSupported() {
    private var resultSet: ResultSet? = null
    private var updateCount = -1
    private var closed = false

    override fun execute(sql: String?): Boolean {
        val query = JobConfigurationQuery().setQuery(sql).setUseLegacySql(useLegacySql).setDefaultDataset(defaultDataset)
        val job = bigquery.jobs().insert(projectId, Job().setConfiguration(JobConfiguration().setQuery(query).setLabels(jobLabels())))
            .execute()
        job.status.errorResult?.let { throw SQLException(it.message) }
        val results = bigquery.jobs().getQueryResults(projectId, job.jobReference.jobId).setMaxResults(0L).execute()
        resultSet = results.schema?.let { JobResultSet(bigquery, projectId, job, this) }
        updateCount = if (resultSet == null) (results.numDmlAffectedRows ?: 0L).toInt() else -1
        return resultSet != null
    }

    /** The labels each query job carries. */
    protected open fun jobLabels(): Map<String, String> = labels

    override fun executeQuery(sql: String?): ResultSet {
        if (!execute(sql)) throw SQLException("The statement gave no result set")
        return resultSet!!
    }

    // A query that yields a result set still runs and gives -1 here, where the JDBC contract has
    // executeUpdate throw SQLException.
    override fun executeUpdate(sql: String?): Int {
        execute(sql)
        return updateCount
    }

    override fun getResultSet(): ResultSet? = resultSet

    override fun getUpdateCount(): Int = updateCount

    // Drops the current result set without closing it and always reports no further result; the
    // JDBC contract has getMoreResults close the current ResultSet.
    override fun getMoreResults(): Boolean {
        resultSet = null
        updateCount = -1
        return false
    }

    override fun getConnection(): Connection = connection

    // Only raises the flag: the current result set stays open and later calls still run, where
    // JDBC closes both and has a closed statement throw SQLException.
    override fun close() {
        closed = true
    }

    override fun isClosed(): Boolean = closed
}

/** Walks a finished query job's rows forward, reading its results a page at a time. */
open class JobResultSet(
    private val bigquery: Bigquery,
    private val projectId: String?,
    private val job: Job,
    private val statement: Statement?,
) : ResultSet by notSupported() {
    private var page = results(null)
    private val metaData = SchemaMetaData(page.schema?.fields.orEmpty())
    private var rows: Iterator<TableRow> = page.rows.orEmpty().iterator()
    private var row: TableRow? = null
    private var lastWasNull = false
    private var closed = false

    private fun results(pageToken: String?) =
        bigquery.jobs().getQueryResults(projectId ?: job.jobReference.projectId, job.jobReference.jobId).setLocation(job.jobReference.location)
            .setPageToken(pageToken).execute()

    override fun next(): Boolean {
        while (!rows.hasNext() && page.pageToken != null) {
            page = results(page.pageToken)
            rows = page.rows.orEmpty().iterator()
        }
        row = if (rows.hasNext()) rows.next() else null
        return row != null
    }

    override fun getMetaData(): ResultSetMetaData = metaData

    /**
     * A label that matches no column gives 0 here, where the JDBC contract has findColumn throw
     * SQLException.
     */
    override fun findColumn(columnLabel: String?): Int =
        metaData.fields.indexOfFirst { it.name.equals(columnLabel, ignoreCase = true) } + 1

    override fun getObject(columnIndex: Int): Any? {
        val current = row ?: throw SQLException("No current row")
        return convert(current.f[columnIndex - 1].v, metaData.fields[columnIndex - 1]).also { lastWasNull = it == null }
    }

    override fun getObject(columnLabel: String?): Any? = getObject(findColumn(columnLabel))

    override fun getString(columnIndex: Int): String? = getObject(columnIndex)?.toString()

    override fun getString(columnLabel: String?): String? = getString(findColumn(columnLabel))

    override fun getLong(columnIndex: Int): Long = (getObject(columnIndex) as Number?)?.toLong() ?: 0L

    override fun getLong(columnLabel: String?): Long = getLong(findColumn(columnLabel))

    override fun getInt(columnIndex: Int): Int = getLong(columnIndex).toInt()

    override fun getInt(columnLabel: String?): Int = getInt(findColumn(columnLabel))

    override fun getDouble(columnIndex: Int): Double = (getObject(columnIndex) as Number?)?.toDouble() ?: 0.0

    override fun getBoolean(columnIndex: Int): Boolean = getObject(columnIndex) as Boolean? ?: false

    override fun wasNull(): Boolean = lastWasNull

    override fun getStatement(): Statement? = statement

    /**
     * Only raises the flag; next and the getters keep working, where JDBC has a closed result set
     * throw SQLException.
     */
    override fun close() {
        closed = true
    }

    override fun isClosed(): Boolean = closed

    private fun convert(value: Any?, field: TableFieldSchema): Any? = when {
        value == null -> null
        value is List<*> -> value.map { convert((it as Map<*, *>)["v"], field.clone().setMode(null)) }
        else -> when (field.type) {
            "INTEGER" -> value.toString().toLong()
            "FLOAT" -> value.toString().toDouble()
            "NUMERIC" -> BigDecimal(value.toString())
            "BOOLEAN" -> value.toString().toBoolean()
            "TIMESTAMP" -> Timestamp((BigDecimal(value.toString()) * BigDecimal(1000)).toLong())
            else -> value.toString()
        }
    }
}

/** Result set metadata over a query's result schema. */
class SchemaMetaData(val fields: List<TableFieldSchema>) : ResultSetMetaData by notSupported() {
    override fun getColumnCount(): Int = fields.size

    override fun getColumnName(column: Int): String = fields[column - 1].name

    override fun getColumnLabel(column: Int): String = fields[column - 1].name

    override fun getColumnTypeName(column: Int): String = fields[column - 1].type

    override fun getColumnType(column: Int): Int = if (fields[column - 1].mode == "REPEATED") Types.ARRAY else when (fields[column - 1].type) {
        "INTEGER" -> Types.BIGINT
        "FLOAT" -> Types.DOUBLE
        "NUMERIC" -> Types.NUMERIC
        "BOOLEAN" -> Types.BOOLEAN
        "TIMESTAMP" -> Types.TIMESTAMP
        else -> Types.VARCHAR
    }
}
