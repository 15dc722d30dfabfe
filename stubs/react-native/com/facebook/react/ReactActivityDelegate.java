/*
 * Stand-in for React Native's Android host (see README): React Native needs Android-only native
 * libraries and cannot run here. The delegate does the host's part when the activity starts: it takes the
 * application's ReactNativeHost, whose context holds every package's native modules, and mounts
 * the main component.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactApplicationContext reactContext;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public ReactApplicationContext getReactContext() {
    return reactContext;
  }

  public void onCreate(Bundle savedInstanceState) {
    ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
    reactContext = host.getReactApplicationContext();
    Log.i("ReactNative", "Running \"" + mainComponentName + "\" with native modules "
        + reactContext.getNativeModules().keySet());
  }
}
