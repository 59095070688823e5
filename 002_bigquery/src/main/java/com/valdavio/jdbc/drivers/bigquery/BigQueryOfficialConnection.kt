/*
 * Adapts a BigQueryConnection from Google's BigQuery JDBC driver to java.sql.Connection by passing
 * each call straight to the wrapped connection. The three createStatement overloads wrap the
 * returned statement in BigQueryOfficialStatement, while the prepareStatement and prepareCall
 * overloads return the driver's own objects unchanged. The properties at the end use
 * BigQueryConnectionHelper and the connection's default dataset to expose the query dialect, API
 * client, project, dataset and labels, which Connection itself has no way to report. The only
 * state this wrapper holds is the wrapped connection, so every value is read from it at the moment
 * it is asked for.
 */
package com.valdavio.jdbc.drivers.bigquery

import com.google.api.services.bigquery.Bigquery
import com.google.cloud.bigquery.DatasetId
import com.google.cloud.bigquery.jdbc.BigQueryConnection
import com.google.cloud.bigquery.jdbc.BigQueryConnectionHelper
import java.sql.Blob
import java.sql.CallableStatement
import java.sql.Clob
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.NClob
import java.sql.PreparedStatement
import java.sql.SQLWarning
import java.sql.SQLXML
import java.sql.Savepoint
import java.sql.Statement
import java.sql.Struct
import java.util.Properties
import java.util.concurrent.Executor

/**
 * Because nothing is cached here, changes made through the driver's connection object, such as
 * closing it or switching catalog, show up through this wrapper at once.
 */
@Suppress("UNUSED")
class BigQueryOfficialConnection(private val bqConnection: BigQueryConnection) : Connection {
    /**
     * Wraps the driver's statement in BigQueryOfficialStatement, which only the createStatement
     * overloads do; prepared and callable statements come back as the driver's own classes.
     */
    override fun createStatement(): Statement {
        return BigQueryOfficialStatement(bqConnection.createStatement())
    }

    /**
     * The type and concurrency values pass through unchanged, so the driver alone decides whether
     * to accept them.
     */
    override fun createStatement(resultSetType: Int, resultSetConcurrency: Int): Statement {
        return BigQueryOfficialStatement(bqConnection.createStatement(resultSetType, resultSetConcurrency))
    }

