package com.valdavio.jdbc.drivers.snowflake

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.sql.Connection
import java.util.UUID

/**
 * Object for all of the lookml helper methods that aren't a part of the baseline driver's JDBC Driver class
 */
class SnowflakeTools {

    fun loadCSV(
        connection: Connection,
        schema: String,
        tableName: String,
        file: File,
    ) {
        // Dashes are stripped so the UUID forms a plain identifier suffix, making stage and format
        // names unique per upload and letting concurrent uploads into one schema avoid colliding.
        val uploadId = UUID.randomUUID().toString().replace("-", "")
        val baseStageName = "${quoteQualifiedName(schema)}.looker_upload_$uploadId"
        val destFileName = "data.csv.gz"
        // Example: schema "db.sch" gives "@\"DB\".\"SCH\".looker_upload_<id>/data.csv.gz"; the .gz
        // suffix matches the compressed upload.
        val fullStagePath = "@$baseStageName/$destFileName"
        val fileFormatName = "looker_upload_format_$uploadId"

        try {
            uploadToStage(connection, baseStageName, file, destFileName)

            createTableFromStage(connection, schema, tableName, fullStagePath, fileFormatName)

            ingestDataFromStage(connection, schema, tableName, fullStagePath)

        } finally {
            // Runs even when upload, inference or COPY fails, so the stage never outlives this
            // call; IF EXISTS covers failure before the stage was created.
            connection.createStatement().use { it.execute("DROP STAGE IF EXISTS $baseStageName;") }
        }
    }

