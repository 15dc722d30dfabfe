package com.brilator

import com.velrilin.LogManager
import org.junit.Assert.assertEquals
import org.junit.Test

/** The server log (job 18). */
class LogManagerTest : AppCase() {
    @Test
    fun infoWarnAndErrorGoToTheServerWithTheTokenOnlyWhenOneIsSaved() {
        val log = LogManager.getInstance(host.app)
        log.info("before the token")
        storage.saveAccessToken("token-1")

        log.debug("debug")
        log.info("info", "A")
        log.warn("warn", "B")
        log.error("error", "C")
        host.settle()

        val records = server.records("/api/log")
        assertEquals(listOf(mapOf("key" to "A", "logMessage" to "info"), mapOf("key" to "B", "logMessage" to "warn"),
            mapOf("key" to "C", "logMessage" to "error")), records.map { it.fields() }.sortedBy { it["key"].toString() })
        assertEquals(setOf("token-1"), records.map { it.token() }.toSet())
    }
}
