/*
 * Stand-in for the starschema BigQuery JDBC driver, published only under a name that is not to be
 * used here. It takes `jdbc:BQDriver:<project>?rootUrl=http://127.0.0.1:PORT/&useLegacySql=false`
 * URLs and runs statements as query jobs through a `Bigquery` client with no credentials.
 */
package net.starschema.clouddb.jdbc

import com.google.api.services.bigquery.Bigquery
import com.google.api.services.bigquery.model.Job
import com.valdavio.jdbc.stubs.bigquery.JobResultSet
import com.valdavio.jdbc.stubs.bigquery.JobStatement
import com.valdavio.jdbc.stubs.bigquery.bigqueryClient
import com.valdavio.jdbc.stubs.bigquery.notSupported
import java.net.URLDecoder
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.sql.Statement
import java.util.Properties
import java.util.logging.Logger

class BQDriver : Driver {
    override fun connect(url: String, info: Properties): Connection? {
        if (!acceptsURL(url)) return null
        val rest = url.removePrefix(PREFIX)
        val params = rest.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        return BQConnection(
            bigqueryClient(params["rootUrl"] ?: Bigquery.DEFAULT_ROOT_URL),
            URLDecoder.decode(rest.substringBefore('?'), Charsets.UTF_8),
            (params["useLegacySql"] ?: info.getProperty("useLegacySql"))?.toBoolean() ?: false,
        )
    }

    override fun acceptsURL(url: String): Boolean = url.startsWith(PREFIX)

    override fun getPropertyInfo(url: String, info: Properties): Array<DriverPropertyInfo> = emptyArray()

    override fun getMajorVersion(): Int = 1

    override fun getMinorVersion(): Int = 0

    override fun jdbcCompliant(): Boolean = false

    override fun getParentLogger(): Logger = Logger.getLogger("net.starschema.clouddb.jdbc")

    companion object {
        private const val PREFIX = "jdbc:BQDriver:"
    }
}

/** A connection whose statements run their SQL as query jobs in [projectId]. */
class BQConnection(val bigquery: Bigquery, val projectId: String, val useLegacySql: Boolean) : Connection by notSupported() {
    private var closed = false

    /**
     * A closed connection still creates statements here, whereas JDBC's Connection throws
     * SQLException.
     */
    override fun createStatement(): Statement = JobStatement(this, bigquery, projectId, useLegacySql, null, emptyMap())

    override fun getCatalog(): String = projectId

    override fun getAutoCommit(): Boolean = true

    override fun close() {
        closed = true
    }

    override fun isClosed(): Boolean = closed
}

/** A forward-only result set over the results of a finished query job. */
class BQForwardOnlyResultSet(bigquery: Bigquery, projectId: String?, job: Job, statement: Statement?) :
    JobResultSet(bigquery, projectId, job, statement)
