package com.brilator

import com.velrilin.BluetoothService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** The token and the settings the screens keep (jobs 8, 17). */
class SettingsAndTokenTest : AppCase() {
    private fun webViewMessages() = host.events.filter { it.first == "WebViewMessage" }.map { it.second as Map<*, *> }

    @Test
    fun tokenIsSavedAndReported() {
        host.startApp()
        assertEquals(mapOf("exists" to false, "length" to 0, "preview" to ""), host.call("checkTokenExists").value)

        host.call("saveToken", "0123456789abcdefghijKLMN")
        assertEquals(mapOf("exists" to true, "length" to 24, "preview" to "0123456789abcdefghij"), host.call("checkTokenExists").value)

        assertEquals("테스트 토큰 저장 완료", host.call("testTokenSave").value)
        assertEquals("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.test.token.for.velrilin.app", storage.getAccessToken())
    }

    @Test
    fun settingsHaveTheirDefaultsAndAreStoredAndReported() {
        host.startApp()
        assertEquals(mapOf("autoCollectionEnabled" to true, "fallAlertEnabled" to true, "locationTrackingEnabled" to false), host.call("getAllSettings").value)
        assertEquals(true, host.call("getLocationAlertEnabled").value)

        host.call("setFallAlertEnabled", false)
        assertNull(host.service(BluetoothService::class.java))
        host.call("setAutoCollectionEnabled", false)
        assertNotNull(host.service(BluetoothService::class.java))
        host.call("setLocationAlertEnabled", false)

        assertFalse(storage.isFallAlertEnabled())
        assertFalse(storage.isAutoCollectionEnabled())
        assertEquals(false, host.call("getLocationAlertEnabled").value)
        assertEquals(
            mapOf("type" to "SETTINGS", "action" to "SETTING_UPDATED", "data" to mapOf("settingType" to "AUTO_COLLECTION", "enabled" to false, "success" to true)),
            webViewMessages()[2],
        )
        host.call("getAllSettings")
        assertEquals(
            mapOf("type" to "SETTINGS", "action" to "CURRENT_SETTINGS",
                "data" to mapOf("autoCollectionEnabled" to false, "fallAlertEnabled" to false, "locationTrackingEnabled" to false)),
            webViewMessages().last(),
        )
    }
}
