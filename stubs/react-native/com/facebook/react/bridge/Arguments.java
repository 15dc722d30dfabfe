/*
 * Stand-in for React Native's Android host (see README): React Native needs Android-only native
 * libraries and cannot run here. Maps and arrays are plain Java collections, so they print readably.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  static class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
    public void putString(String key, String value) { put(key, value); }

    public void putInt(String key, int value) { put(key, value); }

    public void putLong(String key, long value) { put(key, value); }

    public void putDouble(String key, double value) { put(key, value); }

    public void putBoolean(String key, boolean value) { put(key, value); }

    public void putMap(String key, WritableMap value) { put(key, value); }

    public void putArray(String key, WritableArray value) { put(key, value); }
  }

  static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    public void pushInt(int value) { add(value); }
  }
}
