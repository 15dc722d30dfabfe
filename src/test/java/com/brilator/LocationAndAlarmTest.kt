package com.brilator

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Location tracking, the fall alarm and where their location comes from (jobs 5, 6). */
class LocationAndAlarmTest : AppCase() {
    private fun locations(path: String) = server.records(path).map { it.fields() }
    private fun at(latitude: Double, longitude: Double, accuracy: Double) =
        mapOf("latitude" to latitude, "longitude" to longitude, "accuracy" to accuracy)

    @Test
    fun trackingSendsTheLocationAtOnceAndEveryFiveMinutes() {
        host.grantPermissions()
        host.locationProviders(true)
        host.startApp()
        host.call("saveToken", "token-1")

        host.position(37.5, 127.0, 5f)
        host.call("setLocationTrackingEnabled", true)
        assertEquals(listOf(at(37.5, 127.0, 5.0)), locations("/api/location/periodic"))

        // Five minutes on, the fix is stale: the phone, still there, gives a new one.
        host.waitSeconds(300.0)
        assertEquals(listOf(at(37.5, 127.0, 5.0), at(37.5, 127.0, 5.0)), locations("/api/location/periodic"))
    }

    @Test
    fun trackingWithoutBackgroundPermissionLogsAnError() {
        host.grantPermissions()
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        host.locationProviders(true)
        host.startApp()
        host.call("saveToken", "token-1")
        host.position(37.5, 127.0, 5f)

        host.call("setLocationTrackingEnabled", true)

        assertEquals(0, locations("/api/location/periodic").size)
        assertEquals(1, server.records("/api/log").count { it.fields()["logMessage"] == "위치 권한 거절" })
    }

    @Test
    fun aFallSendsTheCurrentLocation() {
        connectedApp()
        host.locationProviders(true)
        host.position(37.5, 127.0, 5f)
        host.waitSeconds(120.0)

        // The fix is two minutes old: the phone, still there, gives a current one at once.
        host.fall(RIGHT)

        assertEquals(listOf(at(37.5, 127.0, 5.0)), locations("/api/location/emergency"))
    }

    @Test
    fun aFallWithLocationOffSendsTheLastKnownLocation() {
        connectedApp()
        host.locationProviders(true)
        host.position(37.5, 127.0, 5f)

        // Location off: no current fix, so the earlier one is sent.
        host.locationProviders(false)
        host.fall(LEFT)

        assertEquals(listOf(at(37.5, 127.0, 5.0)), locations("/api/location/emergency"))
    }

    @Test
    fun aFallWithNoLocationAtAllSendsZeroes() {
        connectedApp()
        host.locationProviders(false)

        host.fall(LEFT)

        assertEquals(listOf(at(0.0, 0.0, 0.0)), locations("/api/location/emergency"))
    }

    @Test
    fun aFallIsNotSentWithFallAlertsOff() {
        connectedApp()
        host.locationProviders(true)
        host.position(37.5, 127.0, 5f)

        host.call("setFallAlertEnabled", false)
        host.fall(LEFT)
        host.waitSeconds(11.0)

        assertEquals(0, locations("/api/location/emergency").size)
    }
}
