package com.valdavio.jdbc.drivers.hive2_v1_x

import java.net.InetAddress
import java.net.ServerSocket
import java.sql.DriverManager
import java.sql.SQLTimeoutException
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertFailsWith

class ThreadedHiveDriverV1PlusTest {
    @Test
    fun `a server that never answers ends in SQLTimeoutException after the login timeout`() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            DriverManager.setLoginTimeout(2)
            try {
                assertFailsWith<SQLTimeoutException> {
                    ThreadedHiveDriverV1Plus().connect("jdbc:hive2://127.0.0.1:${silent.localPort}/default;auth=noSasl", Properties())
                }
            } finally {
                DriverManager.setLoginTimeout(0)
            }
        }
    }
}
