/*
 * Stand-in for React Native's Android host (see README): React Native needs Android-only native
 * libraries and cannot run here. There are no native libraries to load, so init has nothing to do.
 */
package com.facebook.soloader

import android.content.Context

interface ExternalSoMapping

object SoLoader {
    @JvmStatic
    fun init(context: Context, externalSoMapping: ExternalSoMapping?) {}
}
