/*
 * Wraps a BigQuery API client to run queries, manage datasets, tables and models, load data and
 * wait on jobs, resolving bare table names against the project and dataset defaults held by the
 * instance. Most table operations turn a name into project, dataset and table through
 * FullyQualifiedTable built from this instance, then call the matching API endpoint and execute it
 * synchronously. Job-based work (derived tables, copies, CSV loads) inserts a job and then polls
 * its status with growing sleeps until it reports DONE or the wait budget runs out. Listing
 * methods build streams from paged API calls, wrapping IOException as UncheckedIOException inside
 * the lambdas and unwrapping it outside. Queries attach the default dataset when one is set and
 * use the instance's legacy-SQL flag unless a call overrides it.
 */
package com.valdavio.jdbc.drivers.bigquery

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.InputStreamContent
import com.google.api.services.bigquery.Bigquery
import com.google.api.services.bigquery.model.Clustering
import com.google.api.services.bigquery.model.Dataset
import com.google.api.services.bigquery.model.DatasetList
import com.google.api.services.bigquery.model.DatasetReference
import com.google.api.services.bigquery.model.ExternalDataConfiguration
import com.google.api.services.bigquery.model.GetQueryResultsResponse
import com.google.api.services.bigquery.model.GoogleSheetsOptions
import com.google.api.services.bigquery.model.Job
import com.google.api.services.bigquery.model.JobConfiguration
import com.google.api.services.bigquery.model.JobConfigurationLoad
import com.google.api.services.bigquery.model.JobConfigurationQuery
import com.google.api.services.bigquery.model.JobConfigurationTableCopy
import com.google.api.services.bigquery.model.JobReference
import com.google.api.services.bigquery.model.JobStatus
import com.google.api.services.bigquery.model.ProjectList
import com.google.api.services.bigquery.model.QueryRequest
import com.google.api.services.bigquery.model.QueryResponse
import com.google.api.services.bigquery.model.Table
import com.google.api.services.bigquery.model.TableDataInsertAllRequest
import com.google.api.services.bigquery.model.TableFieldSchema
import com.google.api.services.bigquery.model.TableReference
import com.google.api.services.bigquery.model.TableSchema
import com.google.api.services.bigquery.model.TimePartitioning
import com.google.api.services.bigquery.model.UserDefinedFunctionResource
import com.google.common.annotations.VisibleForTesting
import net.starschema.clouddb.jdbc.BQForwardOnlyResultSet
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.io.UncheckedIOException
import java.sql.ResultSet
import java.sql.SQLException
import java.util.AbstractMap
import java.util.UUID
import java.util.function.Supplier
import java.util.stream.Collectors
import java.util.stream.Stream
import kotlin.math.min

/**
 * Construction accepts a null client; every network method dereferences apiAdapter with !! at call
 * time, so nothing is checked until the first API call.
 */
