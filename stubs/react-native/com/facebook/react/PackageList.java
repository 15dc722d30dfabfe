/*
 * Stand-in for React Native's Android host (see README): React Native needs Android-only native
 * libraries and cannot run here. Autolinking links no library into this project, so the list starts empty
 * and holds what the app adds itself.
 */
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
