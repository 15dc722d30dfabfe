package com.brilator

import com.velrilin.BluetoothModule
import example.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** measure, collect and the work slot they share with auto collection (jobs 11, 12, 13). */
class ManualWorkTest : AppCase() {
    private fun hexRecords() = server.records("/api/sensor/hex").map { it.fields() }
    private fun errors() = host.events.filter { it.first == "onBluetoothError" }.map { (it.second as Map<*, *>)["message"].toString() }

    @Test
    fun measureOnBothSidesSendsBothDataThenReportsTheSend() {
        connectedApp()
        host.events.clear()

        assertEquals(true, host.call("measure", "LEFT", 3, true).value)
        assertEquals(true, host.call("measure", "RIGHT", 3, true).value)
        host.waitSeconds(2.0)
        assertEquals(0, hexRecords().size)
        host.waitSeconds(1.0)

        assertEquals(listOf("@ALARMREADY#", "@START#3$", "@SDATA#"), host.shoes.getValue(LEFT).commands)
        assertEquals(listOf(mapOf("leftHexData" to LEFT_DATA, "rightHexData" to RIGHT_DATA, "isStandard" to true)), hexRecords())
        assertEquals(
            listOf("LEFT MEASURING", "RIGHT MEASURING", "LEFT DATA_COLLECTING", "BOTH MEASUREMENT_COMPLETE", "RIGHT DATA_COLLECTING",
                "BOTH API_SEND_COMPLETE", "LEFT CONNECTED", "RIGHT CONNECTED"),
            statuses(),
        )
    }

    @Test
    fun measureReportsAnErrorForNoDataOrAFailedSend() {
        connectedApp(rightData = "")
        host.call("measure", "LEFT", 1, false)
        host.call("measure", "RIGHT", 1, false)
        host.waitSeconds(1.0)
        assertEquals(0, hexRecords().size)
        assertTrue(errors().single().startsWith("측정 데이터 없음"))

        host.call("finishWebViewWork")
        host.shoes.getValue(RIGHT).data = byteArrayOf(0x11)
        storage.clearAccessToken()
        host.call("measure", "LEFT", 1, false)
        host.call("measure", "RIGHT", 1, false)
        host.waitSeconds(1.0)
        assertEquals(0, hexRecords().size)
        assertTrue(errors().last().startsWith("수동 측정 데이터 전송 실패"))
    }

    @Test
    fun failedManualWorkFreesTheSlot() {
        host.startApp()
        assertEquals(false, host.call("measure", "LEFT", 3, true).value)
        connectedApp()

        assertEquals("ERROR", host.call("measure", "MIDDLE", 3, true).code)
        assertEquals("ERROR", host.call("collect", "MIDDLE").code)

        // The slot is free: auto collection runs and sends.
        host.waitSeconds(300.0)
        assertEquals(1, hexRecords().size)
    }

    @Test
    fun collectOnBothSidesSendsBothDataEvenAfterAnAutoCollection() {
        connectedApp()
        host.waitSeconds(300.0)
        assertEquals(1, hexRecords().size)

        assertEquals(true, host.call("collect", "LEFT").value)
        assertEquals(true, host.call("collect", "RIGHT").value)

        assertEquals("@TDATA#", host.shoes.getValue(RIGHT).commands.last())
        assertEquals(2, hexRecords().size)
        assertEquals("BOTH API_SEND_COMPLETE", statuses().takeLast(3).first())
    }

    @Test
    fun manualWorkIsRefusedWhileAutoCollectionRuns() {
        connectedApp()
        val module = host.module as BluetoothModule
        val measure = host.Reply("measure")
        val collect = host.Reply("collect")
        val right = host.shoes.getValue(RIGHT)
        right.onCommand = {
            if (it == "@TDATA#") {
                module.measure("LEFT", 3, true, measure)
                module.collect("LEFT", collect)
            }
        }

        host.waitSeconds(300.0)

        assertEquals("BLOCKED", measure.code)
        assertEquals("BUSY", collect.code)
        val blocked = host.events.single { it.first == "WebViewMessage" }.second as Map<*, *>
        assertEquals("MEASURE_BLOCKED", blocked["action"])
        assertEquals(1, hexRecords().size)
    }

    @Test
    fun theSlotHeldByManualWorkHoldsOffAutoCollectionUntilFinished() {
        connectedApp()
        host.call("collect", "LEFT")
        host.call("collect", "RIGHT")
        assertEquals(1, hexRecords().size)

        host.waitSeconds(300.0)
        assertEquals(1, hexRecords().size)

        assertEquals(true, host.call("finishWebViewWork").value)
        host.waitSeconds(300.0)
        assertEquals(2, hexRecords().size)
    }
}
