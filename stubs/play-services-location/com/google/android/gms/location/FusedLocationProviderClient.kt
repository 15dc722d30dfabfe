/*
 * Stand-in for the fused location provider of Google Play services (see README): that provider is
 * a service on the phone that is not here. This client does the same work through Android's own
 * LocationManager: the current fix from an enabled GPS or network provider, and the last known fix.
 * Task, TaskCompletionSource and the cancellation token are the real play-services-tasks.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class CurrentLocationRequest private constructor(
    val priority: Int,
    val durationMillis: Long,
    val maxUpdateAgeMillis: Long,
) {
    class Builder {
        private var priority = Priority.PRIORITY_HIGH_ACCURACY
        private var durationMillis = Long.MAX_VALUE
        private var maxUpdateAgeMillis = 60_000L

        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun setDurationMillis(durationMillis: Long) = apply { this.durationMillis = durationMillis }
        fun setMaxUpdateAgeMillis(maxUpdateAgeMillis: Long) = apply { this.maxUpdateAgeMillis = maxUpdateAgeMillis }
        fun build() = CurrentLocationRequest(priority, durationMillis, maxUpdateAgeMillis)
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    /** The newest last known fix of any provider, or null. */
    val lastLocation: Task<Location?>
        get() = TaskCompletionSource<Location?>().apply {
            setResult(providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.elapsedRealtimeNanos })
        }.task

    /**
     * A fix no older than the request's maxUpdateAgeMillis, else the next fix of the first enabled
     * provider (GPS first for high accuracy, else network); null when none is enabled or none comes
     * within the request's duration.
     */
    fun getCurrentLocation(request: CurrentLocationRequest, cancellationToken: CancellationToken?): Task<Location?> {
        val result = if (cancellationToken != null) TaskCompletionSource<Location?>(cancellationToken) else TaskCompletionSource()
        val order = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) providers else providers.reversed()
        val provider = order.firstOrNull { locationManager.isProviderEnabled(it) }
        val cached = provider?.let { locationManager.getLastKnownLocation(it) }
        if (provider == null || (cached != null && ageMillis(cached) <= request.maxUpdateAgeMillis)) {
            result.trySetResult(cached)
            return result.task
        }
        val signal = CancellationSignal()
        cancellationToken?.onCanceledRequested { signal.cancel() }
        // Once cancellation is requested no result is delivered; the task ends cancelled.
        val complete = { location: Location? ->
            if (cancellationToken?.isCancellationRequested != true) result.trySetResult(location)
        }
        handler.postDelayed({
            signal.cancel()
            complete(null)
        }, request.durationMillis)
        locationManager.getCurrentLocation(provider, signal, { handler.post(it) }) { complete(it) }
        return result.task
    }

    private fun ageMillis(location: Location) =
        (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
}
