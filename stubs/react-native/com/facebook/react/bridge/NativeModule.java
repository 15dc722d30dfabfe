/*
 * Stand-in for React Native's Android host (see README): React Native needs Android-only native
 * libraries and cannot run here.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
