package com.brilator

import com.velrilin.BluetoothModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartupTest : AppCase() {
    @Test
    fun startMountsTheAppRegistersBluetoothModuleAndLogsDeviceInfo() {
        storage.saveAccessToken("token-1")

        val activity = host.startApp()

        assertTrue(host.app is MainApplication)
        assertEquals("brilator", activity.reactActivityDelegate.mainComponentName)
        assertTrue(activity.reactActivityDelegate.reactContext.getNativeModule("BluetoothModule") is BluetoothModule)
        val log = server.records("/api/log").single { it.fields()["key"] == "MainActivity" }
        assertEquals("token-1", log.token())
        assertTrue(log.fields()["logMessage"].toString().endsWith("앱버전: 2.9.3"))
    }
}
