/*
 * Gives React Native the application-wide host it asks a ReactApplication for, and loads React
 * Native's native code and new architecture in onCreate, before any activity runs.
 */
package com.galdalio.driver

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {
  /**
   * Built on the first read, not with the application, and kept for its lifetime; the listed
   * packages decide which native modules JavaScript can call.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList = listOf(MainReactPackage(), DriverUpdatesPackage(), ReceiptCameraPackage(), SquarePaymentsPackage()),
    )
  }

  override fun onCreate() {
    super.onCreate()
    // React Native's native code is loaded at start, then the new architecture that MainActivity
    // turns on.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
