/*
 * Stand-in for Cloud Spanner, which can't be had here (nor its emulator). It serves, over plain
 * gRPC on the client's own service classes, the calls a JDBC connect, a query, a DML statement, a
 * DDL statement and close make: sessions, SQL with its parameters, transactions as the client asks
 * for them, and database DDL. SQL runs in one in-memory H2 database after Spanner's types and
 * PRIMARY KEY clause are turned into H2's; every transaction writes at once. It binds 127.0.0.1 only.
 */
package com.valdavio.jdbc.stubs.spanner

import com.google.longrunning.GetOperationRequest
import com.google.longrunning.Operation
import com.google.longrunning.OperationsGrpc
import com.google.protobuf.Any as AnyMessage
import com.google.protobuf.ByteString
import com.google.protobuf.Empty
import com.google.protobuf.ListValue
import com.google.protobuf.NullValue
import com.google.protobuf.Timestamp
import com.google.protobuf.Value
import com.google.spanner.admin.database.v1.DatabaseAdminGrpc
import com.google.spanner.admin.database.v1.UpdateDatabaseDdlMetadata
import com.google.spanner.admin.database.v1.UpdateDatabaseDdlRequest
import com.google.spanner.v1.BatchCreateSessionsRequest
import com.google.spanner.v1.BatchCreateSessionsResponse
import com.google.spanner.v1.BeginTransactionRequest
import com.google.spanner.v1.CommitRequest
import com.google.spanner.v1.CommitResponse
import com.google.spanner.v1.CreateSessionRequest
import com.google.spanner.v1.DeleteSessionRequest
import com.google.spanner.v1.ExecuteSqlRequest
import com.google.spanner.v1.PartialResultSet
import com.google.spanner.v1.ResultSet
import com.google.spanner.v1.ResultSetMetadata
import com.google.spanner.v1.ResultSetStats
import com.google.spanner.v1.RollbackRequest
import com.google.spanner.v1.Session
import com.google.spanner.v1.SpannerGrpc
import com.google.spanner.v1.StructType
import com.google.spanner.v1.Transaction
import com.google.spanner.v1.Type
import com.google.spanner.v1.TypeCode
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetAddress
import java.net.InetSocketAddress
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.Types
import java.time.Instant
import java.util.UUID

class SpannerStubServer(port: Int = 0) : AutoCloseable {
    private val h2: Connection = DriverManager.getConnection(
        "jdbc:h2:mem:spanner-${UUID.randomUUID()};DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
    ).apply {
        createStatement().use {
            it.execute("CREATE TABLE SPANNER_DATABASE_OPTIONS (OPTION_NAME VARCHAR, OPTION_VALUE VARCHAR)")
            it.execute("INSERT INTO SPANNER_DATABASE_OPTIONS VALUES ('database_dialect', 'GOOGLE_STANDARD_SQL')")
        }
    }
    private val operations = mutableMapOf<String, Operation>()
    private val server = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .addService(SpannerService()).addService(AdminService()).addService(OperationsService()).build().start()

    val port: Int get() = server.port

    override fun close() {
        server.shutdownNow()
        h2.close()
    }

    private fun <T> reply(observer: StreamObserver<T>, work: () -> T) {
        val result = try {
            work()
        } catch (e: SQLException) {
            // Every SQL failure becomes INVALID_ARGUMENT, where Spanner uses codes such as
            // NOT_FOUND or ALREADY_EXISTS for those cases.
            return observer.onError(Status.INVALID_ARGUMENT.withDescription(e.message).asRuntimeException())
        }
        observer.onNext(result)
        observer.onCompleted()
    }

    /**
     * Sessions are made for any database name without checking that it exists, where Spanner
     * answers NOT_FOUND, and they are not tracked, so deleteSession has nothing to remove.
     */
    private fun session(database: String) = Session.newBuilder().setName("$database/sessions/${UUID.randomUUID()}").build()

    private fun transactionId() = ByteString.copyFromUtf8(UUID.randomUUID().toString())

