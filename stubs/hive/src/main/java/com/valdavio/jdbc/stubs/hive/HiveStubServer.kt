/*
 * Stand-in for HiveServer2, which can't be had here. It serves the Thrift TCLIService that
 * hive-service 1.2.2 ships over a plain socket (`auth=noSasl`), with the calls that a JDBC
 * connect, a statement and close make: sessions, statements, their status, result metadata and
 * rows. Statements run in one in-memory H2 database, where Hive's STRING type is a VARCHAR. It
 * binds 127.0.0.1 only; other calls fail.
 */
package com.valdavio.jdbc.stubs.hive

import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.Types
import java.util.UUID
import org.apache.hive.service.cli.thrift.TCLIService
import org.apache.hive.service.cli.thrift.TCloseOperationReq
import org.apache.hive.service.cli.thrift.TCloseOperationResp
import org.apache.hive.service.cli.thrift.TCloseSessionReq
import org.apache.hive.service.cli.thrift.TCloseSessionResp
import org.apache.hive.service.cli.thrift.TColumnDesc
import org.apache.hive.service.cli.thrift.TColumnValue
import org.apache.hive.service.cli.thrift.TExecuteStatementReq
import org.apache.hive.service.cli.thrift.TExecuteStatementResp
import org.apache.hive.service.cli.thrift.TFetchResultsReq
import org.apache.hive.service.cli.thrift.TFetchResultsResp
import org.apache.hive.service.cli.thrift.TGetOperationStatusReq
import org.apache.hive.service.cli.thrift.TGetOperationStatusResp
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataReq
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataResp
import org.apache.hive.service.cli.thrift.THandleIdentifier
import org.apache.hive.service.cli.thrift.TI32Value
import org.apache.hive.service.cli.thrift.TI64Value
import org.apache.hive.service.cli.thrift.TOpenSessionReq
import org.apache.hive.service.cli.thrift.TOpenSessionResp
import org.apache.hive.service.cli.thrift.TOperationHandle
import org.apache.hive.service.cli.thrift.TOperationState
import org.apache.hive.service.cli.thrift.TOperationType
import org.apache.hive.service.cli.thrift.TPrimitiveTypeEntry
import org.apache.hive.service.cli.thrift.TProtocolVersion
import org.apache.hive.service.cli.thrift.TRow
import org.apache.hive.service.cli.thrift.TRowSet
import org.apache.hive.service.cli.thrift.TSessionHandle
import org.apache.hive.service.cli.thrift.TStatus
import org.apache.hive.service.cli.thrift.TStatusCode
import org.apache.hive.service.cli.thrift.TStringValue
import org.apache.hive.service.cli.thrift.TTableSchema
import org.apache.hive.service.cli.thrift.TTypeDesc
import org.apache.hive.service.cli.thrift.TTypeEntry
import org.apache.hive.service.cli.thrift.TTypeId
import org.apache.thrift.TException
import org.apache.thrift.server.TThreadPoolServer
import org.apache.thrift.transport.TServerSocket

class HiveStubServer(port: Int = 0) : AutoCloseable {
    private val socket = TServerSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    private val server = TThreadPoolServer(TThreadPoolServer.Args(socket).processor(TCLIService.Processor(Service())))

    val port: Int get() = socket.serverSocket.localPort

    init {
        Thread(server::serve, "hive-stand-in").start()
    }

    override fun close() = server.stop()

    /** A finished statement: its result columns and rows, and how many rows were fetched. */
    private class Operation(val columns: List<TColumnDesc>, val rows: List<TRow>, var fetched: Int = 0)

    private class Service : TCLIService.Iface by unsupported() {
        private val h2: Connection = DriverManager.getConnection("jdbc:h2:mem:hive-${UUID.randomUUID()};DB_CLOSE_DELAY=-1").apply {
            createStatement().use { it.execute("CREATE DOMAIN IF NOT EXISTS STRING AS VARCHAR") }
        }
        private val operations = mutableMapOf<String, Operation>()
        private val ok get() = TStatus(TStatusCode.SUCCESS_STATUS)

        private fun handle() = THandleIdentifier(ByteBuffer.wrap(UUID.randomUUID().toString().toByteArray()), ByteBuffer.allocate(16))

        // Ignores the requested protocol version, user and configuration and always answers V1,
        // where HiveServer2 answers the lower of the client's version and its own.
        override fun OpenSession(req: TOpenSessionReq) =
            TOpenSessionResp(ok, TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1).apply { sessionHandle = TSessionHandle(handle()) }

