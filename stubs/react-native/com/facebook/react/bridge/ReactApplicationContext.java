/*
 * Stand-in for React Native's Android host (see README): React Native needs Android-only native
 * libraries and cannot run here. The context keeps the native modules by name and hands each emitted event
 * to whoever plays the JavaScript side.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private RCTDeviceEventEmitter jsEventEmitter = (eventName, data) -> {};

  public ReactApplicationContext(Context context) {
    super(context);
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  public Map<String, NativeModule> getNativeModules() {
    return Collections.unmodifiableMap(nativeModules);
  }

  /** The JavaScript side's receiver of DeviceEventEmitter events. */
  public void setJSEventEmitter(RCTDeviceEventEmitter emitter) {
    jsEventEmitter = emitter;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(jsEventEmitter);
  }
}
