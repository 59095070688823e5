/*
 * Wraps a JDBC ResultSetMetaData and answers every standard call by passing it unchanged to the
 * wrapped object, which keeps the same column numbering and exceptions. Its one addition,
 * getColumnMode, asks BigQueryResultSetMetadataHelper for a column's mode string, which the plain
 * interface cannot report.
 */
package com.valdavio.jdbc.drivers.bigquery

import com.google.cloud.bigquery.jdbc.BigQueryResultSetMetadataHelper
import java.sql.ResultSetMetaData
import java.sql.SQLException

/**
 * Holds no state besides metaData, so every answer is computed by the wrapped object at the time
 * of the call.
 */
class BigQueryOfficialResultSetMetaData(private val metaData: ResultSetMetaData) : ResultSetMetaData {
    @Throws(SQLException::class)
    override fun getColumnCount(): Int {
        return metaData.columnCount
    }

    @Throws(SQLException::class)
    override fun isAutoIncrement(column: Int): Boolean {
        return metaData.isAutoIncrement(column)
    }

    @Throws(SQLException::class)
    override fun isCaseSensitive(column: Int): Boolean {
        return metaData.isCaseSensitive(column)
    }

    @Throws(SQLException::class)
    override fun isSearchable(column: Int): Boolean {
        return metaData.isSearchable(column)
    }

    @Throws(SQLException::class)
    override fun isCurrency(column: Int): Boolean {
        return metaData.isCurrency(column)
    }

    /**
     * Returns one of the JDBC constants columnNoNulls, columnNullable or columnNullableUnknown
     * rather than a Boolean.
     */
    @Throws(SQLException::class)
    override fun isNullable(column: Int): Int {
        return metaData.isNullable(column)
    }

    @Throws(SQLException::class)
    override fun isSigned(column: Int): Boolean {
        return metaData.isSigned(column)
    }

    @Throws(SQLException::class)
    override fun getColumnDisplaySize(column: Int): Int {
        return metaData.getColumnDisplaySize(column)
    }

    /**
     * In JDBC the label is the name a query gives a column, for example through AS, and it can
     * differ from getColumnName.
     */
    @Throws(SQLException::class)
    override fun getColumnLabel(column: Int): String? {
        return metaData.getColumnLabel(column)
    }

    @Throws(SQLException::class)
    override fun getColumnName(column: Int): String? {
        return metaData.getColumnName(column)
    }

    @Throws(SQLException::class)
    override fun getSchemaName(column: Int): String? {
        return metaData.getSchemaName(column)
    }

    @Throws(SQLException::class)
    override fun getPrecision(column: Int): Int {
        return metaData.getPrecision(column)
    }

    @Throws(SQLException::class)
    override fun getScale(column: Int): Int {
        return metaData.getScale(column)
    }

    @Throws(SQLException::class)
    override fun getTableName(column: Int): String? {
        return metaData.getTableName(column)
    }

    @Throws(SQLException::class)
    override fun getCatalogName(column: Int): String? {
        return metaData.getCatalogName(column)
    }

    /**
     * The result is a java.sql.Types code, while getColumnTypeName gives the database's own name
     * for the type.
     */
    @Throws(SQLException::class)
    override fun getColumnType(column: Int): Int {
        return metaData.getColumnType(column)
    }

    @Throws(SQLException::class)
    override fun getColumnTypeName(column: Int): String? {
        return metaData.getColumnTypeName(column)
    }

    @Throws(SQLException::class)
    override fun isReadOnly(column: Int): Boolean {
        return metaData.isReadOnly(column)
    }

    @Throws(SQLException::class)
    override fun isWritable(column: Int): Boolean {
        return metaData.isWritable(column)
    }

    @Throws(SQLException::class)
    override fun isDefinitelyWritable(column: Int): Boolean {
        return metaData.isDefinitelyWritable(column)
    }

    @Throws(SQLException::class)
    override fun getColumnClassName(column: Int): String? {
        return metaData.getColumnClassName(column)
    }

    /**
     * Answered by the wrapped object, so this wrapper's own class is never matched against iface.
     */
    @Throws(SQLException::class)
    override fun <T : Any?> unwrap(iface: Class<T>?): T {
        return metaData.unwrap(iface)
    }

    @Throws(SQLException::class)
    override fun isWrapperFor(iface: Class<*>?): Boolean {
        return metaData.isWrapperFor(iface)
    }

    /**
     * Not part of ResultSetMetaData, so callers need a reference typed as this class to reach it.
     * The column number goes to the helper together with the wrapped metadata, not this wrapper.
     */
    fun getColumnMode(column: Int): String {
        return BigQueryResultSetMetadataHelper.getColumnMode(metaData, column)
    }

}
