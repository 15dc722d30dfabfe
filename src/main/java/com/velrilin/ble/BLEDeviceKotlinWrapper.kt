/*
 * Every public property and method forwards to one BLEDevice created at construction from the
 * given type and context, so this class keeps no device state of its own. Only connect and
 * disconnect add logging before delegating.
 */
package com.velrilin.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log

/**
 * Kotlin에서 자바 BLEDevice를 쉽게 사용하기 위한 Wrapper 클래스
 */
class BLEDeviceKotlinWrapper(deviceType: DeviceType, context: Context) {

    private val TAG = "BLEDeviceWrapper"
    private val javaBLEDevice = BLEDevice(deviceType, context)

    /**
     * Each getter reads the delegate on every access, so status and isConnected follow changes
     * after construction.
     */
    val deviceType: DeviceType get() = javaBLEDevice.deviceType
    val status: DeviceStatus get() = javaBLEDevice.status
    val isConnected: Boolean get() = javaBLEDevice.isConnected

    fun connect(device: BluetoothDevice, callback: BLEDevice.ConnectionCallback) {
        Log.d(TAG, "Kotlin Wrapper: connect 호출")
        javaBLEDevice.connect(device, callback)
    }

    fun disconnect() {
        Log.d(TAG, "Kotlin Wrapper: disconnect 호출")
        javaBLEDevice.disconnect()
    }

    /**
     * Expression bodies pass back whatever the delegate returns, with the type inferred from it.
     */
    fun writeBat() = javaBLEDevice.writeBat()
    /**
     * The time value goes to the delegate unchanged, with no range check here.
     */
    fun writeStep(time : Int) = javaBLEDevice.writeStep(time)
    fun writeCollect() = javaBLEDevice.writeCollect()
    fun writeTimerData() = javaBLEDevice.writeTimerData()
    fun writeAlarmStop() = javaBLEDevice.writeAlarmStop()
    fun writeAlarmReady() = javaBLEDevice.writeAlarmReady()
}
