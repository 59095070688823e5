package com.valdavio.jdbc.drivers.bigquery

import com.google.cloud.bigquery.jdbc.BigQueryStatement
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.SQLWarning
import java.sql.Statement

/**
 * This wraps a plain JDBC Statement. The label accessors cast it to BigQueryStatement, so they
 * throw ClassCastException when the delegate is any other Statement type.
 */
internal class BigQueryOfficialStatement(
    /**
     * The delegated [Statement] object that backs this [BigQueryOfficialStatement]
     */
    private val statement: Statement,
) : Statement {
    /**
     * Sets the extra labels that will be used to label a query job that will be executed in BigQuery.
     *
     * @param labels a map of the label keys and values
     */
    fun setLabels(labels: Map<String, String>) {
        (statement as BigQueryStatement).setExtraLabels(labels)
    }

    /**
     * Keeps track of the most recent [ResultSet] that is returned as a result of a query.
     */
    var mostRecentResultSet: BigQueryOfficialResultSet? = null
        /**
         * Writable only from executeQuery(String). It starts out null and keeps the last wrapper
         * until the next successful executeQuery.
         */
        private set

    /**
     * Executes the query and returns the [BigQueryOfficialResultSet].
     *
     * @param querySql the SQL query to be executed
     * @return the [BigQueryOfficialResultSet] with the results of the query
     */
    override fun executeQuery(querySql: String?): ResultSet {
        // Standard JDBC result walk: execute returns true when the first result is a ResultSet,
        // and false when it is an update count or there are no results. The loop skips update
        // counts until it reaches a ResultSet. It stops when updateCount is -1, which JDBC uses to
        // mean no results remain.
        var statementResult = statement.execute(querySql)
        // This loop only ends by returning a ResultSet or by throwing. A script whose statements
        // return only update counts therefore ends in the SQLException, never in a null result.
        while (true) {
            if (statementResult) {
                val resultSet = statement.resultSet
                // A true result with a null ResultSet is not returned. The loop moves on to the
                // next result instead.
                if (resultSet != null) {
                    return BigQueryOfficialResultSet(resultSet).also {
                        // Only results from executeQuery(String) are recorded here. The execute
                        // overloads and getResultSet leave mostRecentResultSet unchanged, so it
                        // can be stale after those calls.
                        mostRecentResultSet = it
                    }
                }
            } else if (statement.updateCount == -1) {
                // no more results
                throw SQLException("The given SQL statement produced no ResultSet.")
            }
            // Under JDBC, getMoreResults closes the current ResultSet before it advances. That is
            // harmless here, since a non-null ResultSet has already been returned above.
            statementResult = statement.moreResults
        }
    }

    /**
     * Executes the query and returns the [BigQueryOfficialResultSet].
     *
     * @param querySql              the SQL query to be executed
     * @param unlimitedBillingBytes not used; the query is executed as by [executeQuery]
     * @return the [BigQueryOfficialResultSet] with the results of the query
     */
    fun executeQuery(querySql: String, unlimitedBillingBytes: Boolean): ResultSet {
        // unlimitedBillingBytes has no effect. This call behaves exactly like
        // executeQuery(querySql).
        return executeQuery(querySql)
    }

    /**
     * unlimitedBillingBytes has no effect here either. The result follows JDBC execute semantics:
     * true means the first result is a ResultSet.
     */
    fun execute(querySql: String, unlimitedBillingBytes: Boolean): Boolean {
        return statement.execute(querySql)
    }

    /**
     * Gets the current `ResultSet` of the statement, wrapped as a [BigQueryOfficialResultSet].
     *
     * @return the current query `ResultSet`, or null if there is none
     * @throws SQLException when it can't access the current result set
     */
    override fun getResultSet(): ResultSet? = statement.resultSet?.let { BigQueryOfficialResultSet(it) }

    /**
     * Reads straight through to the delegate on every access, so it reflects the most recent
     * setLabels call.
     */
    val extraLabels: Map<String, String>
        /**
         * Gets the extra labels that will be used to label a query job that will be executed in BigQuery.
         *
         * @return a Map with the label keys and their values
         */
        get() = (statement as BigQueryStatement).extraLabels

    /**
     * @inheritDoc
     */
    override fun executeUpdate(sql: String?): Int = statement.executeUpdate(sql)

    /**
     * @inheritDoc
     */
    override fun executeUpdate(
        sql: String?,
        autoGeneratedKeys: Int,
    ): Int = statement.executeUpdate(sql, autoGeneratedKeys)

    /**
     * @inheritDoc
     */
    override fun executeUpdate(
        sql: String?,
        columnIndexes: IntArray?,
    ): Int = statement.executeUpdate(sql, columnIndexes)

    /**
     * @inheritDoc
     */
    override fun executeUpdate(
        sql: String?,
        columnNames: Array<String>?,
    ): Int = statement.executeUpdate(sql, columnNames)

    /**
     * @inheritDoc
     */
    override fun close() {
        // Closing the delegate also closes any ResultSet it produced, including the one held in
        // mostRecentResultSet.
        statement.close()
    }

    /**
     * @inheritDoc
     */
    override fun getMaxFieldSize(): Int = statement.maxFieldSize

    /**
     * @inheritDoc
     */
    override fun setMaxFieldSize(max: Int) {
        statement.maxFieldSize = max
    }

    /**
     * @inheritDoc
     */
    override fun getMaxRows(): Int = statement.maxRows

    /**
     * @inheritDoc
     */
    override fun setMaxRows(max: Int) {
        statement.maxRows = max
    }

    /**
     * @inheritDoc
     */
    override fun setEscapeProcessing(enable: Boolean) {
        statement.setEscapeProcessing(enable)
    }

    /**
     * @inheritDoc
     */
    override fun getQueryTimeout(): Int = statement.queryTimeout

    /**
     * @inheritDoc
     */
    override fun setQueryTimeout(seconds: Int) {
        statement.queryTimeout = seconds
    }

    /**
     * @inheritDoc
     */
    override fun cancel() {
        statement.cancel()
    }

    /**
     * @inheritDoc
     */
    override fun getWarnings(): SQLWarning? = statement.warnings

    /**
     * @inheritDoc
     */
    override fun clearWarnings() {
        statement.clearWarnings()
    }

    /**
     * @inheritDoc
     */
    override fun setCursorName(name: String?) {
        statement.setCursorName(name)
    }

    /**
     * @inheritDoc
     */
    override fun execute(sql: String?): Boolean = statement.execute(sql)

    /**
     * @inheritDoc
     */
    override fun execute(
        sql: String?,
        autoGeneratedKeys: Int,
    ): Boolean = statement.execute(sql, autoGeneratedKeys)

    /**
     * @inheritDoc
     */
    override fun execute(
        sql: String?,
        columnIndexes: IntArray?,
    ): Boolean = statement.execute(sql, columnIndexes)

    /**
     * @inheritDoc
     */
    override fun execute(
        sql: String?,
        columnNames: Array<String>?,
    ): Boolean = statement.execute(sql, columnNames)

    /**
     * @inheritDoc
     */
    override fun getUpdateCount(): Int = statement.updateCount

    /**
     * @inheritDoc
     */
    override fun getMoreResults(): Boolean = statement.moreResults

    /**
     * @inheritDoc
     */
    override fun getMoreResults(current: Int): Boolean = statement.getMoreResults(current)

    /**
     * @inheritDoc
     */
    override fun setFetchDirection(direction: Int) {
        statement.fetchDirection = direction
    }

    /**
     * @inheritDoc
     */
    override fun getFetchDirection(): Int = statement.fetchDirection

    /**
     * @inheritDoc
     */
    override fun setFetchSize(rows: Int) {
        statement.fetchSize = rows
    }

    /**
     * @inheritDoc
     */
    override fun getFetchSize(): Int = statement.fetchSize

    /**
     * @inheritDoc
     */
    override fun getResultSetConcurrency(): Int = statement.resultSetConcurrency

    /**
     * @inheritDoc
     */
    override fun getResultSetType(): Int = statement.resultSetType

    /**
     * @inheritDoc
     */
    override fun addBatch(sql: String?) {
        statement.addBatch(sql)
    }

    /**
     * @inheritDoc
     */
    override fun clearBatch() {
        statement.clearBatch()
    }

    /**
     * @inheritDoc
     */
    override fun executeBatch(): IntArray? = statement.executeBatch()

    /**
     * @inheritDoc
     */
    override fun getConnection(): Connection? = statement.connection

    /**
     * @inheritDoc
     */
    override fun getGeneratedKeys(): ResultSet? = statement.generatedKeys

    /**
     * @inheritDoc
     */
    override fun getResultSetHoldability(): Int = statement.resultSetHoldability

    /**
     * @inheritDoc
     */
    override fun isClosed(): Boolean = statement.isClosed

    /**
     * @inheritDoc
     */
    override fun setPoolable(poolable: Boolean) {
        statement.isPoolable = poolable
    }

    /**
     * @inheritDoc
     */
    override fun isPoolable(): Boolean = statement.isPoolable

    /**
     * @inheritDoc
     */
    override fun closeOnCompletion() {
        statement.closeOnCompletion()
    }

    /**
     * @inheritDoc
     */
    override fun isCloseOnCompletion(): Boolean = statement.isCloseOnCompletion

    /**
     * @inheritDoc
     */
    override fun <T : Any?> unwrap(iface: Class<T>?): T = statement.unwrap(iface)

    /**
     * @inheritDoc
     */
    override fun isWrapperFor(iface: Class<*>?): Boolean = statement.isWrapperFor(iface)
}
