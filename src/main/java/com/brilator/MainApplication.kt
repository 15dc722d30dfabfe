/*
 * Sets up the React Native host for the whole process. The package list joins the autolinked
 * packages with BluetoothPackage, and the JS entry module is "index". Developer support is off,
 * and the new architecture and Hermes are enabled. onCreate initializes SoLoader before loading
 * the new-architecture entry point, because that load needs native libraries already mapped.
 */
package com.brilator

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.velrilin.BluetoothPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // PackageList gives the autolinked packages, and BluetoothPackage is appended because it
        // is registered by hand rather than autolinked.
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // 여기에 우리의 네이티브 모듈 패키지를 추가
              add(BluetoothPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the app does not load JavaScript from a development server
        // and runs the bundled code.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  /**
   * Derived from reactNativeHost on each access, so it shares the package list and flags set
   * above.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Must come before DefaultNewArchitectureEntryPoint.load(), which loads native libraries
    // through SoLoader.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    // 새 아키텍처를 여기서 로드함
    DefaultNewArchitectureEntryPoint.load()
  }
}
