/*
 * Stand-in for the BigQuery REST v2 service, which can't be had here. It serves the paths that
 * BigQueryTools and the JDBC stand-ins call, reading and writing the client library's own model
 * classes. Datasets are H2 schemas and tables H2 tables in one in-memory database; table resources
 * are kept as sent, queries run in H2 after their table references are rewritten, and every job is
 * DONE at once. It binds 127.0.0.1 only.
 */
package com.valdavio.jdbc.stubs.bigquery

import com.google.api.client.json.GenericJson
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.bigquery.model.Dataset
import com.google.api.services.bigquery.model.DatasetList
import com.google.api.services.bigquery.model.DatasetReference
import com.google.api.services.bigquery.model.ErrorProto
import com.google.api.services.bigquery.model.GetQueryResultsResponse
import com.google.api.services.bigquery.model.Job
import com.google.api.services.bigquery.model.JobConfigurationQuery
import com.google.api.services.bigquery.model.JobConfigurationTableCopy
import com.google.api.services.bigquery.model.JobReference
import com.google.api.services.bigquery.model.JobStatistics
import com.google.api.services.bigquery.model.JobStatistics2
import com.google.api.services.bigquery.model.JobStatus
import com.google.api.services.bigquery.model.ListModelsResponse
import com.google.api.services.bigquery.model.Model
import com.google.api.services.bigquery.model.ModelReference
import com.google.api.services.bigquery.model.ProjectList
import com.google.api.services.bigquery.model.QueryRequest
import com.google.api.services.bigquery.model.QueryResponse
import com.google.api.services.bigquery.model.Table
import com.google.api.services.bigquery.model.TableCell
import com.google.api.services.bigquery.model.TableDataInsertAllRequest
import com.google.api.services.bigquery.model.TableDataInsertAllResponse
import com.google.api.services.bigquery.model.TableFieldSchema
import com.google.api.services.bigquery.model.TableList
import com.google.api.services.bigquery.model.TableReference
import com.google.api.services.bigquery.model.TableRow
import com.google.api.services.bigquery.model.TableSchema
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.time.OffsetDateTime
import java.util.UUID
import java.util.zip.GZIPInputStream
import org.h2.tools.Csv

/** An API error: the HTTP status, the reason BigQuery gives and a message. */
class ApiError(val code: Int, val reason: String, message: String) : Exception(message)

/** What a finished job holds: its resource, and the schema and rows or affected count of a query. */
class JobRecord(val job: Job, val schema: TableSchema?, val rows: List<TableRow>, val affectedRows: Long?)

class BigQueryStubServer(port: Int = 0) : AutoCloseable {
    private val json = GsonFactory.getDefaultInstance()
    private val h2: Connection = DriverManager.getConnection(
        "jdbc:h2:mem:bigquery-${UUID.randomUUID()};DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
    )
    private val datasets = sortedMapOf<String, Dataset>()
    private val tables = sortedMapOf<String, Table>()
    private val models = sortedMapOf<String, Model>()
    private val jobRecords = linkedMapOf<String, JobRecord>()
    private val uploads = mutableMapOf<String, Job>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The jobs run so far, oldest first. */
    val jobs: List<Job> get() = jobRecords.values.map { it.job }

    val port: Int get() = server.address.port

