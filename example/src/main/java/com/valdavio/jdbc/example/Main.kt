package com.valdavio.jdbc.example

import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.sql.Driver
import java.sql.SQLException
import java.util.Properties
import kotlin.system.exitProcess

/**
 * Does a host program's part for one driver module: loads the module's classes and the class path
 * its build wrote (`target/classes` and `target/classpath.txt`) in a class loader of its own,
 * creates the named driver class, connects with the URL and the user and password given, runs one
 * SQL statement and prints its rows, or the error the driver gives.
 *
 * Arguments: module folder, driver class, JDBC URL, SQL, and optionally user and password.
 */
fun main(args: Array<String>) {
    exitProcess(run(args, System.out))
}

/** Runs the example and gives its exit code: 0 when the statement ran, 1 on an error, 2 on wrong arguments. */
fun run(args: Array<String>, out: PrintStream): Int {
    // Four to six arguments; a password can only come after a user.
    if (args.size !in 4..6) {
        out.println("usage: <module folder> <driver class> <JDBC URL> <SQL> [user] [password]")
        return 2
    }
    val module = File(args[0])
    // classpath.txt is one line of paths joined by the platform's separator; empty entries, such
    // as from a trailing separator, are dropped.
    val classPath = listOf(File(module, "target/classes")) +
        File(module, "target/classpath.txt").readText().trim().split(File.pathSeparator).filter { it.isNotEmpty() }.map(::File)
    // With the platform loader as parent, this program's own class path stays out of the module's
    // view, so only the module's copies of classes are found.
    val loader = URLClassLoader(classPath.map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())
    // Drivers that look up classes or services through the context loader then find the module's
    // classes.
    Thread.currentThread().contextClassLoader = loader
    val driver = loader.loadClass(args[1]).getDeclaredConstructor().newInstance() as Driver
    val properties = Properties()
    args.getOrNull(4)?.let { properties.setProperty("user", it) }
    args.getOrNull(5)?.let { properties.setProperty("password", it) }
    try {
        // A null from connect means the driver declines the URL; it is reported like a driver
        // error, with exit code 1.
        val connection = driver.connect(args[2], properties) ?: throw SQLException("${args[1]} does not take ${args[2]}")
        connection.use {
            it.createStatement().use { statement ->
                if (!statement.execute(args[3])) {
                    out.println("${statement.updateCount} rows changed")
                    return 0
                }
                statement.resultSet.use { rs ->
                    val columns = 1..rs.metaData.columnCount
                    out.println(columns.joinToString("\t") { i -> rs.metaData.getColumnLabel(i) })
                    // SQL NULL prints as NULL, so it can't be mistaken for an empty string.
                    while (rs.next()) out.println(columns.joinToString("\t") { i -> rs.getString(i) ?: "NULL" })
                }
            }
        }
        return 0
    } catch (e: SQLException) {
        out.println("error: ${e.message}")
        return 1
    }
}
