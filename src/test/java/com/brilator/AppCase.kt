package com.brilator

import com.velrilin.AlarmHandler
import com.velrilin.ApiManager
import com.velrilin.LocationManager
import com.velrilin.LogManager
import com.velrilin.StorageManager
import com.velrilin.ble.BLEManager
import example.host.AndroidHost
import example.service.ServiceServer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as it runs: Robolectric's Android with the stand-in host, shoes and server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppCase {
    companion object {
        const val LEFT = "AA:BB:CC:DD:EE:01"
        const val RIGHT = "AA:BB:CC:DD:EE:02"
        const val LEFT_DATA = "0102030405060708"
        const val RIGHT_DATA = "1112131415161718"
    }

    val server: ServiceServer = ServiceServer.start()
    lateinit var host: AndroidHost

    @Before
    fun newProcess() {
        // Each test is a new app process: its singletons start empty.
        listOf(StorageManager::class.java to "instance", LogManager::class.java to "instance", ApiManager::class.java to "instance",
            AlarmHandler::class.java to "INSTANCE", LocationManager::class.java to "INSTANCE", BLEManager::class.java to "INSTANCE")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        server.clear()
        host = AndroidHost()
    }

    val storage: StorageManager get() = StorageManager.getInstance(host.app)

    /** The phone set up, both shoes on and the app started, logged in and connected to both. */
    fun connectedApp(leftData: String = LEFT_DATA, rightData: String = RIGHT_DATA): AndroidHost.Reply {
        host.bluetoothOn()
        host.grantPermissions()
        host.switchOnShoe(LEFT, 3900, leftData)
        host.switchOnShoe(RIGHT, 3850, rightData)
        host.startApp()
        host.call("saveToken", "token-1")
        val reply = host.call("connectShoes", LEFT, RIGHT)
        host.waitSeconds(16.0)
        return reply
    }

    fun statuses() = host.events.filter { it.first == "onDeviceStatusChanged" }
        .map { (it.second as Map<*, *>).let { map -> "${map["deviceType"]} ${map["status"]}" } }
}
