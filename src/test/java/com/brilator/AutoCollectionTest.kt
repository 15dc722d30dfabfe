package com.brilator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** BluetoothService's 5-minute collection round and the settings delivered to it (jobs 4, 7). */
class AutoCollectionTest : AppCase() {
    private fun hexRecords() = server.records("/api/sensor/hex").map { it.fields() }

    @Test
    fun everyFiveMinutesBothShoesDataGoToTheServer() {
        connectedApp()

        // The service started with the connection, 15 s in.
        host.waitSeconds(298.0)
        assertEquals(0, hexRecords().size)
        host.waitSeconds(2.0)

        assertEquals("@TDATA#", host.shoes.getValue(LEFT).commands.last())
        assertEquals("@TDATA#", host.shoes.getValue(RIGHT).commands.last())
        assertEquals(listOf(mapOf("leftHexData" to LEFT_DATA, "rightHexData" to RIGHT_DATA, "isStandard" to false)), hexRecords())
        assertEquals("token-1", server.records("/api/sensor/hex").single().token())
        host.waitSeconds(300.0)
        assertEquals(2, hexRecords().size)
    }

    @Test
    fun aNoDataSideIsSentAsNullAndTwoAreNotSent() {
        connectedApp(rightData = "")
        host.waitSeconds(300.0)
        assertEquals(listOf(mapOf("leftHexData" to LEFT_DATA, "rightHexData" to null, "isStandard" to false)), hexRecords())

        host.shoes.getValue(LEFT).data = ByteArray(0)
        host.waitSeconds(300.0)
        assertEquals(1, hexRecords().size)
        assertEquals("CONNECTED", host.call("getDeviceStatus", "LEFT").value)
    }

    @Test
    fun aRoundWithoutBothAnswersEndsAfterThirtySecondsUnsent() {
        connectedApp()
        val right = host.shoes.getValue(RIGHT)
        right.onCommand = { if (it == "@TDATA#") right.dropLink() }

        host.waitSeconds(300.0)
        assertEquals(0, hexRecords().size)
        host.waitSeconds(30.0)

        // The round is over: a manual measurement is no longer blocked.
        assertEquals(null, host.call("measure", "LEFT", 1, false).code)
        assertEquals(0, hexRecords().size)
    }

    @Test
    fun aShoeThatIsNotConnectedIsReconnectedBeforeCollecting() {
        connectedApp()
        host.shoes.getValue(LEFT).dropLink()
        host.settle()

        host.waitSeconds(300.0)
        assertEquals(0, hexRecords().size)
        host.waitSeconds(16.0)

        assertTrue(statuses().takeLast(8).contains("LEFT CONNECTED"))
        assertEquals(listOf(mapOf("leftHexData" to LEFT_DATA, "rightHexData" to RIGHT_DATA, "isStandard" to false)), hexRecords())
    }

    @Test
    fun autoCollectionSettingStopsTheSchedulerAndCollectsAtOnceWhenSwitchedOn() {
        connectedApp()

        host.call("setAutoCollectionEnabled", false)
        host.waitSeconds(300.0)
        assertEquals(0, hexRecords().size)

        host.call("setAutoCollectionEnabled", true)
        assertEquals(1, hexRecords().size)
    }
}