    private fun uploadToStage(
        connection: Connection,
        stageName: String,
        file: File,
        destFileName: String,
    ) {
        // Create Temp Stage
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TEMPORARY STAGE $stageName
                """.trimIndent()
            )
        }
        // Picks whichever SnowflakeConnection interface the connection wraps, so one build works
        // against either driver API; reflection avoids a compile-time dependency on either class.
        val sfConnectionClass = try {
            // Try V4 first

            val v4Class = Class.forName("net.snowflake.client.api.connection.SnowflakeConnection")
            if (connection.isWrapperFor(v4Class)) v4Class else Class.forName("net.snowflake.client.jdbc.SnowflakeConnection")
        } catch (e: Exception) {
            // If the newer class is absent from the classpath, Class.forName throws and the older
            // interface is used instead.
            Class.forName("net.snowflake.client.jdbc.SnowflakeConnection")
        }

        val sfConnection = connection.unwrap(sfConnectionClass)
        if (sfConnectionClass.name == "net.snowflake.client.api.connection.SnowflakeConnection") {
            // --- V4 Logic ---
            val configClass = Class.forName("net.snowflake.client.api.connection.UploadStreamConfig")
            // Build Config
            val builderMethod = configClass.getMethod("builder")
            val builder = builderMethod.invoke(null)

            val builderClass = Class.forName("net.snowflake.client.api.connection.UploadStreamConfig\$Builder")
            // Enable compression
            builderClass.getMethod("setCompressData", Boolean::class.javaPrimitiveType).invoke(builder, true)

            val config = builderClass.getMethod("build").invoke(builder)

            val uploadStreamMethod = sfConnectionClass.getMethod(
                "uploadStream",
                String::class.java, String::class.java, InputStream::class.java, configClass
            )
            try {
                FileInputStream(file).use { uploadStreamMethod.invoke(sfConnection, stageName, destFileName, it, config) }
            } catch (e: InvocationTargetException) {
                // Reflection wraps the real upload error; rethrowing the cause lets callers see
                // the driver's SQLException rather than InvocationTargetException.
                throw e.cause ?: e
            }
        } else {
            val uploadStreamMethod = sfConnectionClass.getMethod(
                "uploadStream",
                String::class.java,
                String::class.java,
                InputStream::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType
            )

            try {
                // This form takes the stage name, an empty prefix, the stream, the file name on
                // the stage and a compress flag, in that order.
                FileInputStream(file).use { stream ->
                    uploadStreamMethod.invoke(
                        sfConnection,
                        stageName,            // Destination Stage
                        "",                   // Empty string argument
                        stream,               // The Stream
                        destFileName,         // The actual name on the Stage
                        true                  // Compress?
                    )
                }
            } catch (e: InvocationTargetException) {
                throw e.cause ?: e
            }
        }
    }

    /**
     * Creates a reusable File Format logic in Snowflake
     */
    private fun createFileFormat(connection: Connection, schema: String, fileFormatName: String) {
        // Inference reads the header through this format; the COPY parses with the same options
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE OR REPLACE TEMPORARY FILE FORMAT ${quoteQualifiedName(schema)}.$fileFormatName
                TYPE = 'CSV'
                PARSE_HEADER = TRUE
                FIELD_OPTIONALLY_ENCLOSED_BY = '"'
                NULL_IF = ('', 'NULL', 'null')
                ERROR_ON_COLUMN_COUNT_MISMATCH = FALSE;
                """.trimIndent()
            )
        }
    }

    /**
     * Uses Snowflake's native Schema Inference to CREATE the table.
     */
    private fun createTableFromStage(
        connection: Connection,
        schema: String,
        tableName: String,
        fullStagePath: String,
        fileFormatName: String
    ) {
        // First ensure the format exists
        createFileFormat(connection, schema, fileFormatName)

        // This matches BQ's ColumnNameCharacterMap V2 behavior
        // It sanitizes the name (replacing invalid chars with _) and preserves order (ORDER_ID + WITHIN GROUP)
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE OR REPLACE TABLE ${quoteQualifiedName(schema)}.${quoteIdentifier(tableName)}
                    USING TEMPLATE (
                    SELECT ARRAY_AGG(
                        OBJECT_CONSTRUCT(
                            -- This regex mimics BQ's ColumnNameCharacterMap V2 by replacing
                            -- spaces/special chars with underscores to ensure valid SQL identifiers.
                            'COLUMN_NAME', REGEXP_REPLACE(COLUMN_NAME, '[^a-zA-Z0-9_]', '_'),
                            'TYPE', TYPE,
                            'NULLABLE', NULLABLE,
                            'ORDER_ID', ORDER_ID
                        )
                    ) WITHIN GROUP (ORDER BY order_id)
                    FROM TABLE(
                        INFER_SCHEMA(
                            LOCATION => ${quoteLiteral(fullStagePath)},
                            FILE_FORMAT => ${quoteLiteral("${quoteQualifiedName(schema)}.$fileFormatName")},
                            IGNORE_CASE => TRUE                  -- Normalizes headers
                        )
                    )
                );
                """.trimIndent()
            )
        }
    }

    /**
     * Parses the file with the inference format's options, but skips the header and loads by
     * position: the table keeps the file's column order, while matching by name would miss each
     * header that inference renamed, such as "Home Town" for HOME_TOWN.
     */
    private fun ingestDataFromStage(
        connection: Connection,
        schema: String,
        tableName: String,
        fullStagePath: String,
    ) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                COPY INTO ${quoteQualifiedName(schema)}.${quoteIdentifier(tableName)}
                FROM $fullStagePath
                FILE_FORMAT = (TYPE = 'CSV' SKIP_HEADER = 1 FIELD_OPTIONALLY_ENCLOSED_BY = '"'
                    NULL_IF = ('', 'NULL', 'null') ERROR_ON_COLUMN_COUNT_MISMATCH = FALSE)
                """.trimIndent()
            )
        }
    }

    fun dropTable(connection: Connection, schema: String, tableName: String) {
        connection.createStatement().use { statement ->
            statement.execute(
                "DROP TABLE IF EXISTS ${quoteQualifiedName(schema)}.${quoteIdentifier(tableName)};"
            )
        }
    }

    /**
     * Upper-cases before quoting so the quoted name matches Snowflake's default folding of
     * unquoted names; embedded double quotes are doubled. Example: my"t becomes "MY""T".
     */
    private fun quoteIdentifier(name: String): String =
        "\"" + name.uppercase().replace("\"", "\"\"") + "\""

    /**
     * Each dot-separated part is quoted on its own, so "db.sch" becomes "DB"."SCH"; a dot inside a
     * name cannot be expressed.
     */
    private fun quoteQualifiedName(name: String): String =
        name.split('.').joinToString(".") { quoteIdentifier(it) }

    /**
     * Backslashes are doubled before quotes because Snowflake string literals treat backslash as
     * an escape.
     */
    private fun quoteLiteral(value: String): String =
        "'" + value.replace("\\", "\\\\").replace("'", "''") + "'"

    //  Parses "DB.SCH" into Pair("SCH", "DB.INFORMATION_SCHEMA.TABLES")
    //  If no DB is present, defaults to "INFORMATION_SCHEMA.TABLES"
    private fun parseFullSchemaWithTable(fullSchema: String): Pair<String, String> {
        // find is unanchored, so "a.b.c" yields db "a" and schema "b"; only the first two parts
        // are used.
        val regex = Regex("([^.]+)\\.([^.]+)")
        val matchResult = regex.find(fullSchema)

        // Variables to hold the split parts
        val (extractedDB, extractedSchema) = if (matchResult != null) {
            val (db, sch) = matchResult.destructured
            Pair(db, sch)
        } else {
            // Fallback: Assume whole string is just Schema (e.g. "PUBLIC")
            Pair("", fullSchema)
        }

        // Logic: Determine the correct METADATA view path
        val infoSchemaTable: String

        // A blank DB means the query runs against the session's current database.
        if (extractedDB.isNotBlank()) {
            // Case: Fully Qualified ("DB.SCH")
            // Result: "DB.INFORMATION_SCHEMA.TABLES"
            infoSchemaTable = "$extractedDB.INFORMATION_SCHEMA.TABLES"
        } else {
            // Case: Implicit/Short ("SCH")
            // Result: "INFORMATION_SCHEMA.TABLES" (Defaults to current DATABASE context)
            infoSchemaTable = "INFORMATION_SCHEMA.TABLES"
        }
        return Pair(extractedSchema, infoSchemaTable)
    }

    /**
     * Determines if a Snowflake table already exists by querying INFORMATION_SCHEMA
     */
    fun tableExists(connection: Connection, schema: String, tableName: String): Boolean {
        // The INFORMATION_SCHEMA view path is spliced into the SQL, while the values compared stay
        // bound parameters.
        val (parsedSchema, infoSchemaTable) = parseFullSchemaWithTable(schema)
        connection.prepareStatement(
            """
                SELECT COUNT(*)
                FROM $infoSchemaTable
                WHERE TABLE_NAME = ?
                AND TABLE_SCHEMA = ?
                """.trimIndent()
        ).use { statement ->
            statement.setString(1, tableName.uppercase())
            // Upper-casing matches how quoteIdentifier stored the names, since INFORMATION_SCHEMA
            // compares exactly.
            statement.setString(2, parsedSchema.uppercase())
            statement.executeQuery().use { resultSet ->
                return if (resultSet.next()) {
                    // COUNT(*) always returns one row, so the else branch is only defensive.
                    resultSet.getInt(1) > 0
                } else false
            }
        }
    }

    /**
     * Gets the size of the Snowflake table in bytes
     */
    fun getTableSize(connection: Connection, schema: String, tableName: String): Long {
        val (parsedSchema, infoSchemaTable) = parseFullSchemaWithTable(schema)
        connection.prepareStatement(
            """
                SELECT SUM(BYTES)
                FROM $infoSchemaTable
                WHERE TABLE_NAME = ?
                AND TABLE_SCHEMA = ?
                """.trimIndent()
        ).use { statement ->
            statement.setString(1, tableName.uppercase())
            statement.setString(2, parsedSchema.uppercase())
            statement.executeQuery().use { resultSet ->
                return if (resultSet.next()) {
                    // SUM over no matching rows gives SQL NULL, which getLong reads as 0.
                    resultSet.getLong(1)
                } else 0L
            }
        }
    }

    /**
     * Sets the expiration settings on a temporary snowflake table.
     */
    fun setTableExpiration(connection: Connection, schema: String, tableName: String, retentionDays: Int) {
        // Days are inserted as an Int, so only numeric text reaches the SQL.
        connection.createStatement().use { statement ->
            statement.execute(
                """
                ALTER TABLE ${quoteQualifiedName(schema)}.${quoteIdentifier(tableName)} SET DATA_RETENTION_TIME_IN_DAYS = $retentionDays;
                """.trimIndent()
            )
        }
    }

    fun clearTableExpiration(connection: Connection, schema: String, tableName: String) {
        // Zero days of retention turns Time Travel off for the table rather than restoring a
        // default.
        setTableExpiration(connection, schema, tableName, 0)
    }

    /**
     * Gets the expiration settings on a temporary snowflake table as days
     */
    fun getTableExpirationAsDays(connection: Connection, schema: String, tableName: String): Long {
        val (parsedSchema, infoSchemaTable) = parseFullSchemaWithTable(schema)
        connection.prepareStatement(
            """
                SELECT RETENTION_TIME
                FROM $infoSchemaTable
                WHERE TABLE_NAME = ?
                AND TABLE_SCHEMA = ?
                """.trimIndent()
        ).use { statement ->
            statement.setString(1, tableName.uppercase())
            statement.setString(2, parsedSchema.uppercase())
            statement.executeQuery().use { resultSet ->
                return if (resultSet.next()) {
                    // A missing table yields no row and thus 0, the same value as a table with
                    // retention cleared.
                    resultSet.getLong(1)
                } else 0L
            }
        }
    }
}
