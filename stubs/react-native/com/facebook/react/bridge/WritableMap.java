/*
 * Stand-in for React Native's Android host (see README): React Native needs Android-only native
 * libraries and cannot run here.
 */
package com.facebook.react.bridge;

public interface WritableMap {
  void putString(String key, String value);

  void putInt(String key, int value);

  void putLong(String key, long value);

  void putDouble(String key, double value);

  void putBoolean(String key, boolean value);

  void putMap(String key, WritableMap value);

  void putArray(String key, WritableArray value);
}
