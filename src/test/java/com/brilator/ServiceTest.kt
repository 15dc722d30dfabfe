package com.brilator

import com.velrilin.BluetoothService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** BootReceiver and BluetoothService's own start (jobs 2, 3, 15). */
class ServiceTest : AppCase() {
    private fun phoneWithShoes() {
        host.bluetoothOn()
        host.grantPermissions()
        host.switchOnShoe(LEFT, 3900, LEFT_DATA)
        host.switchOnShoe(RIGHT, 3850, RIGHT_DATA)
    }

    @Test
    fun bootStartsTheServiceWhichReconnectsWithTheStoredAddresses() {
        phoneWithShoes()
        storage.saveMacAddresses(LEFT, RIGHT)

        host.boot()
        assertEquals("L: 미연결 | R: 미연결 | 자동 수집 활성화", host.notification)
        host.waitSeconds(16.0)

        assertNotNull(host.service(BluetoothService::class.java))
        assertEquals("L: 연결 | R: 연결 | 자동 수집 활성화", host.notification)
        assertEquals("@ALARMREADY#", host.shoes.getValue(RIGHT).commands.single())
    }

    @Test
    fun bootDoesNothingUnlessBothAddressesAreStored() {
        phoneWithShoes()
        storage.saveMacAddresses(LEFT, "")

        host.boot()

        assertNull(host.service(BluetoothService::class.java))
        assertEquals(null, host.notification)
    }

    @Test
    fun serviceStopsItselfWithoutStoredAddresses() {
        host.startApp()

        host.call("startBluetoothService")

        assertNull(host.service(BluetoothService::class.java))
    }

    @Test
    fun stopAndStartBluetoothServiceFromTheScreens() {
        connectedApp()

        host.call("stopBluetoothService")
        assertNull(host.service(BluetoothService::class.java))
        assertEquals("DISCONNECTED", host.call("getDeviceStatus", "LEFT").value)

        host.call("startBluetoothService")
        host.waitSeconds(16.0)
        assertNotNull(host.service(BluetoothService::class.java))
        assertEquals("CONNECTED", host.call("getDeviceStatus", "LEFT").value)
    }

    @Test
    fun notificationFollowsTheShoesLinks() {
        connectedApp()

        host.shoes.getValue(LEFT).dropLink()
        host.settle()

        assertEquals("L: 미연결 | R: 연결 | 자동 수집 활성화", host.notification)
    }
}