        // Leaves the session's operations in place; HiveServer2 closes them with the session.
        override fun CloseSession(req: TCloseSessionReq) = TCloseSessionResp(ok)

        // Runs the statement to completion and buffers every row before answering, ignoring
        // runAsync and the configuration overlay, so every later status reads finished;
        // HiveServer2 can run it in the background and report its real state.
        @Synchronized
        override fun ExecuteStatement(req: TExecuteStatementReq): TExecuteStatementResp {
            val operation = try {
                h2.createStatement().use { statement ->
                    if (!statement.execute(req.statement)) Operation(emptyList(), emptyList()) else statement.resultSet.use { rs ->
                        val meta = rs.metaData
                        val types = (1..meta.columnCount).map { meta.getColumnType(it) }
                        // Only H2 integer types keep a Hive type; every other column, decimals,
                        // dates and booleans included, goes to the client as a STRING column.
                        val columns = types.mapIndexed { i, type ->
                            val id = when (type) {
                                Types.INTEGER, Types.SMALLINT, Types.TINYINT -> TTypeId.INT_TYPE
                                Types.BIGINT -> TTypeId.BIGINT_TYPE
                                else -> TTypeId.STRING_TYPE
                            }
                            TColumnDesc(meta.getColumnLabel(i + 1), TTypeDesc(listOf(TTypeEntry.primitiveEntry(TPrimitiveTypeEntry(id)))), i + 1)
                        }
                        val rows = mutableListOf<TRow>()
                        while (rs.next()) rows += TRow(types.mapIndexed { i, type -> value(rs.getObject(i + 1), type) })
                        Operation(columns, rows)
                    }
                }
            } catch (e: SQLException) {
                return TExecuteStatementResp(TStatus(TStatusCode.ERROR_STATUS).apply { errorMessage = e.message; sqlState = e.sqlState })
            }
            val id = handle()
            operations[String(id.getGuid())] = operation
            return TExecuteStatementResp(ok).apply {
                operationHandle = TOperationHandle(id, TOperationType.EXECUTE_STATEMENT, operation.columns.isNotEmpty())
            }
        }

        private fun value(value: Any?, type: Int): TColumnValue = when {
            // A null in any column goes as an unset string value, where HiveServer2 sends an unset
            // value of the column's own type.
            value == null -> TColumnValue.stringVal(TStringValue())
            type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT -> TColumnValue.i32Val(TI32Value().apply { setValue((value as Number).toInt()) })
            type == Types.BIGINT -> TColumnValue.i64Val(TI64Value().apply { setValue((value as Number).toLong()) })
            else -> TColumnValue.stringVal(TStringValue().apply { setValue(value.toString()) })
        }

        override fun GetOperationStatus(req: TGetOperationStatusReq) =
            TGetOperationStatusResp(ok).apply { operationState = TOperationState.FINISHED_STATE }

        @Synchronized
        override fun GetResultSetMetadata(req: TGetResultSetMetadataReq) =
            TGetResultSetMetadataResp(ok).apply { schema = TTableSchema(operation(req.operationHandle).columns) }

        // Ignores the fetch orientation and always continues after the last fetched row, where
        // HiveServer2 also restarts on FETCH_FIRST.
        @Synchronized
        override fun FetchResults(req: TFetchResultsReq): TFetchResultsResp {
            val operation = operation(req.operationHandle)
            val start = operation.fetched
            operation.fetched = minOf(operation.rows.size, start + req.maxRows.toInt())
            return TFetchResultsResp(ok).apply {
                isHasMoreRows = operation.fetched < operation.rows.size
                results = TRowSet(start.toLong(), operation.rows.subList(start, operation.fetched))
            }
        }

        @Synchronized
        override fun CloseOperation(req: TCloseOperationReq): TCloseOperationResp {
            operations.remove(String(req.operationHandle.operationId.getGuid()))
            return TCloseOperationResp(ok)
        }

        private fun operation(handle: TOperationHandle) =
            operations[String(handle.operationId.getGuid())] ?: throw TException("Invalid OperationHandle")
    }

    companion object {
        private fun unsupported(): TCLIService.Iface =
            Proxy.newProxyInstance(TCLIService.Iface::class.java.classLoader, arrayOf(TCLIService.Iface::class.java)) { _, method, _ ->
                throw TException("${method.name} is not served by this stand-in")
            } as TCLIService.Iface

        @JvmStatic
        fun main(args: Array<String>) {
            val server = HiveStubServer(args.firstOrNull()?.toInt() ?: 10000)
            println("HiveServer2 stand-in listening at 127.0.0.1:${server.port}")
        }
    }
}
