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

        host.waitSeconds(290.0)
        host.position(37.6, 127.1, 6f)
        host.waitSeconds(10.0)
        assertEquals(at(37.6, 127.1, 6.0), locations("/api/location/periodic").last())
        assertEquals(2, locations("/api/location/periodic").size)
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

        host.fall(RIGHT)

        assertEquals(listOf(at(37.5, 127.0, 5.0)), locations("/api/location/emergency"))
    }

    @Test
    fun aFallWithAStaleFixSendsTheLastKnownLocation() {
        connectedApp()
        host.locationProviders(true)
        host.position(37.5, 127.0, 5f)
        host.waitSeconds(120.0)

        // The fix is two minutes old: no current one comes within 10 s, so the last known is sent.
        host.fall(LEFT)
        host.waitSeconds(9.0)
        assertEquals(0, locations("/api/location/emergency").size)
        host.waitSeconds(1.0)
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
