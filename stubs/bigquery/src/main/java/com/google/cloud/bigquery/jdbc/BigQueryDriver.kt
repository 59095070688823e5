/*
 * Stand-in for Google's BigQuery JDBC driver (com.google.cloud.bigquery.jdbc), which is not on
 * Maven Central. It takes `jdbc:bigquery://http://127.0.0.1:PORT;ProjectId=p;DefaultDataset=d;
 * QueryDialect=SQL;Labels=k=v` URLs and runs statements as query jobs through a `Bigquery` client
 * with no credentials.
 */
package com.google.cloud.bigquery.jdbc

import com.google.api.services.bigquery.Bigquery
import com.google.api.services.bigquery.model.DatasetReference
import com.google.cloud.bigquery.DatasetId
import com.valdavio.jdbc.stubs.bigquery.JobStatement
import com.valdavio.jdbc.stubs.bigquery.SchemaMetaData
import com.valdavio.jdbc.stubs.bigquery.bigqueryClient
import com.valdavio.jdbc.stubs.bigquery.notSupported
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.sql.ResultSetMetaData
import java.sql.Statement
import java.util.Properties
import java.util.logging.Logger

class BigQueryDriver : Driver {
    override fun connect(url: String, info: Properties): Connection? {
        if (!acceptsURL(url)) return null
        val parts = url.removePrefix(PREFIX).split(';')
        val settings = info.stringPropertyNames().associateWith { info.getProperty(it) } +
            parts.drop(1).filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        return StubConnection(parts[0].trimEnd('/') + "/", settings)
    }

    override fun acceptsURL(url: String): Boolean = url.startsWith(PREFIX)

    override fun getPropertyInfo(url: String, info: Properties): Array<DriverPropertyInfo> = emptyArray()

    override fun getMajorVersion(): Int = 1

    override fun getMinorVersion(): Int = 0

    override fun jdbcCompliant(): Boolean = false

    override fun getParentLogger(): Logger = Logger.getLogger("com.google.cloud.bigquery.jdbc")

    companion object {
        private const val PREFIX = "jdbc:bigquery://"
    }
}

/** A connection to one project, with its default dataset. */
interface BigQueryConnection : Connection {
    /** The DefaultDataset setting, `dataset` or `project.dataset`. */
    val defaultDataset: DatasetId?
}

/** The connection [BigQueryDriver] opens, with its client, query dialect and job labels. */
internal class StubConnection(rootUrl: String, settings: Map<String, String>) : BigQueryConnection, Connection by notSupported() {
    internal val bigquery: Bigquery = bigqueryClient(rootUrl)
    private val projectId: String = settings["ProjectId"] ?: throw java.sql.SQLException("ProjectId is required")
    internal val queryDialect: String = settings["QueryDialect"] ?: "SQL"
    internal val labels: Map<String, String> = settings["Labels"].orEmpty().split(',').filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') }

    override val defaultDataset: DatasetId? = settings["DefaultDataset"]?.let {
        if ('.' in it) DatasetId.of(it.substringBeforeLast('.'), it.substringAfterLast('.')) else DatasetId.of(it)
    }
    private var closed = false

    override fun createStatement(): Statement = BigQueryStatement(this)

    override fun createStatement(resultSetType: Int, resultSetConcurrency: Int): Statement = createStatement()

    override fun getCatalog(): String = projectId

    override fun getSchema(): String? = defaultDataset?.dataset

    override fun getAutoCommit(): Boolean = true

    override fun close() {
        closed = true
    }

    override fun isClosed(): Boolean = closed

    internal fun datasetReference() = defaultDataset?.let {
        DatasetReference().setProjectId(it.project ?: projectId).setDatasetId(it.dataset)
    }
}

/** A statement whose query jobs carry the connection's labels and its own extra labels. */
class BigQueryStatement internal constructor(connection: StubConnection) : JobStatement(
    connection, connection.bigquery, connection.catalog, connection.queryDialect.equals("BIG_QUERY", ignoreCase = true),
    connection.datasetReference(), connection.labels,
) {
    private var extra: Map<String, String> = emptyMap()

    val extraLabels: Map<String, String> get() = extra

    fun setExtraLabels(labels: Map<String, String>) {
        extra = labels
    }

    override fun jobLabels(): Map<String, String> = super.jobLabels() + extra
}

/** Reads what the connection was set up with. */
object BigQueryConnectionHelper {
    @JvmStatic
    fun getQueryDialect(connection: BigQueryConnection): String = (connection as StubConnection).queryDialect

    @JvmStatic
    fun getBigQueryClient(connection: BigQueryConnection): Bigquery = (connection as StubConnection).bigquery

    @JvmStatic
    fun getLabels(connection: BigQueryConnection): Map<String, String> = (connection as StubConnection).labels
}

object BigQueryResultSetMetadataHelper {
    /** The column's mode in the result schema: NULLABLE, REQUIRED or REPEATED. */
    @JvmStatic
    fun getColumnMode(metaData: ResultSetMetaData, column: Int): String =
        (metaData as SchemaMetaData).fields[column - 1].mode ?: "NULLABLE"
}
