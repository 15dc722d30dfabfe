/*
 * Stand-in for one smart shoe (see README), on Robolectric's Bluetooth shadows: a device with a MAC
 * address, a battery voltage and the walking data it holds, all given by the user. It speaks the
 * protocol that BLEDevice speaks and nothing more: it shows up in an active LE scan while switched
 * on, offers the UART-like service when the app connects, and answers the commands written to TX
 * by notifications on RX. On the user's word it reports a fall (ALARM) or drops the link.
 */
package example.host

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class Shoe(val address: String, var batteryMillivolts: Int, var data: ByteArray) {
    companion object {
        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val TX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val RX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val START_FLAG = ByteArray(6) { 0xAA.toByte() }
        private val END_FLAG = ByteArray(6) { 0x55 }
    }

    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)
    /** Every command the app wrote to TX, in order. */
    val commands = mutableListOf<String>()
    var onCommand: (String) -> Unit = {}

    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var rx: BluetoothGattCharacteristic? = null
    private var notifying = false
    private var mtu = 23

    init {
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Advertises: the scan result goes to every active scan now and to every later one. */
    fun switchOn(scanner: BluetoothLeScanner) {
        val result = ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos())
        val shadow = shadowOf(scanner)
        shadow.addScanResult(result)
        shadow.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** The shoe drops the link, as when it goes out of range; it still advertises. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    /** A fall: the shoe sends ALARM. */
    fun fall() = send("ALARM".toByteArray())

    private fun accept(newGatt: BluetoothGatt) {
        val tx = BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        rx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)

        val shadow = shadowOf(newGatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        app = shadow.gattCallback
        shadow.gattCallback = Link(shadow.gattCallback)
        gatt = newGatt
        this.rx = rx
        notifying = false
        // connectGatt has not returned yet, so the connection is reported from the looper.
        handler.post { shadow.notifyConnection(address) }
    }

    private fun answer(command: String) {
        commands.add(command)
        onCommand(command)
        when {
            command == "@BAT#" -> send("BAT$batteryMillivolts".toByteArray())
            command.startsWith("@START#") -> {
                val seconds = command.removePrefix("@START#").removeSuffix("$").toLong()
                handler.postDelayed({ send("DATAEND".toByteArray()) }, seconds * 1000)
            }
            command == "@SDATA#" || command == "@TDATA#" -> sendData()
            // @ALARMREADY# and @ALARMSTOP# need no answer.
        }
    }

    private fun sendData() {
        if (data.isEmpty()) {
            send("NODATA".toByteArray())
            return
        }
        send(START_FLAG)
        // A notification carries at most MTU - 3 bytes.
        data.asList().chunked(mtu - 3).forEach { send(it.toByteArray()) }
        send(END_FLAG)
    }

    private fun send(value: ByteArray) {
        val current = gatt ?: return
        if (!notifying || shadowOf(current).isClosed) return
        app?.onCharacteristicChanged(current, rx!!, value)
    }

    /** Passes every event on to the app and listens to what the app does on the link. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            this@Shoe.mtu = mtu
            app.onMtuChanged(gatt, mtu, status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic.uuid == TX) {
                val command = String(characteristic.value, Charsets.UTF_8)
                handler.post { answer(command) }
            }
        }
    }
}
