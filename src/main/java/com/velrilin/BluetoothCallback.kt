/*
 * Defines the events a BLE layer reports to its listener: raw or hex data, status and
 * connection-attempt changes, voltage, emergency alarms, upload completion and errors.
 * BluetoothService creates one implementation that does nothing and one that acts on the events.
 */
package com.velrilin

import com.velrilin.ble.DeviceStatus
import com.velrilin.ble.DeviceType

/**
 * Bluetooth Callback Interface
 */
interface BluetoothCallback {
    fun onReceiveData(deviceType: DeviceType, rawData: IntArray)
    fun onReceiveHexData(deviceType: DeviceType, hexData: String?, isStandard: Boolean)
    fun onDeviceStatusChanged(deviceType: DeviceType, status: DeviceStatus)
    fun onMeasurementComplete()
    fun onEmergencyAlarmReceived(deviceType: DeviceType)
    fun onVoltageReceived(deviceType: DeviceType, voltage: Int)
    fun onConnectionAttempt(attempt: Int, maxAttempts: Int)
    fun onConnectionFailed(reason: String, totalAttempts: Int)
    fun onApiSendComplete(success: Boolean, message: String? = null)
    fun onError(message: String)
}
