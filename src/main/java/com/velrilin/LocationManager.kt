/*
 * Obtains the device's latitude, longitude and accuracy through the fused location provider and
 * passes them to a caller-supplied LocationCallback. One process-wide instance holds the provider
 * client and a single main-looper Handler, which every fresh-fix request shares for its timeout.
 * getCurrentLocation checks permission and provider state, posts a timeout and then asks for a
 * fresh fix. getLastKnownLocation reads the cached fix with no timeout. getEmergencyLocation
 * chains the two, falling back to the cached fix whenever the fresh request reports any error.
 */
package com.velrilin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * 안드로이드 위치 정보 수집 매니저
 * GPS, 네트워크 위치, 마지막 위치 정보를 수집합니다.
 */
class LocationManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "LocationManager"
        /**
         * Serves both as the handler timeout delay and as the request's own duration, so both
         * limits run out at 10 seconds.
         */
        private const val LOCATION_TIMEOUT = 10000L // 10초 타임아웃
        
        /**
         * Together with the synchronized block in getInstance this forms double-checked locking:
         * the unlocked read skips the lock once the instance is set, and the second check inside
         * the lock stops two threads from each building an instance.
         */
        @Volatile
        private var INSTANCE: LocationManager? = null
        
        fun getInstance(context: Context): LocationManager {
            return INSTANCE ?: synchronized(this) {
                // Only the first caller's context is used, and its application context is kept so
                // the singleton does not hold on to an Activity.
                INSTANCE ?: LocationManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Shared by every getCurrentLocation call, so all timeouts run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    /**
     * 위치 정보 수집 콜백 인터페이스
     */
    interface LocationCallback {
        // Task-listener results and the timeout arrive on the main thread, while permission,
        // disabled-service and exception errors are reported synchronously on the calling thread.
        fun onLocationError(error: String)
        fun onLocationReceived(latitude: Double, longitude: Double, accuracy: Float)
    }
    
    /**
     * 현재 위치 정보 수집
     * FusedLocationProviderClient를 사용하여 GPS와 네트워크 위치를 자동으로 선택
     */
    fun getCurrentLocation(callback: LocationCallback) {
        // isLocationPermissionGranted also requires background permission on Android 10 and later,
        // so a foreground-only grant stops here.
        if (!isLocationPermissionGranted()) {
            callback.onLocationError("위치 권한이 없습니다")
            return
        }
        
        if (!isLocationEnabled()) {
            callback.onLocationError("위치 서비스가 비활성화되어 있습니다")
            return
        }
        
        try {
            // Only the timeout below cancels this token, which triggers the canceled listener;
            // that listener just logs because the timeout has already reported the error.
            val cancellationTokenSource = CancellationTokenSource()
            
            // 타임아웃 설정
            handler.postDelayed({
                cancellationTokenSource.cancel()
                callback.onLocationError("위치 정보 수집 타임아웃")
            }, LOCATION_TIMEOUT)
            
            // CurrentLocationRequest 사용
            val currentLocationRequest = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setDurationMillis(LOCATION_TIMEOUT)
                .setMaxUpdateAgeMillis(60000) // 1분 이내 위치만 허용
                .build()
            
            // A max update age of 60000 ms allows a fix cached within the last minute to be
            // returned instead of a new one. A null result means no fix was obtained within the
            // duration.
            fusedLocationClient.getCurrentLocation(currentLocationRequest, cancellationTokenSource.token)
                .addOnSuccessListener { location ->
                    handler.removeCallbacksAndMessages(null) // 타임아웃 취소
                    
                    // The timeout is cleared before reporting so it cannot add a second report
                    // later. Because the handler is shared, clearing it also drops the pending
                    // timeouts of any other call in flight.
                    if (location != null) {
                        Log.d(TAG, "위치 정보 수집 성공: ${location.latitude}, ${location.longitude} (정확도: ${location.accuracy}m)")
                        callback.onLocationReceived(
                            latitude = location.latitude,
                            longitude = location.longitude,
                            accuracy = location.accuracy
                        )
                    } else {
                        Log.e(TAG, "위치 정보가 null입니다")
                        callback.onLocationError("위치 정보를 가져올 수 없습니다")
                    }
                }
                .addOnFailureListener { exception ->
                    handler.removeCallbacksAndMessages(null) // 타임아웃 취소
                    Log.e(TAG, "위치 정보 수집 실패: ${exception.message}")
                    callback.onLocationError("위치 정보 수집 실패: ${exception.message}")
                }
                .addOnCanceledListener {
                    Log.w(TAG, "위치 정보 수집 취소됨")
                }
                
        } catch (e: SecurityException) {
            // The timeout was posted before the request, so it must be cleared here or the caller
            // would get a second error 10 seconds later. This exception can arise if permission is
            // withdrawn after the check above.
            handler.removeCallbacksAndMessages(null) // 타임아웃 취소
            Log.e(TAG, "위치 권한 부족: ${e.message}")
            callback.onLocationError("위치 권한이 부족합니다: ${e.message}")
        } catch (e: Exception) {
            handler.removeCallbacksAndMessages(null) // 타임아웃 취소
            Log.e(TAG, "위치 정보 수집 중 오류: ${e.message}")
            callback.onLocationError("위치 정보 수집 중 오류: ${e.message}")
        }
    }
    
    /**
     * 마지막으로 알려진 위치 정보 수집
     * 캐시된 위치 정보를 빠르게 가져옵니다
     */
    fun getLastKnownLocation(callback: LocationCallback) {
        // Unlike getCurrentLocation, no provider-enabled check and no timeout apply, so a cached
        // fix can be returned even while location services are off.
        if (!isLocationPermissionGranted()) {
            callback.onLocationError("위치 권한이 없습니다")
            return
        }
        
        try {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    if (location != null) {
                        Log.d(TAG, "마지막 위치 정보: ${location.latitude}, ${location.longitude} (시간: ${location.time})")
                        callback.onLocationReceived(
                            latitude = location.latitude,
                            longitude = location.longitude,
                            accuracy = location.accuracy
                        )
                    } else {
                        // The task yields null when the provider has no cached fix.
                        Log.w(TAG, "마지막 위치 정보가 없습니다")
                        callback.onLocationError("마지막 위치 정보가 없습니다")
                    }
                }
                .addOnFailureListener { exception ->
                    Log.e(TAG, "마지막 위치 정보 가져오기 실패: ${exception.message}")
                    callback.onLocationError("마지막 위치 정보 가져오기 실패: ${exception.message}")
                }
                
        } catch (e: SecurityException) {
            Log.e(TAG, "위치 권한 부족: ${e.message}")
            callback.onLocationError("위치 권한이 부족합니다: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "위치 정보 가져오기 중 오류: ${e.message}")
            callback.onLocationError("위치 정보 가져오기 중 오류: ${e.message}")
        }
    }
    
    /**
     * 위치 권한 확인
     */
    fun isLocationPermissionGranted(): Boolean {
        // A grant of either fine or coarse location counts as foreground permission.
        val hasLocationPermission = ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        
        // Android 10(API 29) 이상에서는 백그라운드 위치 권한도 확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasBackgroundPermission = ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            
            Log.d(TAG, "위치 권한 상태 - 기본: $hasLocationPermission, 백그라운드: $hasBackgroundPermission")
            
            // For example, on API 30 with fine granted and background denied, this gives true &&
            // false = false, and callers get the permission error.
            return hasLocationPermission && hasBackgroundPermission
        }
        
        // Android 9 이하에서는 백그라운드 권한이 필요 없음
        Log.d(TAG, "위치 권한 상태 (Android 9 이하) - 기본: $hasLocationPermission")
        
        return hasLocationPermission
    }
    
    /**
     * 위치 서비스 활성화 상태 확인
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // Returns true if either the GPS or the network provider is on; no other provider is
        // checked.
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
    }
    
    /**
     * 긴급 상황용 위치 정보 수집
     * 현재 위치를 가져오되, 실패 시 마지막 위치 정보를 사용합니다.
     */
    fun getEmergencyLocation(callback: LocationCallback) {
        Log.d(TAG, "긴급 위치 정보 수집 시작")
        
        // 먼저 현재 위치를 시도
        getCurrentLocation(object : LocationCallback {
            override fun onLocationReceived(latitude: Double, longitude: Double, accuracy: Float) {
                Log.d(TAG, "긴급 위치 정보 수집 성공 (현재 위치)")
                callback.onLocationReceived(latitude, longitude, accuracy)
            }
            
            // Reached on every failure of the fresh request, including the timeout, so the
            // fallback may start only after a 10-second wait.
            override fun onLocationError(error: String) {
                Log.w(TAG, "현재 위치 수집 실패, 마지막 위치 시도: $error")
                
                // 현재 위치 실패 시 마지막 위치 정보 시도
                getLastKnownLocation(object : LocationCallback {
                    override fun onLocationReceived(latitude: Double, longitude: Double, accuracy: Float) {
                        Log.d(TAG, "긴급 위치 정보 수집 성공 (마지막 위치)")
                        callback.onLocationReceived(latitude, longitude, accuracy)
                    }
                    
                    // Both reasons are joined. With no permission, for example, the permission
                    // message appears twice, separated by a comma, because both methods fail the
                    // same check.
                    override fun onLocationError(lastError: String) {
                        Log.e(TAG, "모든 위치 수집 방법 실패: $lastError")
                        callback.onLocationError("위치 정보를 가져올 수 없습니다: $error, $lastError")
                    }
                })
            }
        })
    }
}