    private fun now() = Instant.now().let { Timestamp.newBuilder().setSeconds(it.epochSecond).setNanos(it.nano).build() }

    /** Runs the SQL with its parameters and gives Spanner's result: rows, or the DML row count. */
    @Synchronized
    private fun execute(request: ExecuteSqlRequest): ResultSet {
        val names = mutableListOf<String>()
        val sql = PARAMETER.replace(request.sql.replace(DATABASE_OPTIONS, "SPANNER_DATABASE_OPTIONS")) {
            if (it.groupValues[1].isEmpty()) it.value else "?".also { _ -> names += it.groupValues[1] }
        }
        val metadata = ResultSetMetadata.newBuilder()
        if (request.transaction.hasBegin()) metadata.setTransaction(Transaction.newBuilder().setId(transactionId()).setReadTimestamp(now()))
        if (request.transaction.singleUse.hasReadOnly()) metadata.setTransaction(Transaction.newBuilder().setReadTimestamp(now()))
        h2.prepareStatement(sql).use { statement ->
            names.forEachIndexed { i, name ->
                val value = request.params.fieldsMap[name]
                // Parameters are bound from their value alone, ignoring the request's param types,
                // so an INT64 sent as a string is bound as a string.
                statement.setObject(i + 1, if (value == null || value.hasNullValue()) null else if (value.hasStringValue()) value.stringValue
                    else if (value.hasBoolValue()) value.boolValue else value.numberValue)
            }
            if (!statement.execute()) {
                return ResultSet.newBuilder().setMetadata(metadata)
                    .setStats(ResultSetStats.newBuilder().setRowCountExact(statement.updateCount.toLong())).build()
            }
            statement.resultSet.use { rs ->
                val meta = rs.metaData
                val types = (1..meta.columnCount).map { meta.getColumnType(it) }
                val rowType = StructType.newBuilder()
                types.forEachIndexed { i, type ->
                    val code = when (type) {
                        // DATE, TIMESTAMP and other unlisted columns are reported as STRING, where
                        // Spanner gives each its own type code.
                        Types.BIGINT, Types.INTEGER, Types.SMALLINT, Types.TINYINT -> TypeCode.INT64
                        Types.DOUBLE, Types.FLOAT, Types.REAL -> TypeCode.FLOAT64
                        Types.BOOLEAN -> TypeCode.BOOL
                        Types.NUMERIC, Types.DECIMAL -> TypeCode.NUMERIC
                        else -> TypeCode.STRING
                    }
                    rowType.addFieldsBuilder().setName(meta.getColumnLabel(i + 1)).setType(Type.newBuilder().setCode(code))
                }
                val result = ResultSet.newBuilder().setMetadata(metadata.setRowType(rowType))
                while (rs.next()) {
                    result.addRows(ListValue.newBuilder().addAllValues(types.indices.map { i ->
                        val value = rs.getObject(i + 1)
                        when {
                            value == null -> Value.newBuilder().setNullValue(NullValue.NULL_VALUE).build()
                            value is Boolean -> Value.newBuilder().setBoolValue(value).build()
                            value is Double || value is Float -> Value.newBuilder().setNumberValue((value as Number).toDouble()).build()
                            else -> Value.newBuilder().setStringValue(rs.getString(i + 1)).build()
                        }
                    }))
                }
                return result.build()
            }
        }
    }

    /** Turns Spanner DDL into H2's: its types, and the PRIMARY KEY clause after the columns. */
    private fun h2Ddl(statement: String): String {
        var ddl = statement
        // Only these five types are translated, and lengths such as STRING(10) are dropped, so H2
        // enforces no length limit where Spanner would.
        for ((spanner, h2Type) in TYPES) ddl = ddl.replace(Regex("\\b$spanner\\b(\\(\\s*(MAX|\\d+)\\s*\\))?", RegexOption.IGNORE_CASE), h2Type)
        return Regex("""\)\s*PRIMARY\s+KEY\s*(\([^)]*\))\s*$""", RegexOption.IGNORE_CASE).replace(ddl) { ", PRIMARY KEY ${it.groupValues[1]})" }
    }

