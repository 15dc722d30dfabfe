package com.brilator

import android.bluetooth.BluetoothGattCharacteristic
import com.velrilin.ble.BLEDevice
import com.velrilin.ble.DeviceStatus
import com.velrilin.ble.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** How BLEDevice reads the packets a shoe notifies on RX. */
class BLEDevicePacketTest : AppCase() {
    private val seen = mutableListOf<String>()

    private fun receiver(): (ByteArray) -> Unit {
        val device = BLEDevice(DeviceType.LEFT, host.app)
        val remote = ShadowBluetoothDevice.newInstance(LEFT)
        device.connect(remote, object : BLEDevice.ConnectionCallback {
            override fun onStatusChanged(status: DeviceStatus) {}
            override fun onError(error: String) { seen.add("error $error") }
            override fun onCompleteDataReceived(hexData: String) { seen.add("complete $hexData") }
            override fun onVoltageDataReceived(voltage: Int) { seen.add("voltage $voltage") }
            override fun onDataReceived(data: ByteArray) { seen.add("data") }
            override fun onMeasurementComplete(deviceType: DeviceType) { seen.add("measured $deviceType") }
            override fun onEmergencyAlarmReceived(deviceType: DeviceType) { seen.add("alarm $deviceType") }
        })
        val gatt = shadowOf(remote).bluetoothGatts.single()
        val rx = BluetoothGattCharacteristic(BLEDevice.RX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        return { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx, it) }
    }

    private fun flag(byte: Int) = ByteArray(6) { byte.toByte() }

    @Test
    fun textPackets() {
        val packet = receiver()
        listOf("BAT3700", " 3650\n", "BAT12x", "nodata", "ALARM", "DATAEND").forEach { packet(it.toByteArray()) }

        assertEquals(listOf("voltage 3700", "voltage 3650", "complete NODATA", "alarm LEFT", "measured LEFT",
            "error 연결되지 않은 상태에서 수집을 시작할 수 없습니다"), seen)
    }

    @Test
    fun dataIsKeptOnlyBetweenTheFlags() {
        val packet = receiver()
        packet(byteArrayOf(0x01))
        packet(flag(0x55))
        packet(flag(0xAA))
        packet(byteArrayOf(0x01, 0x02))
        packet(byteArrayOf(0x0A, 0xFF.toByte()))
        packet(flag(0x55))
        packet(flag(0xAA))
        packet(flag(0x55))

        assertEquals(listOf("complete 01020AFF", "complete "), seen)
    }
}
