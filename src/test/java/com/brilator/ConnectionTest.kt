package com.brilator

import com.velrilin.BluetoothService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** connectShoes, refresh, disconnect and the status queries (jobs 9, 10, 14, 16). */
class ConnectionTest : AppCase() {
    @Test
    fun connectShoesStoresScansConnectsBothAndStartsTheService() {
        val reply = connectedApp()

        assertEquals(true, reply.value)
        assertEquals(LEFT, storage.getLeftMac())
        assertEquals(RIGHT, storage.getRightMac())
        assertEquals(
            listOf("LEFT SCANNING", "RIGHT SCANNING", "LEFT FOUND", "RIGHT FOUND", "LEFT CONNECTING", "LEFT CONNECTING",
                "RIGHT CONNECTING", "RIGHT CONNECTING", "LEFT CONNECTED", "RIGHT CONNECTED"),
            statuses(),
        )
        val attempt = host.events.single { it.first == "onConnectionStatus" }.second as Map<*, *>
        assertEquals("CONNECTION_ATTEMPT", attempt["type"])
        assertNotNull(host.service(BluetoothService::class.java))
        assertEquals("L: 연결 | R: 연결 | 자동 수집 활성화", host.notification)
    }

    @Test
    fun connectShoesResolvesFalseWhenAShoeIsNotFound() {
        host.bluetoothOn()
        host.grantPermissions()
        host.switchOnShoe(LEFT, 3900, LEFT_DATA)
        host.startApp()

        val reply = host.call("connectShoes", LEFT, RIGHT)
        host.waitSeconds(16.0)

        assertEquals(false, reply.value)
        assertEquals(listOf("LEFT SCANNING", "RIGHT SCANNING", "LEFT FOUND", "RIGHT NOT_FOUND"), statuses())
        assertNull(host.service(BluetoothService::class.java))
        assertEquals(0, host.shoes.getValue(LEFT).commands.size)
    }

    @Test
    fun connectShoesWithOneAddressEmptyConnectsTheOtherShoe() {
        host.bluetoothOn()
        host.grantPermissions()
        host.switchOnShoe(LEFT, 3900, LEFT_DATA)
        host.startApp()

        val reply = host.call("connectShoes", LEFT, "")
        host.waitSeconds(16.0)

        assertEquals(true, reply.value)
        assertEquals(listOf("LEFT SCANNING", "LEFT FOUND", "LEFT CONNECTING", "LEFT CONNECTING", "LEFT CONNECTED"), statuses())
        assertNull(host.service(BluetoothService::class.java))
    }

    @Test
    fun aSecondConnectDuringTheConnectionPhaseIsRefusedAndTheFirstGetsItsResult() {
        host.bluetoothOn()
        host.grantPermissions()
        host.switchOnShoe(LEFT, 3900, LEFT_DATA)
        host.switchOnShoe(RIGHT, 3850, RIGHT_DATA)
        host.startApp()

        val first = host.call("connectShoes", LEFT, RIGHT)
        host.waitSeconds(12.0)
        val second = host.call("connectShoes", LEFT, RIGHT)
        host.waitSeconds(5.0)

        assertEquals(false, second.value)
        assertEquals(true, first.value)
        assertNotNull(host.service(BluetoothService::class.java))
    }

    @Test
    fun refreshAsksTheBatteryOnlyWhenConnected() {
        host.startApp()
        val notConnected = host.call("refresh", "LEFT")
        assertEquals(false, notConnected.value)
        assertEquals("onBluetoothError", host.events.last().first)

        connectedApp()
        assertEquals(true, host.call("refresh", "LEFT").value)

        assertEquals("@BAT#", host.shoes.getValue(LEFT).commands.last())
        val voltage = host.events.last { it.first == "onVoltageReceived" }.second as Map<*, *>
        assertEquals(mapOf("deviceType" to "LEFT", "voltage" to 3900), voltage)
    }

    @Test
    fun statusQueriesReportBothShoes() {
        host.startApp()
        assertEquals(mapOf("leftConnected" to false, "rightConnected" to false, "bothConnected" to false), host.call("isConnected").value)
        connectedApp()

        assertEquals("CONNECTED", host.call("getDeviceStatus", "LEFT").value)
        assertEquals(mapOf("leftStatus" to "CONNECTED", "rightStatus" to "CONNECTED"), host.call("getBothDeviceStatus").value)
        assertEquals(mapOf("leftConnected" to true, "rightConnected" to true, "bothConnected" to true), host.call("isConnected").value)
        assertEquals("ERROR", host.call("getDeviceStatus", "left").code)
    }

    @Test
    fun disconnectClearsTheAddressesAndStopsTheService() {
        connectedApp()

        val reply = host.call("disconnect", "LEFT")

        assertEquals(true, reply.value)
        assertFalse(storage.hasMacAddresses())
        assertNull(host.service(BluetoothService::class.java))
        assertEquals("DISCONNECTED", host.call("getDeviceStatus", "LEFT").value)
        assertEquals("DISCONNECTED", host.call("getDeviceStatus", "RIGHT").value)
        assertTrue(statuses().containsAll(listOf("LEFT DISCONNECTED", "RIGHT DISCONNECTED")))
    }
}