    override fun createStatement(resultSetType: Int, resultSetConcurrency: Int, resultSetHoldability: Int): Statement {
        return BigQueryOfficialStatement(bqConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability))
    }

    /**
     * Returns the driver's PreparedStatement as is, without any wrapper from this package.
     */
    override fun prepareStatement(sql: String?): PreparedStatement? {
        return bqConnection.prepareStatement(sql)
    }

    override fun prepareCall(sql: String?): CallableStatement? {
        return bqConnection.prepareCall(sql)
    }

    override fun nativeSQL(sql: String?): String? {
        return bqConnection.nativeSQL(sql)
    }

    /**
     * Kotlin property syntax here calls the Java setter setAutoCommit on the wrapped connection;
     * the other property assignments in this class work the same way.
     */
    override fun setAutoCommit(autoCommit: Boolean) {
        bqConnection.autoCommit = autoCommit
    }

    override fun getAutoCommit(): Boolean {
        return bqConnection.autoCommit
    }

    override fun commit() {
        bqConnection.commit()
    }

    override fun rollback() {
        bqConnection.rollback()
    }

    override fun close() {
        bqConnection.close()
    }

    override fun isClosed(): Boolean {
        return bqConnection.isClosed
    }

    override fun getMetaData(): DatabaseMetaData? {
        return bqConnection.metaData
    }

    override fun setReadOnly(readOnly: Boolean) {
        bqConnection.isReadOnly = readOnly
    }

    override fun isReadOnly(): Boolean {
        return bqConnection.isReadOnly
    }

    /**
     * The catalog is also what projectId and the fallback in dataSetProjectId read, so setting it
     * changes both.
     */
    override fun setCatalog(catalog: String?) {
        bqConnection.catalog = catalog
    }

    override fun getCatalog(): String? {
        return bqConnection.catalog
    }

    override fun setTransactionIsolation(level: Int) {
        bqConnection.transactionIsolation = level
    }

    override fun getTransactionIsolation(): Int {
        return bqConnection.transactionIsolation
    }

    override fun getWarnings(): SQLWarning? {
        return bqConnection.warnings
    }

    override fun clearWarnings() {
        bqConnection.clearWarnings()
    }

    override fun prepareStatement(sql: String?, resultSetType: Int, resultSetConcurrency: Int): PreparedStatement? {
        return bqConnection.prepareStatement(sql, resultSetType, resultSetConcurrency)
    }

    override fun prepareCall(sql: String?, resultSetType: Int, resultSetConcurrency: Int): CallableStatement? {
        return bqConnection.prepareCall(sql, resultSetType, resultSetConcurrency)
    }

    override fun getTypeMap(): MutableMap<String, Class<*>>? {
        return bqConnection.typeMap
    }

    override fun setTypeMap(map: MutableMap<String, Class<*>>?) {
        bqConnection.typeMap = map
    }

    override fun setHoldability(holdability: Int) {
        bqConnection.holdability = holdability
    }

    override fun getHoldability(): Int {
        return bqConnection.holdability
    }

    override fun setSavepoint(): Savepoint? {
        return bqConnection.setSavepoint()
    }

    override fun setSavepoint(name: String?): Savepoint? {
        return bqConnection.setSavepoint(name)
    }

    override fun rollback(savepoint: Savepoint?) {
        bqConnection.rollback(savepoint)
    }

    override fun releaseSavepoint(savepoint: Savepoint?) {
        bqConnection.releaseSavepoint(savepoint)
    }

    override fun prepareStatement(
        sql: String?,
        resultSetType: Int,
        resultSetConcurrency: Int,
        resultSetHoldability: Int
    ): PreparedStatement? {
        return bqConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability)
    }

    override fun prepareCall(
        sql: String?,
        resultSetType: Int,
        resultSetConcurrency: Int,
        resultSetHoldability: Int
    ): CallableStatement? {
        return bqConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability)
    }

    override fun prepareStatement(sql: String?, autoGeneratedKeys: Int): PreparedStatement? {
        return bqConnection.prepareStatement(sql, autoGeneratedKeys)
    }

    override fun prepareStatement(sql: String?, columnIndexes: IntArray?): PreparedStatement? {
        return bqConnection.prepareStatement(sql, columnIndexes)
    }

    override fun prepareStatement(sql: String?, columnNames: Array<out String>?): PreparedStatement? {
        return bqConnection.prepareStatement(sql, columnNames)
    }

    override fun createClob(): Clob? {
        return bqConnection.createClob()
    }

    override fun createBlob(): Blob? {
        return bqConnection.createBlob()
    }

    override fun createNClob(): NClob? {
        return bqConnection.createNClob()
    }

    override fun createSQLXML(): SQLXML? {
        return bqConnection.createSQLXML()
    }

    override fun isValid(timeout: Int): Boolean {
        return bqConnection.isValid(timeout)
    }

    override fun setClientInfo(name: String?, value: String?) {
        bqConnection.setClientInfo(name, value)
    }

    override fun setClientInfo(properties: Properties?) {
        bqConnection.clientInfo = properties
    }

    override fun getClientInfo(name: String?): String? {
        return bqConnection.getClientInfo(name)
    }

    override fun getClientInfo(): Properties? {
        return bqConnection.clientInfo
    }

    override fun createArrayOf(typeName: String?, elements: Array<out Any>?): java.sql.Array? {
        return bqConnection.createArrayOf(typeName, elements)
    }

    override fun createStruct(typeName: String?, attributes: Array<out Any>?): Struct? {
        return bqConnection.createStruct(typeName, attributes)
    }

    override fun setSchema(schema: String?) {
        bqConnection.schema = schema
    }

    override fun getSchema(): String? {
        return bqConnection.schema
    }

    override fun abort(executor: Executor?) {
        bqConnection.abort(executor)
    }

    override fun setNetworkTimeout(executor: Executor?, milliseconds: Int) {
        bqConnection.setNetworkTimeout(executor, milliseconds)
    }

    override fun getNetworkTimeout(): Int {
        return bqConnection.networkTimeout
    }

    /**
     * The request goes to the wrapped connection, so this wrapper's own class plays no part in
     * matching iface.
     */
    override fun <T : Any?> unwrap(iface: Class<T>?): T {
        return bqConnection.unwrap(iface)
    }

    override fun isWrapperFor(iface: Class<*>?): Boolean {
        return bqConnection.isWrapperFor(iface)
    }

    /**
     * Compares the helper's dialect name with BIG_QUERY ignoring case, so big_query also gives
     * true, while any other name or a null dialect gives false.
     */
    val useLegacySql: Boolean
        get() = BigQueryConnectionHelper.getQueryDialect(bqConnection).equals("BIG_QUERY", ignoreCase = true)

    /**
     * Asks the helper for the API client on each read; BigQueryOfficialDriver passes it to
     * BigQueryTools as apiAdapter.
     */
    val bigquery: Bigquery
        get() = BigQueryConnectionHelper.getBigQueryClient(bqConnection)

    /**
     * Declared non-null while catalog comes from Java, so a null catalog makes this getter throw
     * instead of returning null. The value is the raw catalog; the driver turns "__" and "_" back
     * into ':' and '.' afterwards.
     */
    val projectId: String
        get() = bqConnection.catalog

    /**
     * Null when the connection has no default dataset.
     */
    val dataSet: String?
        get() = bqConnection.defaultDataset?.dataset

    /**
     * Falls back to projectId when there is no default dataset or it has no project, giving the
     * untranslated catalog string in that case.
     */
    val dataSetProjectId: String?
        get() = bqConnection.defaultDataset?.project ?: projectId

    /**
     * Read through the helper on each access, so it follows the connection's current labels.
     */
    val labels: Map<String, String>
        get() = BigQueryConnectionHelper.getLabels(bqConnection)
}