    /** The root URL a `Bigquery` client is given to reach this server. */
    val rootUrl: String get() = "http://127.0.0.1:$port/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() {
        server.stop(0)
        h2.close()
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (e: ApiError) {
            e.code to errorBody(e)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to errorBody(ApiError(500, "backendError", e.toString()))
        }
        val bytes = (body?.let { json.toString(it) } ?: "").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(if (status == 200 && body == null) 204 else status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun errorBody(e: ApiError) = GenericJson().set(
        "error",
        GenericJson().set("code", e.code).set("message", e.message)
            .set("errors", listOf(GenericJson().set("reason", e.reason).set("message", e.message)))
    )

    private fun <T> read(input: InputStream, type: Class<T>): T = json.fromInputStream(input, Charsets.UTF_8, type)

    private fun route(exchange: HttpExchange): GenericJson? {
        val rawPath = exchange.requestURI.rawPath
        val upload = rawPath.startsWith("/upload/")
        val path = rawPath.removePrefix("/upload").removePrefix("/bigquery/v2/").split('/')
            .map { URLDecoder.decode(it, Charsets.UTF_8) }
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val body = exchange.requestBody.let {
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
        }
        // Names stand at the even places of the path and ids at the odd ones.
        val shape = path.mapIndexed { i, part -> if (i % 2 == 1) "*" else part }.joinToString("/")
        val project = path.getOrElse(1) { "" }
        val tableRef = { TableReference().setProjectId(project).setDatasetId(path[3]).setTableId(path[5]) }
        val page = { items: List<Any> -> page(items, query["maxResults"]?.toInt(), query["pageToken"]) }
        // The client library sends PATCH as a POST that names it in X-HTTP-Method-Override.
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        return when ("$method $shape") {
            "GET projects" -> page(datasets.keys.map { it.substringBefore(':') }.distinct()).let { (ids, token) ->
                ProjectList().setProjects(ids.map { ProjectList.Projects().setId(it as String) }).setNextPageToken(token)
            }
            "POST projects/*/queries" -> query(project, read(body, QueryRequest::class.java))
            "POST projects/*/jobs" ->
                if (upload) startUpload(exchange, project, read(body, Job::class.java))
                else insertJob(project, read(body, Job::class.java))
            "PUT projects/*/jobs" -> finishUpload(query.getValue("upload_id"), body.readBytes())
            "GET projects/*/jobs/*" -> job(path[3]).job
            "GET projects/*/queries/*" -> queryResults(path[3], query["maxResults"]?.toInt(), query["pageToken"])
            "POST projects/*/datasets" -> insertDataset(project, read(body, Dataset::class.java))
            "GET projects/*/datasets" -> page(datasets.values.filter { it.datasetReference.projectId == project }).let { (items, token) ->
                DatasetList().setDatasets(items.map { DatasetList.Datasets().setDatasetReference((it as Dataset).datasetReference) })
                    .setNextPageToken(token)
            }
            "GET projects/*/datasets/*" -> dataset(project, path[3])
            "DELETE projects/*/datasets/*" -> deleteDataset(project, path[3], query["deleteContents"] == "true")
            "POST projects/*/datasets/*/tables" -> insertTable(project, path[3], read(body, Table::class.java))
            "GET projects/*/datasets/*/tables" -> dataset(project, path[3]).run { page(tables.values.filter { it.id.startsWith("$project:${path[3]}.") }) }.let { (items, token) ->
                TableList().setTables(items.map { TableList.Tables().setTableReference((it as Table).tableReference) }).setNextPageToken(token)
            }
            "GET projects/*/datasets/*/tables/*" -> table(tableRef())
            "PATCH projects/*/datasets/*/tables/*" ->
                table(tableRef()).also { kept -> read(body, Table::class.java).forEach { (k, v) -> kept[k] = v } }
            "DELETE projects/*/datasets/*/tables/*" -> deleteTable(tableRef())
            "POST projects/*/datasets/*/tables/*/insertAll" -> insertAll(tableRef(), read(body, TableDataInsertAllRequest::class.java))
            "GET projects/*/datasets/*/models" -> dataset(project, path[3]).run { page(models.values.filter { it.modelReference.projectId == project && it.modelReference.datasetId == path[3] }) }
                .let { (items, token) -> ListModelsResponse().setModels(items.map { it as Model }).setNextPageToken(token) }
            "DELETE projects/*/datasets/*/models/*" -> {
                models.remove("$project:${path[3]}.${path[5]}") ?: throw ApiError(404, "notFound", "Not found: Model ${path[5]}")
                null
            }
            else -> throw ApiError(404, "notFound", "Not found: ${exchange.requestMethod} $rawPath")
        }
    }

    /** One page of a list, from the index its token gives, and the token of the next page. */
    private fun page(items: List<Any>, maxResults: Int?, pageToken: String?): Pair<List<Any>, String?> {
        // With maxResults 2 over 5 items and no token this gives items 0 and 1 and the token "2",
        // so tokens here are plain start indices, while BigQuery's are opaque strings.
        val start = pageToken?.toInt() ?: 0
        val end = minOf(items.size, start + (maxResults ?: items.size))
        return items.subList(start, end) to (if (end < items.size) end.toString() else null)
    }

    private fun dataset(project: String, dataset: String): Dataset =
        datasets["$project:$dataset"] ?: throw ApiError(404, "notFound", "Not found: Dataset $project:$dataset")

    private fun insertDataset(project: String, dataset: Dataset): Dataset {
        val reference = dataset.datasetReference.setProjectId(dataset.datasetReference.projectId ?: project)
        val key = "${reference.projectId}:${reference.datasetId}"
        if (key in datasets) throw ApiError(409, "duplicate", "Already Exists: Dataset $key")
        h2.createStatement().use { it.execute("CREATE SCHEMA ${quote(key)}") }
        datasets[key] = dataset.setId(key).setLocation(dataset.location ?: "US")
        return dataset
    }

    private fun key(reference: TableReference) = "${reference.projectId}:${reference.datasetId}.${reference.tableId}"

    private fun h2Name(reference: TableReference) =
        "${quote("${reference.projectId}:${reference.datasetId}")}.${quote(reference.tableId)}"

    /** The table resource as it is kept, without reading its rows. */
    private fun tableResource(reference: TableReference): Table =
        tables[key(reference)] ?: throw ApiError(404, "notFound", "Not found: Table ${key(reference)}")

    /** The table resource with the row count and logical size of its current rows. */
    private fun table(reference: TableReference): Table {
        val table = tableResource(reference)
        var rows = 0L
        var bytes = 0L
        h2.createStatement().use { statement ->
            statement.executeQuery("SELECT * FROM ${h2Name(reference)}").use { rs ->
                while (rs.next()) {
                    rows++
                    for (i in 1..rs.metaData.columnCount) bytes += valueBytes(rs.getObject(i))
                }
            }
        }
        return table.setNumRows(BigInteger.valueOf(rows)).setNumBytes(bytes)
    }

    private fun insertTable(project: String, dataset: String, table: Table): Table {
        val reference = table.tableReference.setProjectId(table.tableReference.projectId ?: project)
            .setDatasetId(table.tableReference.datasetId ?: dataset)
        dataset(reference.projectId, reference.datasetId)
        if (key(reference) in tables) throw ApiError(409, "duplicate", "Already Exists: Table ${key(reference)}")
        val external = table.externalDataConfiguration
        if (external != null) {
            // Drive and Cloud Storage can't be had here: the first source URI is read as a local CSV file.
            val uri = external.sourceUris.first()
            // The file is read once, when the table is made, and its rows are kept as an ordinary
            // H2 table; BigQuery reads an external table's source at each query, so later changes
            // to the file don't show here.
            val file = if (uri.startsWith("file:")) Path.of(URI(uri)) else Path.of(uri)
            table.schema = loadCsv(reference, Files.readAllBytes(file), "WRITE_EMPTY")
        } else {
            createTable(reference, table.schema?.fields.orEmpty())
        }
        tables[key(reference)] = table.setId(key(reference)).setType(table.type ?: if (external != null) "EXTERNAL" else "TABLE")
        return table
    }

    private fun createTable(reference: TableReference, fields: List<TableFieldSchema>) {
        val columns = fields.joinToString(", ") { "${quote(it.name)} ${h2Type(it)}" }
        h2.createStatement().use { it.execute("CREATE TABLE ${h2Name(reference)} ($columns)") }
    }

    private fun deleteTable(reference: TableReference): GenericJson? {
        tableResource(reference)
        h2.createStatement().use { it.execute("DROP TABLE ${h2Name(reference)}") }
        tables.remove(key(reference))
        return null
    }

    private fun deleteDataset(project: String, dataset: String, deleteContents: Boolean): GenericJson? {
        dataset(project, dataset)
        val prefix = "$project:$dataset."
        val contents = tables.keys.filter { it.startsWith(prefix) } + models.keys.filter { it.startsWith(prefix) }
        if (contents.isNotEmpty() && !deleteContents) throw ApiError(400, "resourceInUse", "Dataset $project:$dataset is still in use")
        h2.createStatement().use { it.execute("DROP SCHEMA ${quote("$project:$dataset")} CASCADE"); it.execute("SET SCHEMA PUBLIC") }
        contents.forEach { tables.remove(it); models.remove(it) }
        datasets.remove("$project:$dataset")
        return null
    }

    /**
     * Writes a CSV with a header row into the table: the columns take the header's names and the
     * types their values fit (INTEGER, FLOAT, BOOLEAN, else STRING). WRITE_TRUNCATE replaces the
     * table, WRITE_APPEND adds to it by column name and WRITE_EMPTY fails when it holds rows.
     */
    private fun loadCsv(reference: TableReference, data: ByteArray, writeDisposition: String?): TableSchema {
        dataset(reference.projectId, reference.datasetId)
        val names = mutableListOf<String>()
        val rows = mutableListOf<List<String?>>()
        Csv().apply { caseSensitiveColumnNames = true }.read(data.inputStream().reader(Charsets.UTF_8), null).use { rs ->
            (1..rs.metaData.columnCount).mapTo(names) { rs.metaData.getColumnLabel(it) }
            while (rs.next()) rows += names.indices.map { rs.getString(it + 1)?.ifEmpty { null } }
        }
        val fields = names.mapIndexed { i, name ->
            val values = rows.mapNotNull { it[i] }
            // Types are guessed from the values even when the load job sends a schema, and a
            // column holding 1 and 2.5 fails the integer test on 2.5 and becomes FLOAT; BigQuery
            // uses a schema it is given, and its autodetection also finds dates, timestamps and
            // other types.
            val type = when {
                values.isNotEmpty() && values.all { it.matches(Regex("-?\\d+")) } -> "INTEGER"
                values.isNotEmpty() && values.all { it.toDoubleOrNull() != null } -> "FLOAT"
                values.isNotEmpty() && values.all { it.equals("true", true) || it.equals("false", true) } -> "BOOLEAN"
                else -> "STRING"
            }
            TableFieldSchema().setName(name).setType(type).setMode("NULLABLE")
        }
        val exists = key(reference) in tables
        if (exists && writeDisposition == "WRITE_EMPTY" && table(reference).numRows.signum() > 0) {
            throw SQLException("Already Exists: Table ${key(reference)}")
        }
        if (exists && writeDisposition != "WRITE_APPEND") h2.createStatement().use { it.execute("DROP TABLE ${h2Name(reference)}") }
        if (!exists || writeDisposition != "WRITE_APPEND") createTable(reference, fields)
        val sql = "INSERT INTO ${h2Name(reference)} (${names.joinToString { quote(it) }}) VALUES (${names.joinToString { "?" }})"
        h2.prepareStatement(sql).use { statement ->
            for (row in rows) {
                row.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
                statement.executeUpdate()
            }
        }
        return TableSchema().setFields(fields)
    }

    private fun startUpload(exchange: HttpExchange, project: String, job: Job): GenericJson? {
        val id = UUID.randomUUID().toString()
        uploads[id] = job.setJobReference((job.jobReference ?: JobReference()).setProjectId(project))
        exchange.responseHeaders.add("Location", "${rootUrl}upload/bigquery/v2/projects/$project/jobs?uploadType=resumable&upload_id=$id")
        return null
    }

    /** Runs the load job of an upload whose content came in one piece. */
    private fun finishUpload(id: String, data: ByteArray): Job {
        val job = uploads.remove(id) ?: throw ApiError(404, "notFound", "Not found: upload $id")
        // Only destinationTable and writeDisposition of the load configuration are read, so
        // sourceFormat, schema and skipLeadingRows are ignored and the data is always taken as CSV
        // with a header row; BigQuery honours each of them.
        val load = job.configuration.load
        val reference = load.destinationTable.apply { projectId = projectId ?: job.jobReference.projectId }
        return finishJob(job) {
            val schema = loadCsv(reference, data, load.writeDisposition)
            tables[key(reference)] = (tables[key(reference)] ?: Table().setTableReference(reference).setId(key(reference)).setType("TABLE"))
                .setSchema(schema)
        }
    }

    /** Records a job that ran work, DONE with the work's error as its errorResult. */
    private fun finishJob(job: Job, work: () -> Unit): Job {
        job.jobReference.jobId = job.jobReference.jobId ?: UUID.randomUUID().toString()
        // Jobs are already DONE when the call returns, while BigQuery can hand back PENDING or
        // RUNNING jobs that callers poll until they are DONE.
        val status = JobStatus().setState("DONE")
        try {
            work()
        } catch (e: Exception) {
            if (e !is SQLException && e !is ApiError) throw e
            val error = ErrorProto().setReason(if (e is ApiError) e.reason else "invalid").setMessage(e.message)
            status.setErrorResult(error).setErrors(listOf(error))
        }
        jobRecords[job.jobReference.jobId] = JobRecord(job.setStatus(status), null, emptyList(), null)
        return job
    }

    /** Copies the source table's rows and resource into the destination by its write disposition. */
    private fun copy(config: JobConfigurationTableCopy) {
        // Only sourceTable is read, not the sourceTables list a copy job can carry instead, and
        // createDisposition is ignored, both unlike BigQuery.
        val source = table(config.sourceTable)
        writeRows(config.destinationTable, config.writeDisposition, "SELECT * FROM ${h2Name(config.sourceTable)}")
        tables[key(config.destinationTable)] = source.clone().setTableReference(config.destinationTable).setId(key(config.destinationTable))
    }

    /**
     * Writes the rows of a SELECT into a table by the write disposition: WRITE_APPEND adds them,
     * WRITE_TRUNCATE replaces the table, and WRITE_EMPTY, the default, fails when it holds rows.
     */
    private fun writeRows(reference: TableReference, writeDisposition: String?, select: String) {
        dataset(reference.projectId, reference.datasetId)
        val exists = key(reference) in tables
        h2.createStatement().use { statement ->
            if (exists && writeDisposition == "WRITE_APPEND") {
                statement.execute("INSERT INTO ${h2Name(reference)} $select")
                return
            }
            if (exists && writeDisposition != "WRITE_TRUNCATE" && table(reference).numRows.signum() > 0) {
                throw SQLException("Already Exists: Table ${key(reference)}")
            }
            statement.execute("DROP TABLE IF EXISTS ${h2Name(reference)}")
            statement.execute("CREATE TABLE ${h2Name(reference)} AS $select")
        }
    }

    private fun insertAll(reference: TableReference, request: TableDataInsertAllRequest): TableDataInsertAllResponse {
        val fields = tableResource(reference).schema?.fields.orEmpty()
        val errors = mutableListOf<TableDataInsertAllResponse.InsertErrors>()
        // The request's skipInvalidRows, ignoreUnknownValues and row insertIds are not read: an
        // unknown field fails its row, any failing row rolls back every row of the request, and
        // only failing rows are listed, whereas BigQuery can skip bad rows, drop unknown fields
        // and use insertId for best-effort deduplication.
        h2.autoCommit = false
        try {
            request.rows.orEmpty().forEachIndexed { index, row ->
                val names = row.json.keys.toList()
                val sql = "INSERT INTO ${h2Name(reference)} (${names.joinToString { quote(it) }}) " +
                    "VALUES (${names.joinToString { "?" }})"
                try {
                    h2.prepareStatement(sql).use { statement ->
                        names.forEachIndexed { i, name ->
                            val field = fields.firstOrNull { it.name.equals(name, ignoreCase = true) }
                                ?: throw SQLException("no such field: $name")
                            statement.setObject(i + 1, h2Value(row.json[name], field))
                        }
                        statement.executeUpdate()
                    }
                } catch (e: SQLException) {
                    errors += TableDataInsertAllResponse.InsertErrors().setIndex(index.toLong())
                        .setErrors(listOf(ErrorProto().setReason("invalid").setMessage(e.message)))
                }
            }
            if (errors.isEmpty()) h2.commit() else h2.rollback()
        } finally {
            h2.autoCommit = true
        }
        return TableDataInsertAllResponse().setInsertErrors(errors.ifEmpty { null })
    }

    private fun job(jobId: String): JobRecord =
        jobRecords[jobId] ?: throw ApiError(404, "notFound", "Not found: Job $jobId")

    private fun query(project: String, request: QueryRequest): QueryResponse {
        val reference = JobReference().setProjectId(project).setJobId(UUID.randomUUID().toString())
            .setLocation(request.location ?: "US")
        val record = runQueryJob(
            project, Job().setJobReference(reference), request.query, request.defaultDataset, request.dryRun == true
        )
        record.job.status.errorResult?.let { throw ApiError(400, it.reason, it.message) }
        // The whole result comes back in this one response, as the request's maxResults and
        // timeoutMs are not read, while BigQuery may page the rows or answer with jobComplete
        // false.
        return QueryResponse().setJobReference(reference).setJobComplete(true).setCacheHit(false)
            .setSchema(record.schema).setRows(record.rows).setTotalRows(BigInteger.valueOf(record.rows.size.toLong()))
            .setNumDmlAffectedRows(record.affectedRows)
            .setTotalBytesProcessed(record.job.statistics.totalBytesProcessed)
    }

    private fun insertJob(project: String, job: Job): Job {
        val reference = (job.jobReference ?: JobReference()).setProjectId(project)
        reference.jobId = reference.jobId ?: UUID.randomUUID().toString()
        job.jobReference = reference
        job.configuration?.copy?.let { return finishJob(job) { copy(it) } }
        val query = job.configuration?.query ?: throw ApiError(400, "invalid", "Only query and copy jobs are served here")
        return runQueryJob(project, job, query.query, query.defaultDataset, job.configuration.dryRun == true, query).job
    }

    /**
     * Runs the SQL of a query job in H2 and records the finished job; a failed query gives a DONE
     * job with its errorResult. A dry run only parses the SQL and counts the bytes of the tables
     * it names.
     */
    private fun runQueryJob(
        project: String,
        job: Job,
        sql: String,
        defaultDataset: DatasetReference?,
        dryRun: Boolean,
        configuration: JobConfigurationQuery? = null,
    ): JobRecord {
        val referenced = mutableSetOf<TableReference>()
        var schema: TableSchema? = null
        val rows = mutableListOf<TableRow>()
        var affected: Long? = null
        val status = JobStatus().setState("DONE")
        try {
            // useLegacySql is never read, so legacy and GoogleSQL text both go through the same
            // rewrite and run as H2 SQL, unlike BigQuery, which parses the two dialects
            // differently.
            val h2Sql = rewrite(sql, defaultDataset?.projectId ?: project, referenced, defaultDataset?.datasetId)
            val schemaName = defaultDataset?.let { "${it.projectId ?: project}:${it.datasetId}" }
            h2.createStatement().use { statement ->
                statement.execute("SET SCHEMA ${if (schemaName != null && schemaName in datasets) quote(schemaName) else "PUBLIC"}")
                val model = CREATE_MODEL.find(sql)
                if (dryRun) {
                    // A dry run here returns no result schema, which BigQuery's dry run reports.
                    h2.prepareStatement(h2Sql).close()
                } else if (model != null) {
                    createModel(model.groupValues[1].replace("`", "").split('.'), defaultDataset?.projectId ?: project)
                    affected = 0
                } else if (statement.execute(configuration?.destinationTable?.let { writeDestination(configuration, h2Sql) } ?: h2Sql)) {
                    statement.resultSet.use { rs ->
                        schema = schemaOf(rs)
                        while (rs.next()) rows += TableRow().setF((1..rs.metaData.columnCount).map { cell(rs.getObject(it)) })
                    }
                } else {
                    affected = statement.updateCount.toLong()
                }
            }
        } catch (e: SQLException) {
            val error = ErrorProto().setReason("invalidQuery").setMessage(e.message)
            status.setErrorResult(error).setErrors(listOf(error))
        }
        // A dry run counts every byte of each table it names, while BigQuery counts only the
        // columns read; a run that is not dry reports 0 bytes processed here, unlike BigQuery.
        val bytes = if (dryRun) referenced.sumOf { table(it).numBytes } else 0L
        job.setStatus(status).setStatistics(
            JobStatistics().setTotalBytesProcessed(bytes)
                .setQuery(JobStatistics2().setTotalBytesProcessed(bytes).setNumDmlAffectedRows(affected))
        )
        return JobRecord(job, schema, rows, affected).also { if (!dryRun) jobRecords[job.jobReference.jobId] = it }
    }

    /** Holds a model made by `CREATE MODEL`; the stand-in trains nothing. */
    private fun createModel(parts: List<String>, project: String) {
        val reference = ModelReference().setModelId(parts.last()).setDatasetId(parts[parts.size - 2])
            .setProjectId(if (parts.size > 2) parts.dropLast(2).joinToString(".") else project)
        dataset(reference.projectId, reference.datasetId)
        models["${reference.projectId}:${reference.datasetId}.${reference.modelId}"] = Model().setModelReference(reference)
    }

    /**
     * Writes a query's rows into its destination table by the write disposition and keeps the
     * table's partitioning and clustering; gives the SQL that reads the table back.
     */
    private fun writeDestination(query: JobConfigurationQuery, h2Sql: String): String {
        val reference = query.destinationTable
        val name = h2Name(reference)
        writeRows(reference, query.writeDisposition, h2Sql)
        val schema = h2.createStatement().use { statement -> statement.executeQuery("SELECT * FROM $name").use { schemaOf(it) } }
        tables[key(reference)] = Table().setTableReference(reference).setId(key(reference)).setType("TABLE").setSchema(schema)
            .setTimePartitioning(query.timePartitioning).setClustering(query.clustering)
        return "SELECT * FROM $name"
    }

    private fun queryResults(jobId: String, maxResults: Int?, pageToken: String?): GetQueryResultsResponse {
        val record = job(jobId)
        val (rows, token) = page(record.rows, maxResults, pageToken)
        @Suppress("UNCHECKED_CAST")
        return GetQueryResultsResponse().setJobReference(record.job.jobReference).setJobComplete(true)
            .setSchema(record.schema).setRows(rows as List<TableRow>).setPageToken(token)
            .setTotalRows(BigInteger.valueOf(record.rows.size.toLong())).setNumDmlAffectedRows(record.affectedRows)
    }

    /**
     * Rewrites BigQuery table references (`p.d.t`, `` `p`.`d`.`t` ``, `[p:d.t]`, and `d.t` in the
     * default project) to H2's `"p:d"."t"`, turns other back-ticked names into quoted identifiers
     * and double-quoted strings into single-quoted ones; the tables named are added to referenced,
     * with the one-part names after FROM or JOIN that the default dataset holds.
     */
    private fun rewrite(sql: String, project: String, referenced: MutableSet<TableReference>, dataset: String?): String =
        REFERENCE.replace(sql) { match ->
            val (legacy, backTicked, plain, single, double) = match.destructured
            when {
                single.isNotEmpty() -> single
                double.isNotEmpty() -> "'" + double.removeSurrounding("\"").replace("'", "''") + "'"
                legacy.isNotEmpty() -> {
                    val name = legacy.removeSurrounding("[", "]")
                    val datasetPart = name.substringBeforeLast('.')
                    resolve(
                        listOf(datasetPart.substringBeforeLast(':', project), datasetPart.substringAfterLast(':'), name.substringAfterLast('.')),
                        project, referenced
                    ) ?: match.value
                }
                backTicked.isNotEmpty() -> {
                    val parts = backTicked.replace("`", "").split('.')
                    resolve(parts, project, referenced, dataset) ?: parts.joinToString(".") { quote(it) }
                }
                else -> resolve(plain.split('.'), project, referenced, dataset) ?: plain
            }
        }

    /** The H2 name of a table reference; a one-part name, which H2 finds in the session's schema, stays as it is. */
    private fun resolve(parts: List<String>, project: String, referenced: MutableSet<TableReference>, dataset: String? = null): String? {
        val reference = TableReference().setTableId(parts.last()).setDatasetId(parts.getOrElse(parts.size - 2) { dataset ?: return null })
            .setProjectId(if (parts.size > 2) parts.dropLast(2).joinToString(".") else project)
        if ("${reference.projectId}:${reference.datasetId}" !in datasets) return null
        if (key(reference) in tables) referenced += reference
        return if (parts.size < 2) null else h2Name(reference)
    }

    companion object {
        private val CREATE_MODEL = Regex("""^\s*CREATE\s+(?:OR\s+REPLACE\s+)?MODEL\s+(?:IF\s+NOT\s+EXISTS\s+)?([\w.:`-]+)""", RegexOption.IGNORE_CASE)
        private val REFERENCE = Regex(
            """(\[[^\]\s]+])|((?:`[^`]+`)(?:\.`[^`]+`)*)|\b([A-Za-z_][\w:-]*(?:\.[A-Za-z_][\w-]*){1,2}|(?<=\b(?i:FROM|JOIN)\s{1,9})[A-Za-z_][\w-]*)\b|('(?:[^'\\]|\\.)*')|("(?:[^"\\]|\\.)*")"""
        )

        fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

        /** The H2 column type for a BigQuery field; RECORD fields are kept as JSON text. */
        fun h2Type(field: TableFieldSchema): String {
            // JSON, GEOGRAPHY and other types not listed become VARCHAR, so query results over
            // such columns report STRING from schemaOf rather than the type the table was made
            // with.
            val base = when (field.type?.uppercase()) {
                "INTEGER", "INT64" -> "BIGINT"
                "FLOAT", "FLOAT64" -> "DOUBLE PRECISION"
                "NUMERIC", "BIGNUMERIC" -> "NUMERIC(76, 38)"
                "BOOLEAN", "BOOL" -> "BOOLEAN"
                "TIMESTAMP" -> "TIMESTAMP WITH TIME ZONE"
                "DATETIME" -> "TIMESTAMP"
                "DATE" -> "DATE"
                "TIME" -> "TIME"
                "BYTES" -> "VARBINARY"
                else -> "VARCHAR"
            }
            return if (field.mode == "REPEATED") "$base ARRAY" else base
        }

        /** A JSON value sent for a field, as H2 takes it. */
        fun h2Value(value: Any?, field: TableFieldSchema): Any? = when {
            value == null -> null
            field.mode == "REPEATED" -> (value as List<*>).map { h2Value(it, field.clone().setMode(null)) }.toTypedArray()
            value is Map<*, *> || value is List<*> -> GsonFactory.getDefaultInstance().toString(value)
            else -> value.toString()
        }

        /** The result schema of an H2 result set in BigQuery's types and modes. */
        fun schemaOf(rs: ResultSet): TableSchema {
            val meta = rs.metaData
            return TableSchema().setFields((1..meta.columnCount).map { i ->
                val typeName = meta.getColumnTypeName(i).uppercase()
                val type = when {
                    typeName.startsWith("CHARACTER") || typeName.startsWith("VARCHAR") -> "STRING"
                    typeName.endsWith("INT") || typeName.startsWith("INTEGER") || typeName.startsWith("BIGINT") -> "INTEGER"
                    typeName.startsWith("DOUBLE") || typeName.startsWith("REAL") || typeName.startsWith("DECFLOAT") -> "FLOAT"
                    typeName.startsWith("NUMERIC") || typeName.startsWith("DECIMAL") -> "NUMERIC"
                    typeName.startsWith("BOOLEAN") -> "BOOLEAN"
                    typeName.startsWith("TIMESTAMP WITH") -> "TIMESTAMP"
                    typeName.startsWith("TIMESTAMP") -> "DATETIME"
                    typeName.startsWith("DATE") -> "DATE"
                    typeName.startsWith("TIME") -> "TIME"
                    typeName.startsWith("BINARY") || typeName.startsWith("VARBINARY") -> "BYTES"
                    else -> "STRING"
                }
                val mode = when {
                    typeName.endsWith("ARRAY") -> "REPEATED"
                    meta.isNullable(i) == ResultSetMetaData.columnNoNulls -> "REQUIRED"
                    else -> "NULLABLE"
                }
                TableFieldSchema().setName(meta.getColumnLabel(i)).setType(type).setMode(mode)
            })
        }

        /** An H2 value as a REST table cell: strings, or a list of cells for an array. */
        fun cell(value: Any?): TableCell = TableCell().setV(
            when (value) {
                null -> null
                is java.sql.Array -> (value.array as Array<*>).map { cell(it) }
                is Array<*> -> value.map { cell(it) }
                is OffsetDateTime -> BigDecimal.valueOf(value.toEpochSecond()).add(BigDecimal.valueOf(value.nano.toLong(), 9))
                    .stripTrailingZeros().toPlainString()
                is BigDecimal -> value.toPlainString()
                is ByteArray -> java.util.Base64.getEncoder().encodeToString(value)
                else -> value.toString()
            }
        )

        /** BigQuery's logical size of a value: 8 bytes a number or date, 2 plus the UTF-8 length a string. */
        fun valueBytes(value: Any?): Long = when (value) {
            null -> 0
            is Boolean -> 1
            is String -> 2L + value.toByteArray().size
            is ByteArray -> 2L + value.size
            is BigDecimal -> 16
            is Array<*> -> value.sumOf { valueBytes(it) }
            else -> 8
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = BigQueryStubServer(args.firstOrNull()?.toInt() ?: 9050)
            println("BigQuery stand-in listening at ${server.rootUrl}")
        }
    }
}
