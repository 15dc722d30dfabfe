/*
 * Stand-in for React Native's Android host (see README): React Native needs Android-only native
 * libraries and cannot run here.
 */
package com.facebook.react.defaults

import android.app.Application
import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultNewArchitectureEntryPoint {
    var fabricEnabled: Boolean = false
        private set

    fun load() {
        fabricEnabled = true
    }
}

abstract class DefaultReactNativeHost protected constructor(application: Application) : ReactNativeHost(application) {
    protected open val isNewArchEnabled: Boolean
        get() = false
    protected open val isHermesEnabled: Boolean?
        get() = null
}

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultReactHost {
    /**
     * Gives an empty ReactHost and ignores both arguments, unlike React Native, which builds a
     * working host from them.
     */
    @JvmStatic
    fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost = object : ReactHost {}
}
