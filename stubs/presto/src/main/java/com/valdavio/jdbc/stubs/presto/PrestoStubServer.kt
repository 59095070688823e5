/*
 * Stand-in for a Presto coordinator, which can't be had here. It serves the `/v1/statement` HTTP
 * protocol that presto-jdbc 350 uses: each statement is POSTed and answered at once, finished,
 * with its columns and rows or its update count, or with its error. Each catalog is an in-memory H2
 * database whose schemas are the Presto schemas, taken from the request headers; names are lower
 * case as in Presto. It binds 127.0.0.1 only.
 */
package com.valdavio.jdbc.stubs.presto

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.Types
import java.util.UUID

class PrestoStubServer(port: Int = 0) : AutoCloseable {
    private val mapper = ObjectMapper()
    private val id = UUID.randomUUID()
    private val catalogs = mutableMapOf<String, Connection>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    /** The X-Presto-User of each statement, in order. */
    val users = mutableListOf<String?>()

    init {
        server.createContext("/v1/statement") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() {
        server.stop(0)
        catalogs.values.forEach { it.close() }
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        users += headers.getFirst("X-Presto-User")
        val queryId = UUID.randomUUID().toString().replace("-", "")
        val results = mutableMapOf<String, Any?>(
            "id" to queryId, "infoUri" to "http://127.0.0.1:$port/ui/query.html?$queryId", "warnings" to emptyList<Any>(),
        )
        val state = try {
            run(headers.getFirst("X-Presto-Catalog"), headers.getFirst("X-Presto-Schema"), String(exchange.requestBody.readBytes()), results)
            "FINISHED"
        } catch (e: SQLException) {
            // Every SQL failure is named GENERIC_USER_ERROR here, whatever its cause; Presto names
            // each error by its kind.
            results["error"] = mapOf(
                "message" to e.message, "sqlState" to e.sqlState, "errorCode" to e.errorCode, "errorName" to "GENERIC_USER_ERROR",
                "errorType" to "USER_ERROR",
            )
            "FAILED"
        }
        results["stats"] = mapOf("state" to state, "queued" to false, "scheduled" to true) +
            STATS.associateWith { 0 }
        val bytes = mapper.writeValueAsBytes(results)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Runs the SQL in the catalog's database with the schema set, and puts its outcome in results. */
    private fun run(catalog: String?, schema: String?, sql: String, results: MutableMap<String, Any?>) {
        val h2 = catalogs.getOrPut(catalog ?: "system") {
            DriverManager.getConnection("jdbc:h2:mem:presto-$id-$catalog;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE")
        }
        h2.createStatement().use { statement ->
            if (schema != null) {
                statement.execute("CREATE SCHEMA IF NOT EXISTS \"$schema\"")
                statement.execute("SET SCHEMA \"$schema\"")
            }
            if (!statement.execute(sql.trim().removeSuffix(";"))) {
                results["updateType"] = sql.trim().split(Regex("\\s+")).take(2).joinToString(" ").uppercase()
                    .let { if (it.startsWith("INSERT")) "INSERT" else it }
                results["updateCount"] = statement.updateCount.toLong()
                // Presto answers every statement with columns: the row count of DML, else a result flag.
                val dml = results["updateType"] in setOf("INSERT", "UPDATE", "DELETE")
                val type = if (dml) "bigint" else "boolean"
                results["columns"] = listOf(
                    mapOf("name" to if (dml) "rows" else "result", "type" to type, "typeSignature" to mapOf("rawType" to type, "arguments" to emptyList<Any>()))
                )
                results["data"] = listOf(listOf(if (dml) statement.updateCount.toLong() else true))
                return
            }
            statement.resultSet.use { rs ->
                val meta = rs.metaData
                results["columns"] = (1..meta.columnCount).map { i ->
                    val type = when (meta.getColumnType(i)) {
                        // SMALLINT and TINYINT come out as integer, and decimals, dates and
                        // timestamps as varchar, where Presto has types of its own for each.
                        Types.INTEGER, Types.SMALLINT, Types.TINYINT -> "integer"
                        Types.BIGINT -> "bigint"
                        Types.DOUBLE, Types.FLOAT, Types.REAL -> "double"
                        Types.BOOLEAN -> "boolean"
                        else -> "varchar"
                    }
                    // varchar carries its length, which is unbounded here.
                    val arguments = if (type == "varchar") listOf(mapOf("kind" to "LONG", "value" to Int.MAX_VALUE)) else emptyList()
                    mapOf("name" to meta.getColumnLabel(i), "type" to type, "typeSignature" to mapOf("rawType" to type, "arguments" to arguments))
                }
                val data = mutableListOf<List<Any?>>()
                while (rs.next()) data += (1..meta.columnCount).map { i -> rs.getObject(i)?.let { if (it is Number || it is Boolean) it else it.toString() } }
                results["data"] = data
            }
        }
    }

    companion object {
        private val STATS = listOf(
            "nodes", "totalSplits", "queuedSplits", "runningSplits", "completedSplits", "cpuTimeMillis", "wallTimeMillis",
            "queuedTimeMillis", "elapsedTimeMillis", "processedRows", "processedBytes", "physicalInputBytes", "peakMemoryBytes", "spilledBytes",
        )

        @JvmStatic
        fun main(args: Array<String>) {
            val server = PrestoStubServer(args.firstOrNull()?.toInt() ?: 8080)
            println("Presto stand-in listening at http://127.0.0.1:${server.port}/")
        }
    }
}
