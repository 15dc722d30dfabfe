/*
 * Hosts the React Native screen registered as "brilator" and, when created, records the Android
 * version, device model, manufacturer and app version through LogManager.
 */
package com.brilator

import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.velrilin.LogManager

class MainActivity : ReactActivity() {

  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    
    // LogManager에 디바이스 정보 기록
    logDeviceInfo()
  }

  /**
   * Must match the component name registered on the JavaScript side with AppRegistry, or the
   * screen cannot be found.
   */
  override fun getMainComponentName(): String = "brilator"

  /**
   * fabricEnabled decides whether the delegate renders this screen with the new-architecture
   * renderer.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
  
  /**
   * 디바이스 정보를 LogManager에 기록
   */
  private fun logDeviceInfo() {
    // Any exception is caught and dropped, including a failed package lookup, so a logging failure
    // does not abort onCreate.
    try {
      val logManager = LogManager.getInstance(this)
      
      // 앱 버전 정보 가져오기
      val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
      // versionName can be null, and in that case "Unknown" is logged.
      val appVersion = packageInfo.versionName ?: "Unknown"
      
      // 디바이스 정보 기록
      logManager.logDeviceInfo(
        androidVersion = Build.VERSION.RELEASE,
        deviceModel = Build.MODEL,
        deviceManufacturer = Build.MANUFACTURER,
        appVersion = appVersion
      )
    } catch (e: Exception) {
      // 디바이스 정보 기록 실패는 무시
    }
  }
}