    private inner class SpannerService : SpannerGrpc.SpannerImplBase() {
        override fun createSession(request: CreateSessionRequest, observer: StreamObserver<Session>) =
            reply(observer) { session(request.database) }

        override fun batchCreateSessions(request: BatchCreateSessionsRequest, observer: StreamObserver<BatchCreateSessionsResponse>) =
            reply(observer) {
                BatchCreateSessionsResponse.newBuilder().addAllSession((1..request.sessionCount).map { session(request.database) }).build()
            }

        override fun deleteSession(request: DeleteSessionRequest, observer: StreamObserver<Empty>) = reply(observer) { Empty.getDefaultInstance() }

        override fun executeSql(request: ExecuteSqlRequest, observer: StreamObserver<ResultSet>) = reply(observer) { execute(request) }

        override fun executeStreamingSql(request: ExecuteSqlRequest, observer: StreamObserver<PartialResultSet>) = reply(observer) {
            val result = execute(request)
            PartialResultSet.newBuilder().setMetadata(result.metadata).setStats(result.stats)
                .addAllValues(result.rowsList.flatMap { it.valuesList }).setLast(true).build()
        }

        /**
         * Transaction ids are random and never checked at commit, where Spanner rejects an unknown
         * transaction.
         */
        override fun beginTransaction(request: BeginTransactionRequest, observer: StreamObserver<Transaction>) =
            reply(observer) { Transaction.newBuilder().setId(transactionId()).setReadTimestamp(now()).build() }

        override fun commit(request: CommitRequest, observer: StreamObserver<CommitResponse>) = reply(observer) {
            if (request.mutationsCount > 0) throw SQLException("Mutations are not served by this stand-in")
            CommitResponse.newBuilder().setCommitTimestamp(now()).build()
        }

        override fun rollback(request: RollbackRequest, observer: StreamObserver<Empty>) = reply(observer) { Empty.getDefaultInstance() }
    }

    private inner class AdminService : DatabaseAdminGrpc.DatabaseAdminImplBase() {
        override fun updateDatabaseDdl(request: UpdateDatabaseDdlRequest, observer: StreamObserver<Operation>) = reply(observer) {
            synchronized(this@SpannerStubServer) {
                h2.createStatement().use { statement -> request.statementsList.forEach { statement.execute(h2Ddl(it)) } }
            }
            val metadata = UpdateDatabaseDdlMetadata.newBuilder().setDatabase(request.database).addAllStatements(request.statementsList)
                .addCommitTimestamps(now())
            // The DDL operation is returned already done, where Spanner usually gives back an
            // operation still in progress.
            Operation.newBuilder().setName("${request.database}/operations/${UUID.randomUUID()}").setDone(true)
                .setMetadata(AnyMessage.pack(metadata.build())).setResponse(AnyMessage.pack(Empty.getDefaultInstance())).build()
                .also { operations[it.name] = it }
        }
    }

    private inner class OperationsService : OperationsGrpc.OperationsImplBase() {
        override fun getOperation(request: GetOperationRequest, observer: StreamObserver<Operation>) {
            val operation = operations[request.name] ?: return observer.onError(Status.NOT_FOUND.asRuntimeException())
            reply(observer) { operation }
        }
    }

    companion object {
        private val DATABASE_OPTIONS = Regex("""\binformation_schema\.database_options\b""", RegexOption.IGNORE_CASE)
        private val PARAMETER = Regex("""'(?:[^'\\]|\\.)*'|@(\w+)""")
        private val TYPES = listOf(
            "INT64" to "BIGINT", "FLOAT64" to "DOUBLE PRECISION", "BOOL" to "BOOLEAN", "STRING" to "VARCHAR", "BYTES" to "VARBINARY",
        )

        @JvmStatic
        fun main(args: Array<String>) {
            val server = SpannerStubServer(args.firstOrNull()?.toInt() ?: 9010)
            println("Cloud Spanner stand-in listening at 127.0.0.1:${server.port}")
            Thread.currentThread().join()
        }
    }
}
