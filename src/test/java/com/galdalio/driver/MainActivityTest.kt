/*
 * Launches MainActivity under Robolectric on the application's host and checks what it sets up:
 * the theme, the Expo-wrapped delegate for the component named main and the surface it shows, how
 * back behaves on the root screen at two SDK levels, and the native modules of the app's packages.
 */
package com.galdalio.driver

import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.internal.turbomodule.core.TurboModuleInteropUtils
import com.facebook.react.shell.MainReactPackage
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * A getter over the application's host, read as PlainReactHost so that the surface it recorded
   * and the packages it was given can be checked.
   */
  private val host get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost as PlainReactHost

  @Test
  fun launchesTheReactSurfaceForMainWithAppTheme() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, activity.themeResId)
    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertEquals("main", delegate.mainComponentName)
    assertSame(host, activity.reactDelegate?.reactHost)
    val surface = host.surface!!
    assertEquals("main", surface.moduleName)
    // The surface's view is the first child of the content frame, so it is what the activity
    // shows.
    assertSame(surface.view, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
  }

  @Test
  fun backOnTheRootScreen() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // At the SDK level this test otherwise runs at, back on the root screen finishes the activity.
    activity.invokeDefaultOnBackPressed()
    assertTrue(activity.isFinishing)

    val older = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // At Android 11 the activity is moved to the back of its task and kept, not finished.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      older.invokeDefaultOnBackPressed()
    } finally {
      // Restores the level in finally, because the static field outlasts this test.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
    assertTrue(shadowOf(older).isTaskMovedToBack)
    assertFalse(older.isFinishing)
  }

  @Test
  fun registersTheNativeModulesThatTurboModulesAccept() {
    val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    assertTrue(host.packages.first() is MainReactPackage)
    val modules = host.appModules(context)
    assertEquals(listOf("DriverUpdates", "ReceiptCamera", "SquarePayments"), modules.map { it.name })
    // The test fails if describing a module's methods for TurboModule interop throws.
    modules.forEach { TurboModuleInteropUtils.getMethodDescriptorsFromModule(it) }
  }
}