public open class BigQueryTools
constructor(
    private val apiAdapter: Bigquery?,
    public val defaultProjectId: String?,
    public val defaultDataSetProjectId: String?,
    public val defaultDataSet: String?,
    private val useLegacySql: Boolean,
    pageSize: Int,
) {
    // Uses defaultProjectId as the project of the default dataset, for callers whose default
    // dataset lives in the query project.
    public constructor(
        apiAdapter: Bigquery?,
        defaultProjectId: String?,
        defaultDataSet: String?,
        useLegacySql: Boolean,
        pageSize: Int,
    ) : this(
        apiAdapter = apiAdapter,
        defaultProjectId = defaultProjectId,
        defaultDataSetProjectId = defaultProjectId,
        defaultDataSet = defaultDataSet,
        useLegacySql = useLegacySql,
        pageSize = pageSize
    )

    // Kept as Long because the list requests' setMaxResults takes a Long, so each paged list call
    // can pass it directly.
    private val pageSize: Long = pageSize.toLong()

    public fun useLegacySQL(): Boolean = useLegacySql

    @Throws(IOException::class)
    public fun getCostEstimate(querySql: String?): HashMap<String, Any?> {
        // A dry run lets BigQuery validate the query and report the bytes it would scan without
        // executing it.
        val response = runQuery(querySql, true)
        return costEstimateFromQueryResponse(response)
    }

    // Reports totalBytesProcessed in bytes; a null cacheHit becomes false so callers always get a
    // Boolean.
    public fun costEstimateFromQueryResponse(queryResponse: QueryResponse): HashMap<String, Any?> {
        val retMap = hashMapOf<String, Any?>()
        retMap["cost"] = queryResponse.totalBytesProcessed
        retMap["cost_unit"] = "bytes"
        retMap["cache_hit"] = queryResponse.cacheHit ?: false
        return retMap
    }

    // Runs the query for real and returns its rows, or an empty list when the response carries
    // none.
    @Throws(IOException::class)
    public fun run(querySql: String?): List<AbstractMap<String, Any?>> =
        runQuery(querySql, false).rows ?: ArrayList()

    // One name may refer to a table or a model, so both deletes are tried and the drop counts as
    // done if either works. Only GoogleJsonResponseException is caught; other IOExceptions
    // propagate at once. When both fail and ignoreDNE is false, the model delete's exception is
    // the one rethrown, since it was caught last.
    @Throws(IOException::class, SQLException::class)
    public fun dropTable(tableName: String?, ignoreDNE: Boolean): Boolean {
        val fqt = FullyQualifiedTable.builder(this).build(tableName)
        var aDropSucceeded = false
        var responseException: GoogleJsonResponseException? = null
        try {
            apiAdapter!!.tables().delete(fqt.project, fqt.dataset, fqt.tableName).execute()
            aDropSucceeded = true
        } catch (e: GoogleJsonResponseException) {
            responseException = e
        }
        try {
            apiAdapter!!.models().delete(fqt.project, fqt.dataset, fqt.tableName).execute()
            aDropSucceeded = true
        } catch (e: GoogleJsonResponseException) {
            responseException = e
        }
        // Example: a table named t exists and no model does; the table delete sets aDropSucceeded,
        // the model delete's 404 is caught, and the method returns true without throwing.
        if (!ignoreDNE && !aDropSucceeded) {
            throw responseException!!
        }
        return aDropSucceeded
    }

    // Creates the dataset in the default project; a null location leaves it unset on the request.
    // With ignoreExists, any GoogleJsonResponseException from the insert, not only a conflict,
    // yields false.
    @JvmOverloads
    @Throws(IOException::class)
    public fun createDataset(datasetName: String?, ignoreExists: Boolean, location: String? = null): Boolean {
        val datasetRef = DatasetReference().setProjectId(defaultProjectId).setDatasetId(datasetName)
        val dataset = Dataset().setDatasetReference(datasetRef).setLocation(location)
        val request = apiAdapter!!.datasets().insert(defaultProjectId, dataset)
        try {
            request.execute()
            return true
        } catch (e: GoogleJsonResponseException) {
            if (ignoreExists) {
                return false
            } else {
                throw e
            }
        }
    }

    // Any IOException from the lookup, including permission or network errors, is reported as the
    // dataset being absent.
    public fun datasetExists(projectId: String?, datasetName: String?): Boolean {
        try {
            apiAdapter!!.datasets().get(projectId ?: defaultProjectId, datasetName).execute()
        } catch (_: IOException) {
            return false
        }
        return true
    }

    // deleteContents(true) removes the dataset together with the tables inside it; a null
    // projectId falls back to the default project.
    @Throws(IOException::class)
    public fun dropDataset(projectId: String?, datasetName: String?, ignoreDNE: Boolean): Boolean {
        try {
            apiAdapter!!.datasets()
                .delete(projectId ?: defaultProjectId, datasetName)
                .setDeleteContents(true)
                .execute()
            return true
        } catch (e: GoogleJsonResponseException) {
            if (ignoreDNE) {
                return false
            } else {
                throw e
            }
        }
    }

    @Throws(IOException::class, SQLException::class)
    public fun createTable(
        tableName: String?,
        schema: Map<String, Any?>,
    ) {
        val fqt = FullyQualifiedTable.builder(this).build(tableName)
        val tableRef = fqt.toTableRef()
        // The caller's nested map is converted to API field definitions by getFieldsRec; see its
        // format there.
        val tableFields = getFieldsRec(schema)
        val tableSchema = TableSchema().setFields(tableFields)
        val tableDefinition: Table =
            Table()
                .setTableReference(tableRef)
                .setSchema(tableSchema)
        apiAdapter!!.tables().insert(fqt.project, fqt.dataset, tableDefinition).execute()
    }

    // Snapshots a sheet in three steps: a temporary external table reading the sheet, a query job
    // copying it into the permanent table, and a drop of the temporary table in finally so it is
    // removed whether or not the copy succeeded.
    @Throws(IOException::class, SQLException::class, InterruptedException::class)
    public fun createSnapshotFromGoogleSheet(
        permanentTableName: String,
        driveUri: String,
        sheetRange: String,
    ) {
        val fqtPermanent = FullyQualifiedTable.builder(this).build(permanentTableName)
        // The restriction keeps the derived staging name a plain identifier, since it is spliced
        // into the backtick-quoted query below.
        require(fqtPermanent.tableName.matches(Regex("^[a-zA-Z0-9_]+$"))) {
            "Invalid table name: ${fqtPermanent.tableName}"
        }

        // Example: project p, dataset d, table sales gives the staging name p.d.temp_ext_sales in
        // the same dataset as the target.
        val stagingTableRef = "${fqtPermanent.project}.${fqtPermanent.dataset}.temp_ext_${fqtPermanent.tableName}"

        try {
            createDriveBackedExternalTable(stagingTableRef, driveUri, format = "GOOGLE_SHEETS", sheetRange)
            val jobRef =
                storeDerivedTable(
                    newTableName = permanentTableName,
                    querySql = """SELECT * FROM `$stagingTableRef`""",
                    contextLabels = null,
                    udfCode = null,
                    timePartitionField = null,
                    clusteringFields = null,
                )
            // Blocks until the query job finishes, up to the default one-hour wait, so the staging
            // table is not dropped while still being read.
            getResultsSync(jobRef)
        } finally {
            // ignoreDNE is true so that, when creating the staging table itself failed, the
            // cleanup does not replace the original exception.
            dropTable(stagingTableRef, true)
        }
    }

    // Defines a table whose data stays in Drive and is read on query; autodetect infers the schema
    // from the source.
    @Throws(IOException::class, SQLException::class)
    private fun createDriveBackedExternalTable(
        tableName: String,
        driveUri: String,
        format: String,
        sheetRange: String,
    ) {
        val fqt = FullyQualifiedTable.builder(this).build(tableName)
        val tableRef = fqt.toTableRef()
        val externalDataConfiguration =
            ExternalDataConfiguration()
                .setSourceUris(listOf(driveUri))
                .setSourceFormat(format)
                .setAutodetect(true)

        // The range option applies only to the sheets format; other formats ignore sheetRange.
        if (format == "GOOGLE_SHEETS") {
            externalDataConfiguration.setGoogleSheetsOptions(
                GoogleSheetsOptions().setRange(sheetRange),
            )
        }

        val tableDefinition =
            Table()
                .setTableReference(tableRef)
                .setExternalDataConfiguration(externalDataConfiguration)
        apiAdapter!!
            .tables()
            .insert(fqt.project, fqt.dataset, tableDefinition)
            .execute()
    }

    // Sends rows through the streaming insert endpoint. Each row pairs keys[i] with dataRow[i],
    // e.g. keys [a, b] and row [1, 2] become {a: 1, b: 2}; a row shorter than keys throws
    // IndexOutOfBoundsException and extra trailing values are ignored.
    @Throws(IOException::class, SQLException::class)
    public fun loadTableData(
        tableName: String?,
        keys: List<String>,
        data: List<List<Any?>>,
    ) {
        val fqt = FullyQualifiedTable.builder(this).build(tableName)
        val rows = ArrayList<TableDataInsertAllRequest.Rows>()
        for (dataRow: List<Any?> in data) {
            val jsonData = HashMap<String, Any?>(keys.size)
            for (i in keys.indices) {
                jsonData[keys[i]] = dataRow[i]
            }
            rows.add(TableDataInsertAllRequest.Rows().setJson(jsonData))
        }
        val toInsert = TableDataInsertAllRequest().setRows(rows)
        val response =
            apiAdapter!!
                .tabledata()
                .insertAll(fqt.project, fqt.dataset, fqt.tableName, toInsert)
                .execute()
        // Per-row failures come back in the response rather than as an exception, so they are
        // turned into an SQLException here.
        val errors = response.insertErrors
        if (errors != null && errors.size > 0) {
            throw SQLException("Failed to load all the data. Had the following errors:\n$errors")
        }
    }

    // Starts a query job writing its result into newTableName and returns without waiting; callers
    // pass the reference to getResultsSync or the polling helpers. allowLargeResults permits
    // results beyond the normal response size limit when a destination table is set.
    @Throws(IOException::class, SQLException::class)
    public fun storeDerivedTable(
        newTableName: String?,
        querySql: String?,
        contextLabels: Map<String, String>?,
        udfCode: String?,
        timePartitionField: String?,
        clusteringFields: List<String>?,
    ): JobReference {
        val fqt = FullyQualifiedTable.builder(this).build(newTableName)
        val tableRef = fqt.toTableRef()

        val jobConfQ =
            JobConfigurationQuery()
                .setQuery(querySql)
                .setDestinationTable(tableRef)
                .setAllowLargeResults(true)
                .setUseLegacySql(useLegacySql)

        if (udfCode != null) {
            val udfList = ArrayList<UserDefinedFunctionResource>()
            udfList.add(UserDefinedFunctionResource().setInlineCode(udfCode))
            jobConfQ.setUserDefinedFunctionResources(udfList)
        }

        // Unqualified table names inside the query resolve against this dataset.
        if (defaultDataSet != null) {
            jobConfQ.setDefaultDataset(
                DatasetReference().setDatasetId(defaultDataSet).setProjectId(defaultDataSetProjectId),
            )
        }

        if (timePartitionField != null) {
            // Partitions the destination by day on the given column.
            jobConfQ.setTimePartitioning(TimePartitioning().setType("DAY").setField(timePartitionField))
        }

        // An empty list is treated like null and leaves clustering unset.
        if (clusteringFields != null && clusteringFields.isNotEmpty()) {
            jobConfQ.setClustering(Clustering().setFields(clusteringFields))
        }

        val jobConf = JobConfiguration().setQuery(jobConfQ).setLabels(contextLabels)
        val jobRef = executeJob(jobConf)
        // Status and result calls need the job's region, which is taken from the destination
        // dataset.
        return setJobLocationFromDataset(jobRef, fqt.project, fqt.dataset)
    }

    // Mutates and returns the same reference; if the dataset lookup fails, the location is left
    // unset and the error is swallowed.
    private fun setJobLocationFromDataset(
        jobRef: JobReference,
        project: String?,
        dataset: String?,
    ): JobReference {
        try {
            jobRef.setLocation(
                apiAdapter!!
                    .datasets()
                    .get(project, dataset)
                    .execute()
                    .location,
            )
        } catch (_: IOException) {
        }
        return jobRef
    }

    // Rethrows as unchecked because it is called inside the paging lambda, which cannot throw
    // checked exceptions; open so the project listing can be overridden.
    protected open fun getProjects(pageToken: String?): ProjectList =
        try {
            apiAdapter!!
                .projects()
                .list()
                .setMaxResults(pageSize)
                .setPageToken(pageToken)
                .execute()
        } catch (e: IOException) {
            throw UncheckedIOException(e)
        }

    // Restores the checked IOException that getProjects and fetchDatasetList wrapped, so the
    // public list methods throw IOException. The cause of an UncheckedIOException is always an
    // IOException.
    private fun <T> rethrowUncheckedIOException(supplier: Supplier<T>): T =
        try {
            supplier.get()
        } catch (e: UncheckedIOException) {
            throw e.cause!!
        }

    // Streams project ids across pages; limit caps how many ids are collected.
    @Throws(IOException::class)
    public fun getAllAccessibleProjectNames(limit: Int): List<String> =
        rethrowUncheckedIOException(
            Supplier {
                PaginatedListIterator
                    .listAllLazily { pageToken ->
                        val projectList = getProjects(pageToken)
                        PaginatedResponse.fromAPIResponse(projectList::projects, projectList::nextPageToken)
                    }.map { projectItem -> projectItem.id }
                    .limit(limit.toLong())
                    .collect(Collectors.toList())
            },
        )

    @Throws(IOException::class)
    public fun getAllAccessibleProjectNames(): List<String> = getAllAccessibleProjectNames(MAX_LIST_API_LIMIT)

    // Same unchecked wrapping as getProjects, for dataset pages.
    @VisibleForTesting
    public open fun fetchDatasetList(
        projectId: String?,
        pageToken: String?,
    ): DatasetList =
        try {
            apiAdapter!!
                .datasets()
                .list(projectId)
                .setMaxResults(pageSize)
                .setPageToken(pageToken)
                .execute()
        } catch (e: IOException) {
            throw UncheckedIOException(e)
        }

    @Throws(IOException::class)
    public fun getDatasetNames(
        projectId: String?,
        limit: Int,
    ): List<String> =
        rethrowUncheckedIOException(
            Supplier {
                // Resolved once outside the lambda so every page request uses the same project.
                val effectiveProjectId = projectId ?: defaultProjectId
                PaginatedListIterator
                    .listAllLazily { pageToken ->
                        val datasetList = fetchDatasetList(effectiveProjectId, pageToken)
                        PaginatedResponse.fromAPIResponse(datasetList::datasets, datasetList::nextPageToken)
                    }.map { it!!.datasetReference!!.datasetId }
                    .limit(limit.toLong())
                    .collect(Collectors.toList())
            },
        )

    @Throws(IOException::class)
    public fun getAllDatasetNames(projectId: String?): List<String> =
        getDatasetNames(projectId, MAX_LIST_API_LIMIT)

    // Lists tables and, unless excluded, models in one dataset, falling back to the default
    // project and dataset for null arguments.
    @JvmOverloads
    @Throws(IOException::class)
    public fun getAllTableNames(
        projectId: String?,
        dataset: String?,
        limit: Int,
        includeModels: Boolean = true,
    ): List<String> =
        rethrowUncheckedIOException(
            Supplier {
                val effectiveProjectId = projectId ?: defaultProjectId
                val effectiveDataset = dataset ?: defaultDataSet
                val tables =
                    PaginatedListIterator
                        .listAllLazily { pageToken ->
                            val tableList =
                                apiAdapter!!
                                    .tables()
                                    .list(effectiveProjectId, effectiveDataset)
                                    .setMaxResults(pageSize)
                                    .setPageToken(pageToken)
                                    .execute()
                            PaginatedResponse.fromAPIResponse(tableList::tables, tableList::nextPageToken)
                        }.map { it.tableReference.tableId }
                val models =
                    if (includeModels) {
                        PaginatedListIterator
                            .listAllLazily { pageToken ->
                                val modelList =
                                    apiAdapter!!
                                        .models()
                                        .list(effectiveProjectId, effectiveDataset)
                                        .setMaxResults(pageSize)
                                        .setPageToken(pageToken)
                                        .execute()
                                PaginatedResponse.fromAPIResponse(modelList::models, modelList::nextPageToken)
                            }.map { it.modelReference.modelId }
                    } else {
                        Stream.empty()
                    }

                // distinct runs before limit, so the limit counts unique names. Example: tables
                // [a, b], models [b, c], limit 2 gives [a, b]; without the limit, [a, b, c].
                Stream
                    .concat(tables, models)
                    .distinct()
                    .limit(limit.toLong())
                    .collect(Collectors.toList())
            },
        )

    // Uses the larger table listing cap and includes models.
    @Throws(IOException::class)
    public fun getAllTableNames(
        projectId: String?,
        dataset: String?,
    ): List<String> = getAllTableNames(projectId, dataset, limit = MAX_TABLE_DATA_API_LIMIT)

    @Throws(IOException::class)
    public fun getAllTableNames(
        projectId: String?,
        dataset: String?,
        includeModels: Boolean,
    ): List<String> = getAllTableNames(projectId, dataset, limit = MAX_TABLE_DATA_API_LIMIT, includeModels)

    @Throws(SQLException::class, IOException::class)
    public fun getTable(
        projectId: String?,
        dataset: String?,
        tableName: String?,
    ): Table {
        // Explicit project and dataset are passed to the builder alongside the name.
        val fqt =
            FullyQualifiedTable
                .builder(this)
                .setProject(projectId)
                .setDataset(dataset)
                .build(tableName)
        return apiAdapter!!
            .tables()
            .get(fqt.project, fqt.dataset, fqt.tableName)
            .execute()
    }

    // Returns a name-keyed map of column descriptions; for ingestion-time partitioned tables it
    // also adds the two partition pseudo-columns, both sharing one descriptor map.
    @Throws(SQLException::class, IOException::class)
    public fun getNestedSchemaOfTable(
        projectId: String?,
        dataset: String?,
        tableName: String?,
    ): MutableMap<String, Map<String, Any?>> {
        val table = getTable(projectId, dataset, tableName)
        val schema = table.schema
        val result = extractSchemaRec(TableCommonSchema(schema))
        val detail = extractTimePartitioningFields(table.timePartitioning)
        if (detail != null) {
            result[PARTITIONDATE] = detail
            result[PARTITIONTIME] = detail
        }
        return result
    }

    // A partitioning with no field means partitioning by ingestion time, the case where the
    // pseudo-columns exist; column-partitioned and unpartitioned tables give null.
    private fun extractTimePartitioningFields(timePartition: TimePartitioning?): HashMap<String, Any?>? {
        if (timePartition != null) {
            if (timePartition.field == null) {
                val detail = HashMap<String, Any?>()
                detail["type"] = "DATE"
                detail["repeated"] = false
                return detail
            }
        }
        return null
    }

    // Asks for results once; if the job is not finished, polls its status until DONE, then asks
    // again so the returned response describes the completed job.
    @Throws(IOException::class, InterruptedException::class)
    public fun getResultsSync(
        jobRef: JobReference,
        waitTimeout: Long,
    ): GetQueryResultsResponse {
        val firstResponse =
            apiAdapter!!
                .jobs()
                .getQueryResults(defaultProjectId, jobRef.jobId)
                .setLocation(jobRef.location)
                .execute()
        if (firstResponse.jobComplete) {
            return firstResponse
        }
        // Not complete yet: poll until the job is done, then fetch the results again.
        waitForJobGeneric(jobRef, waitTimeout)
        // apiAdapter is smart-cast to non-null here after the !! above.
        return apiAdapter
            .jobs()
            .getQueryResults(defaultProjectId, jobRef.jobId)
            .setLocation(jobRef.location)
            .execute()
    }

    @Throws(IOException::class, InterruptedException::class)
    public fun getResultsSync(jobRef: JobReference): GetQueryResultsResponse =
        getResultsSync(jobRef, DEFAULT_WAIT_TIMEOUT)

    // The patch carries only the reference and the expiration, so other table properties are left
    // as they are.
    @Throws(IOException::class, SQLException::class)
    public fun expireTableAtMillisEpoch(
        tableName: String?,
        epochMillis: Long?,
    ) {
        val fqt = FullyQualifiedTable.builder(this).build(tableName)
        val tableRef = fqt.toTableRef()
        val table = Table().setTableReference(tableRef).setExpirationTime(epochMillis)
        apiAdapter!!
            .tables()
            .patch(fqt.project, fqt.dataset, fqt.tableName, table)
            .execute()
    }

    // Returns the table's expiration in epoch milliseconds, or null when none is set.
    @Throws(IOException::class, SQLException::class)
    public fun getTableExpirationAsMillisEpoch(tableName: String?): Long? {
        val fqt = FullyQualifiedTable.builder(this).build(tableName)
        return getTable(fqt.project, fqt.dataset, fqt.tableName).expirationTime
    }

    // The response is used only for its job reference; the job is fetched again and handed to the
    // result set, which reads rows itself.
    @Throws(IOException::class, SQLException::class)
    public fun jdbcResults(response: GetQueryResultsResponse): ResultSet {
        val jobRef = response.jobReference
        val job =
            apiAdapter!!
                .jobs()
                .get(defaultProjectId, jobRef.jobId)
                .setLocation(jobRef.location)
                .execute()
        return BQForwardOnlyResultSet(apiAdapter, defaultProjectId, job, null)
    }

    @Throws(IOException::class, InterruptedException::class, SQLException::class)
    public fun copyTable(
        fromName: String,
        toName: String,
        overwrite: Boolean,
    ) {
        val jobRef = copyTableAsync(fromName, toName, overwrite)
        waitForJobGeneric(jobRef)
        // A job in state DONE can still have failed, so errorResult is checked after waiting.
        getJobStatus(jobRef).errorResult?.let { throw SQLException("Copy job failed: ${it.message}") }
    }

    // Loads a CSV into a table, replacing its contents, and returns the final job status; callers
    // must check errorResult themselves.
    public fun loadCSV(
        tableId: String,
        inputStream: InputStream,
    ): JobStatus {
        // The header is rewritten before upload so autodetected column names are unique.
        val fixedInputStream = ensureUniqueCsvHeaders(inputStream)
        val fqt = FullyQualifiedTable.builder(this).build(tableId)
        // skipLeadingRows(1) drops the rewritten header from the data, and the columns are matched
        // to the table by name. sourceColumnMatch is written as a raw key through the generic JSON
        // setter.
        val load =
            JobConfigurationLoad()
                .setSourceFormat("CSV")
                .setDestinationTable(fqt.toTableRef())
                .setAutodetect(true)
                .setWriteDisposition("WRITE_TRUNCATE")
                .setColumnNameCharacterMap("V2")
                .setAllowQuotedNewlines(true)
                .setSkipLeadingRows(1)
                .apply {
                    set("sourceColumnMatch", "NAME")
                }

        val job =
            Job().setConfiguration(
                JobConfiguration().setLoad(load),
            )
        // The CSV bytes are uploaded as the media body of the job insert request.
        val request =
            apiAdapter!!.jobs().insert(
                defaultProjectId,
                job,
                InputStreamContent("application/octet-stream", fixedInputStream),
            )
        val response = request.execute()
        waitForJobGeneric(response.jobReference)
        return getJobStatus(response.jobReference)
    }

    // Returns top-level column names mapped to their types in schema order; nested RECORD fields
    // appear only as their parent's type. A missing schema gives an empty map.
    public fun getTableSchema(tableId: String): Map<String, String> {
        val fqt = FullyQualifiedTable.builder(this).build(tableId)
        val table =
            apiAdapter!!
                .tables()
                .get(fqt.project, fqt.dataset, fqt.tableName)
                .execute()

        val schema = table.schema

        if (schema?.fields != null) {
            val schemaMap = LinkedHashMap<String, String>()
            for (field in schema.fields) {
                schemaMap[field.name] = field.type
            }
            return schemaMap
        }
        return emptyMap()
    }

    // The useLegacySql parameter shadows the instance flag and defaults to false, so the instance
    // setting is not consulted here.
    public fun getTableData(
        tableId: String,
        useLegacySql: Boolean = false,
    ): List<List<Any?>> {
        val fqt = FullyQualifiedTable.builder(this).build(tableId)
        val parts = listOf(fqt.project, fqt.dataset, fqt.tableName)
        // Rejecting backticks, backslashes, brackets and line breaks keeps each part from escaping
        // the quoting built below; null parts are rejected too.
        if (parts.any { it == null || it.contains(Regex("""[`\\\[\]\r\n]""")) }) {
            throw SQLException("Invalid table name: $tableId")
        }
        // Example: p, d, t give [p:d.t] in legacy syntax and `p`.`d`.`t` in standard syntax.
        val tableRef =
            if (useLegacySql) {
                "[${fqt.project}:${fqt.dataset}.${fqt.tableName}]"
            } else {
                "`${fqt.project}`.`${fqt.dataset}`.`${fqt.tableName}`"
            }
        val querySql = "SELECT * FROM $tableRef"
        val queryResponse = runQuery(querySql, false, useLegacySql)
        val rows = queryResponse.rows
        if (rows != null && rows.isNotEmpty()) {
            // Each row becomes its cell values in column order; a row with no cells becomes an
            // empty list.
            return rows.map { row ->
                (row.f ?: emptyList()).map { it.v }
            }
        } else {
            return emptyList()
        }
    }

    // Returns the table's stored size in bytes from its metadata, without scanning data.
    public fun getTableSize(tableName: String): Long {
        val fqt = FullyQualifiedTable.builder(this).build(tableName)
        val table =
            apiAdapter!!.tables()
                .get(fqt.project, fqt.dataset, fqt.tableName)
                .execute()
        return table.numBytes!!
    }

    // Checks the status before any sleep, so an already finished job returns at once.
    @Throws(IOException::class, InterruptedException::class)
    private fun waitForJobGeneric(
        jobRef: JobReference,
        waitTimeout: Long = DEFAULT_WAIT_TIMEOUT,
    ) {
        var iterations = 0
        var totalSlept: Long = 0
        while (!isJobDone(jobRef)) {
            // Sleeps 50, 100, 200, 400, 800 ms and then 800 ms each time, since the shift is
            // capped at 4. Cumulative totals are 50, 150, 350, 750, 1550, then +800 each.
            val sleepFor = 50 * (1 shl min(iterations++, 4))
            totalSlept += sleepFor.toLong()
            // The check runs before sleeping, so it throws as soon as the next planned sleep would
            // push the total past waitTimeout.
            if (totalSlept > waitTimeout) {
                throw IOException("Timed out waiting for copy job to complete")
            }
            Thread.sleep(sleepFor.toLong())
        }
    }

    // Only the DONE state counts; a failed job is also DONE, so callers check errorResult.
    @Throws(IOException::class)
    private fun isJobDone(jobRef: JobReference): Boolean =
        getJobStatus(jobRef).state == "DONE"

    // Looks the job up under the default project and the reference's location.
    private fun getJobStatus(jobRef: JobReference): JobStatus =
        apiAdapter!!.jobs()
            .get(defaultProjectId, jobRef.jobId)
            .setLocation(jobRef.location)
            .execute()
            .status

    @Throws(IOException::class, SQLException::class)
    private fun copyTableAsync(
        fromName: String,
        toName: String,
        overwrite: Boolean,
    ): JobReference {
        val fromTable = getTableRef(fromName)
        val toTable = getTableRef(toName)
        // WRITE_EMPTY makes the copy fail when the destination already holds data; WRITE_TRUNCATE
        // replaces it.
        val copyConfig =
            JobConfigurationTableCopy()
                .setSourceTable(fromTable)
                .setDestinationTable(toTable)
                .setWriteDisposition(if (overwrite) "WRITE_TRUNCATE" else "WRITE_EMPTY")
        val jobConf = JobConfiguration().setCopy(copyConfig)
        val jobRef = executeJob(jobConf)
        // The destination dataset supplies the region for later status calls.
        return setJobLocationFromDataset(jobRef, toTable.projectId, toTable.datasetId)
    }

    // The job id is generated on the client and the locally built reference is returned, not the
    // server's; it holds only the id, so later calls pass defaultProjectId explicitly.
    @Throws(IOException::class)
    private fun executeJob(jobConf: JobConfiguration): JobReference {
        val job = Job().setConfiguration(jobConf).setJobReference(makeJobReference())
        apiAdapter!!.jobs().insert(defaultProjectId, job).execute()
        return job.jobReference
    }

    // Recurses into RECORD fields under nested_fields. The result is a HashMap, so the schema's
    // column order is not kept.
    private fun extractSchemaRec(schema: TableCommonSchema): MutableMap<String, Map<String, Any?>> {
        val ret = HashMap<String, Map<String, Any?>>()
        for (tfs: TableFieldSchema in schema.fields) {
            val props = HashMap<String, Any?>()
            val type = tfs.type
            val mode = tfs.mode
            val description = tfs.description
            props["type"] = type
            props["repeated"] = ("REPEATED" == mode)
            props["description"] = description
            if ("RECORD" == type) {
                props["nested_fields"] = extractSchemaRec(TableCommonSchema(tfs))
            }
            ret[tfs.name] = props
        }
        return ret
    }

    // A random UUID gives each submitted job a distinct id.
    private fun makeJobReference(): JobReference = JobReference().setJobId(UUID.randomUUID().toString())

    @Throws(SQLException::class)
    private fun getTableRef(tableName: String): TableReference =
        FullyQualifiedTable.builder(this).build(tableName).toTableRef()

    // Runs the query synchronously through jobs.query under the default project, with the given
    // dry-run and syntax flags.
    @Throws(IOException::class)
    public fun runQuery(
        querySql: String?,
        dryRun: Boolean,
        useLegacySql: Boolean,
    ): QueryResponse {
        val queryRequest = QueryRequest().setDryRun(dryRun).setQuery(querySql)
        queryRequest.setUseLegacySql(useLegacySql)
        if (defaultDataSet != null) {
            queryRequest.setDefaultDataset(
                DatasetReference().setDatasetId(defaultDataSet).setProjectId(defaultDataSetProjectId),
            )
        }
        return apiAdapter!!.jobs().query(defaultProjectId, queryRequest).execute()
    }

    // Uses the instance's legacy-SQL setting.
    @Throws(IOException::class)
    public fun runQuery(
        querySql: String?,
        dryRun: Boolean,
    ): QueryResponse = runQuery(querySql, dryRun, useLegacySql)

    /**
     * Reads the header row of a CSV, deduplicates any repeated column names,
     * and returns a new InputStream with the fixed header prepended to the
     * unread remainder of the original stream.
     */
    private fun ensureUniqueCsvHeaders(originalStream: InputStream): InputStream {
        val headerBuffer = ByteArrayOutputStream()
        // Reads one byte at a time so that nothing past the header's newline is consumed; the
        // newline byte never occurs inside a multi-byte UTF-8 character.
        var byteRead = originalStream.read()
        while (byteRead != -1 && byteRead.toChar() != '\n') {
            headerBuffer.write(byteRead)
            byteRead = originalStream.read()
        }

        // An empty stream is returned as is, since it has no header to fix.
        if (headerBuffer.size() == 0 && byteRead == -1) return originalStream

        val headerString = headerBuffer.toString(Charsets.UTF_8.name())
        val fixedHeader = deduplicateHeaderString(headerString)
        val fixedHeaderBytes = (fixedHeader + "\n").toByteArray(Charsets.UTF_8)

        // byteRead is either '\n' (consumed) or -1. We don't push it back because
        // we want the newline for the header, not the beginning of the first row.
        return SequenceInputStream(
            ByteArrayInputStream(fixedHeaderBytes),
            originalStream,
        )
    }

    // Normalizes every header name, not only duplicates, by turning characters other than letters,
    // digits and underscore into _ and lowercasing. Repeats get a count suffix: Name, name, first
    // name become name, name_2, first_name.
    private fun deduplicateHeaderString(header: String): String {
        val cols = parseHeaderRow(header)
        val seenNormalized = linkedMapOf<String, Int>()

        return cols.joinToString(",") { col ->
            val trimmed = col.trim()
            val rawName = trimmed.removeSurrounding("\"")

            val normalizedForComparison =
                rawName.replace(Regex("[^a-zA-Z0-9_]"), "_").lowercase()

            val count = seenNormalized.getOrDefault(normalizedForComparison, 0)
            seenNormalized[normalizedForComparison] = count + 1

            val newName =
                if (count > 0) {
                    val suffix = count + 1
                    "${normalizedForComparison}_$suffix"
                } else {
                    normalizedForComparison
                }

            // Names that were quoted in the input are quoted again in the output.
            if (trimmed.startsWith("\"")) "\"$newName\"" else newName
        }
    }

    // Splits on commas outside quotes and keeps the quote characters in the fields. Example:
    // a,"b,c",d gives [a, "b,c", d]; a doubled quote toggles twice and stays in the field. The
    // result always has at least one element, and a trailing comma adds an empty last field.
    private fun parseHeaderRow(row: String): List<String> {
        val result = ArrayList<String>()

        val currentField = StringBuilder()
        var inQuotes = false

        var i = 0
        while (i < row.length) {
            val charAt = row[i]

            if (charAt == '\"') {
                inQuotes = !inQuotes
                currentField.append(charAt)
            } else if (charAt == ',' && !inQuotes) {
                result.add(currentField.toString())
                currentField.clear()
            } else {
                currentField.append(charAt)
            }
            i++
        }
        result.add(currentField.toString())

        return result
    }

    /**
     * Format is
     * <p>
     * {"field_name": {"repeated":True/False, "type": "string", "schema": {"field_name": {}, "field_name2":
     * {} }...}, "field_name2": ....}
     */
    private fun getFieldsRec(schema: Map<*, *>): List<TableFieldSchema> {
        val tableFields = ArrayList<TableFieldSchema>()
        val iter = schema.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            val key = entry.key
            val schemaValue = entry.value!!
            var fieldType: String? = null
            var mode = "NULLABLE"
            if (schemaValue is Map<*, *>) {
                val repeated = schemaValue["repeated"]
                // Mode is NULLABLE unless repeated is exactly true.
                mode = if (repeated != null && repeated as Boolean) "REPEATED" else mode
                val nestedSchema = schemaValue["schema"] as Map<*, *>?
                if (nestedSchema != null) {
                    val nestedFields = getFieldsRec(nestedSchema)
                    val nestedFieldInfo =
                        TableFieldSchema()
                            .setName(key as String)
                            .setType("RECORD")
                            .setMode(mode)
                            .setFields(nestedFields)
                    tableFields.add(nestedFieldInfo)
                    continue
                }
                fieldType = schemaValue["type"] as String?
            } else {
                fieldType = schemaValue as String?
            }
            val fieldInfo =
                TableFieldSchema()
                    .setName(key as String)
                    .setType(fieldType)
                    .setMode(mode)
            tableFields.add(fieldInfo)
        }
        return tableFields
    }

    // Lets extractSchemaRec read fields from either a table's schema or a RECORD field; any other
    // object fails with ClassCastException.
    private class TableCommonSchema(
        private val schemaObj: Any,
    ) {
        val fields: List<TableFieldSchema>
            get() =
                if (schemaObj is TableFieldSchema) {
                    schemaObj.fields
                } else {
                    (schemaObj as TableSchema).fields
                }
    }

    public companion object {
        /**
         * Default cap for table and model listing.
         */
        private const val MAX_TABLE_DATA_API_LIMIT = 100_000
        /**
         * Default cap for project and dataset listing.
         */
        private const val MAX_LIST_API_LIMIT = 10_000
        private const val DEFAULT_WAIT_TIMEOUT: Long = 3_600_000 // One hour in ms.

        /**
         * Pseudo-column names added by getNestedSchemaOfTable for ingestion-time partitioned
         * tables.
         */
        private const val PARTITIONDATE = "_PARTITIONDATE"
        private const val PARTITIONTIME = "_PARTITIONTIME"
    }
}
