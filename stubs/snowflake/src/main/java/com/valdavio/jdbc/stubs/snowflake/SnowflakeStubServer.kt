/*
 * Stand-in for the Snowflake service, which can't be had here. It speaks the HTTP JSON protocol
 * that snowflake-jdbc uses with `ssl=off`: login, query requests with their bind values, and PUT
 * into a stage that is a local folder. Statements run in one in-memory H2 database, where a
 * Snowflake schema is an H2 schema and the database part of a name is dropped. It understands the
 * statements SnowflakeTools sends: stages, file formats, CREATE TABLE … USING TEMPLATE over
 * INFER_SCHEMA of a staged CSV, COPY INTO by position, DATA_RETENTION_TIME_IN_DAYS and
 * INFORMATION_SCHEMA.TABLES with BYTES and RETENTION_TIME. It binds 127.0.0.1 only.
 */
package com.valdavio.jdbc.stubs.snowflake

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import java.util.UUID
import java.util.zip.GZIPInputStream
import org.h2.tools.Csv

/**
 * Any login gets a token with no credential check, where Snowflake rejects bad credentials;
 * sessions are never removed, so a token never expires here, whatever validityInSeconds says.
 */
class SnowflakeStubServer(port: Int = 0) : AutoCloseable {
    private val mapper = ObjectMapper()
    private val h2: Connection = DriverManager.getConnection("jdbc:h2:mem:snowflake-${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
    private val sessions = mutableMapOf<String, String>()
    private val stages = mutableMapOf<String, File>()
    private val retention = mutableMapOf<String, Long>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    /** The names of the stages that exist now. */
    val stageNames: Set<String> get() = stages.keys

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() {
        server.stop(0)
        stages.values.forEach { it.deleteRecursively() }
        h2.close()
    }

    private fun handle(exchange: HttpExchange) {
        val input = exchange.requestBody.let {
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
        }.readBytes()
        val body = if (input.isEmpty()) mapper.createObjectNode() else mapper.readTree(input)
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val token = exchange.requestHeaders.getFirst("Authorization")?.substringAfter("Token=\"")?.substringBefore('"')
        val response = try {
            mapOf(
                "success" to true, "code" to null, "message" to null,
                "data" to when (exchange.requestURI.path) {
                    "/session/v1/login-request" -> login(query["schemaName"] ?: "PUBLIC", query["databaseName"])
                    "/queries/v1/query-request" -> query(sessions[token] ?: throw SQLException("Session no longer exists", "08003"), body)
                    else -> emptyMap<String, Any?>()
                }
            )
        } catch (e: SQLException) {
            // Every SQL failure is reported with the one code 002003, where Snowflake gives each
            // kind of error its own code.
            mapOf(
                "success" to false, "code" to "002003", "message" to e.message,
                "data" to mapOf("sqlState" to (e.sqlState ?: "42000"), "queryId" to UUID.randomUUID().toString())
            )
        }
        val bytes = mapper.writeValueAsBytes(response)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun login(schema: String, database: String?): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        sessions[token] = schema.uppercase()
        h2.createStatement().use { it.execute("CREATE SCHEMA IF NOT EXISTS ${quote(schema.uppercase())}") }
        return mapOf(
            "token" to token, "masterToken" to token, "validityInSeconds" to 3600, "masterValidityInSeconds" to 14400,
            "serverVersion" to "8.0.0", "sessionId" to 1, "healthCheckInterval" to 45,
            "parameters" to listOf(mapOf("name" to "AUTOCOMMIT", "value" to true)),
            "sessionInfo" to mapOf("databaseName" to database, "schemaName" to schema.uppercase()),
        )
    }

    private fun query(schema: String, body: JsonNode): Map<String, Any?> {
        val sql = body.path("sqlText").asText().trim().removeSuffix(";").trim()
        // Bind values are all read as text and later set as strings, whatever type the binding
        // names, where Snowflake converts each bind by its declared type.
        val binds = body.path("bindings").fields().asSequence().sortedBy { it.key.toInt() }.map { it.value.path("value").asText() }.toList()
        val stageRef = Regex("""@([^\s/']+)/?([^\s']*)""").find(sql)
        val stage = stageRef?.let { stages[name(it.groupValues[1])] }
        CREATE_STAGE.find(sql)?.let {
            // A stage is replaced even without OR REPLACE, where Snowflake fails on a stage that
            // already exists.
            stages[name(it.groupValues[1])] = Files.createTempDirectory("stage").toFile()
            return ddl()
        }
        DROP_STAGE.find(sql)?.let {
            // Dropping a stage that does not exist succeeds even without IF EXISTS, where
            // Snowflake fails.
            stages.remove(name(it.groupValues[1]))?.deleteRecursively()
            return ddl()
        }
        // File formats are accepted but not kept, so their options take no effect, unlike
        // Snowflake.
        if (FILE_FORMAT.containsMatchIn(sql)) return ddl()
        if (sql.startsWith("put ", ignoreCase = true)) {
            val folder = stage ?: throw SQLException("Stage does not exist: ${stageRef?.value}", "02000")
            // The upload is pointed at a local folder with no credentials, where Snowflake gives
            // cloud storage, and src_locations is fixed rather than taken from the statement.
            return mapOf(
                "command" to "UPLOAD", "src_locations" to listOf("/tmp/placeholder"), "autoCompress" to true,
                "sourceCompression" to "auto_detect", "parallel" to 1, "overwrite" to true, "queryId" to UUID.randomUUID().toString(),
                "stageInfo" to mapOf("locationType" to "LOCAL_FS", "location" to folder.resolve(stageRef.groupValues[2]).path + "/", "path" to "", "creds" to emptyMap<String, Any>()),
            )
        }
        USING_TEMPLATE.find(sql)?.let { match ->
            val (header, rows) = staged(stage, stageRef)
            val rename = Regex("""REGEXP_REPLACE\(\s*COLUMN_NAME\s*,\s*'([^']*)'\s*,\s*'([^']*)'\s*\)""", RegexOption.IGNORE_CASE).find(sql)
            val columns = header.mapIndexed { i, column ->
                val name = rename?.let { Regex(it.groupValues[1]).replace(column.uppercase(), it.groupValues[2]) } ?: column.uppercase()
                val values = rows.mapNotNull { it[i] }
                // Inference knows only whole numbers, other numbers and text, where Snowflake's
                // INFER_SCHEMA also detects types such as dates, timestamps and booleans.
                val type = when {
                    values.isNotEmpty() && values.all { it.matches(Regex("-?\\d+")) } -> "NUMBER(38, 0)"
                    values.isNotEmpty() && values.all { it.toDoubleOrNull() != null } -> "DOUBLE PRECISION"
                    else -> "VARCHAR"
                }
                "${quote(name)} $type"
            }
            val target = table(match.groupValues[1], schema)
            h2.createStatement().use {
                it.execute("DROP TABLE IF EXISTS $target")
                it.execute("CREATE TABLE $target (${columns.joinToString()})")
            }
            return ddl()
        }
        COPY_INTO.find(sql)?.let { match ->
            val target = table(match.groupValues[1], schema)
            val (header, rows) = staged(stage, stageRef)
            val tableColumns = h2.createStatement().use { st -> st.executeQuery("SELECT * FROM $target WHERE 1 = 0").use { rs ->
                (1..rs.metaData.columnCount).map { rs.metaData.getColumnName(it) }
            } }
            val matched = header.indices.zip(tableColumns)
            val insert = "INSERT INTO $target (${matched.joinToString { quote(it.second) }}) VALUES (${matched.joinToString { "?" }})"
            h2.prepareStatement(insert).use { st ->
                rows.forEach { row ->
                    matched.forEachIndexed { j, (i, _) -> st.setString(j + 1, row[i]) }
                    st.executeUpdate()
                }
            }
            // COPY INTO answers with only a rows_loaded column, where Snowflake gives a row per
            // file with its status, parsed rows, errors and more.
            return result(listOf(column("rows_loaded", Types.BIGINT, 0)), listOf(listOf(rows.size.toString())), 0x3600)
        }
        RETENTION.find(sql)?.let { match ->
            val target = table(match.groupValues[1], schema)
            h2.createStatement().use { it.executeQuery("SELECT 1 FROM $target WHERE 1 = 0").close() }
            retention[target] = match.groupValues[2].toLong()
            return ddl()
        }
        return run(h2Sql(sql, schema), binds)
    }

    /** Runs SQL in H2, after refreshing the INFORMATION_SCHEMA.TABLES stand-in when it is read. */
    private fun run(sql: String, binds: List<String>): Map<String, Any?> {
        if ("SF_TABLES" in sql) refreshTables()
        h2.prepareStatement(sql).use { statement ->
            binds.forEachIndexed { i, value -> statement.setString(i + 1, value) }
            if (!statement.execute()) {
                val type = when (sql.substringBefore(' ').uppercase()) {
                    "INSERT" -> 0x3100
                    "UPDATE" -> 0x3200
                    "DELETE" -> 0x3300
                    else -> return ddl()
                }
                return result(listOf(column("number of rows", Types.BIGINT, 0)), listOf(listOf(statement.updateCount.toString())), type)
            }
            statement.resultSet.use { rs ->
                val meta = rs.metaData
                val columns = (1..meta.columnCount).map { column(meta.getColumnLabel(it), meta.getColumnType(it), meta.getScale(it)) }
                val rows = mutableListOf<List<String?>>()
                while (rs.next()) rows += (1..meta.columnCount).map { rs.getString(it) }
                return result(columns, rows, 0x1000)
            }
        }
    }

    /** Fills PUBLIC.SF_TABLES with each table's schema, name, size in bytes and retention days. */
    private fun refreshTables() {
        h2.createStatement().use { st ->
            st.execute("DROP TABLE IF EXISTS PUBLIC.SF_TABLES")
            st.execute("CREATE TABLE PUBLIC.SF_TABLES (TABLE_SCHEMA VARCHAR, TABLE_NAME VARCHAR, BYTES BIGINT, RETENTION_TIME BIGINT)")
            val tables = st.executeQuery(
                "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_NAME <> 'SF_TABLES'"
            ).use { rs -> generateSequence { if (rs.next()) rs.getString(1) to rs.getString(2) else null }.toList() }
            h2.prepareStatement("INSERT INTO PUBLIC.SF_TABLES VALUES (?, ?, ?, ?)").use { insert ->
                for ((schema, name) in tables) {
                    val target = "${quote(schema)}.${quote(name)}"
                    var bytes = 0L
                    // BYTES counts the text bytes of each value, not the stored size that
                    // Snowflake reports.
                    st.executeQuery("SELECT * FROM $target").use { rs ->
                        while (rs.next()) for (i in 1..rs.metaData.columnCount) bytes += rs.getString(i)?.toByteArray()?.size ?: 0
                    }
                    insert.setString(1, schema)
                    insert.setString(2, name)
                    insert.setLong(3, bytes)
                    insert.setLong(4, retention[target] ?: 1L)
                    insert.executeUpdate()
                }
            }
        }
    }

    /** Reads a staged gzip CSV whose first line is the header. */
    private fun staged(stage: File?, stageRef: MatchResult?): Pair<List<String>, List<List<String?>>> {
        val file = stage?.resolve(stageRef!!.groupValues[2]) ?: throw SQLException("Stage does not exist: ${stageRef?.value}", "02000")
        if (!file.isFile) throw SQLException("Remote file '${stageRef.value}' was not found", "02000")
        Csv().apply { caseSensitiveColumnNames = true }.read(GZIPInputStream(file.inputStream()).reader(), null).use { rs ->
            val header = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
            val rows = mutableListOf<List<String?>>()
            while (rs.next()) rows += header.indices.map { rs.getString(it + 1)?.takeUnless { v -> v.isEmpty() || v.equals("null", true) } }
            return header to rows
        }
    }

    /** A Snowflake name as stored: quoted parts kept, unquoted ones upper-cased, the database dropped. */
    private fun name(reference: String): String =
        Regex(""""((?:[^"]|"")*)"|([^."]+)""").findAll(reference).map { it.groupValues[1].ifEmpty { it.groupValues[2].uppercase() } }
            .toList().takeLast(2).joinToString(".")

    private fun table(reference: String, schema: String): String {
        val parts = name(reference).split('.')
        return (if (parts.size == 1) listOf(schema) + parts else parts).joinToString(".") { quote(it) }
    }

    /** Drops the database part of three-part names and points INFORMATION_SCHEMA.TABLES at its stand-in. */
    private fun h2Sql(sql: String, schema: String): String {
        val names = Regex("""("(?:[^"]|"")*"|\w+)\.("(?:[^"]|"")*"|\w+)\.("(?:[^"]|"")*"|\w+)""").replace(sql) { "${it.groupValues[2]}.${it.groupValues[3]}" }
        h2.createStatement().use { it.execute("SET SCHEMA ${quote(schema)}") }
        return Regex("""INFORMATION_SCHEMA\.TABLES\b""", RegexOption.IGNORE_CASE).replace(names, "PUBLIC.SF_TABLES")
    }

    private fun column(name: String, sqlType: Int, scale: Int): Map<String, Any?> {
        val type = when (sqlType) {
            Types.BIGINT, Types.INTEGER, Types.SMALLINT, Types.TINYINT, Types.NUMERIC, Types.DECIMAL -> "fixed"
            Types.DOUBLE, Types.FLOAT, Types.REAL -> "real"
            Types.BOOLEAN -> "boolean"
            else -> "text"
        }
        // Every column claims precision 38, a length of 16,777,216 and no table, where Snowflake
        // reports each column's own precision, length and source.
        return mapOf(
            "name" to name, "type" to type, "scale" to scale, "precision" to 38, "nullable" to true,
            "length" to 16_777_216, "byteLength" to 16_777_216, "database" to "", "schema" to "", "table" to "",
        )
    }

    private fun result(columns: List<Map<String, Any?>>, rows: List<List<String?>>, statementType: Int) = mapOf(
        "rowtype" to columns, "rowset" to rows, "total" to rows.size, "returned" to rows.size,
        "queryId" to UUID.randomUUID().toString(), "statementTypeId" to statementType, "queryResultFormat" to "json",
        "parameters" to emptyList<Any>(), "version" to 1,
    )

    private fun ddl() = result(listOf(column("status", Types.VARCHAR, 0)), listOf(listOf("Statement executed successfully.")), 0x6000)

    companion object {
        private val CREATE_STAGE = Regex("""^CREATE\s+(?:OR\s+REPLACE\s+)?(?:TEMPORARY\s+)?STAGE\s+(\S+)""", RegexOption.IGNORE_CASE)
        private val DROP_STAGE = Regex("""^DROP\s+STAGE\s+(?:IF\s+EXISTS\s+)?(\S+)""", RegexOption.IGNORE_CASE)
        private val FILE_FORMAT = Regex("""^CREATE\s+(?:OR\s+REPLACE\s+)?(?:TEMPORARY\s+)?FILE\s+FORMAT\s""", RegexOption.IGNORE_CASE)
        private val USING_TEMPLATE = Regex("""^CREATE\s+(?:OR\s+REPLACE\s+)?TABLE\s+(\S+)\s+USING\s+TEMPLATE\b[\s\S]*INFER_SCHEMA""", RegexOption.IGNORE_CASE)
        private val COPY_INTO = Regex("""^COPY\s+INTO\s+(\S+)\s+FROM\s+@""", RegexOption.IGNORE_CASE)
        private val RETENTION = Regex("""^ALTER\s+TABLE\s+(\S+)\s+SET\s+DATA_RETENTION_TIME_IN_DAYS\s*=\s*(\d+)$""", RegexOption.IGNORE_CASE)

        fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

        @JvmStatic
        fun main(args: Array<String>) {
            val server = SnowflakeStubServer(args.firstOrNull()?.toInt() ?: 8085)
            println("Snowflake stand-in listening at http://127.0.0.1:${server.port}/")
        }
    }
}
