// Stand-in for Expo's ReactActivityDelegateWrapper, which npm ships only as source inside a Gradle
// library. It hands every call ReactActivity makes on its delegate to the wrapped delegate.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.modules.core.PermissionListener

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  // The protected members of the wrapped delegate are reached by reflection, as they are not
  // visible from this package.
  @Suppress("UNCHECKED_CAST")
  private fun <T> invokeDelegateMethod(name: String, types: Array<Class<*>> = emptyArray(), vararg args: Any?): T {
    val method = ReactActivityDelegate::class.java.getDeclaredMethod(name, *types)
    method.isAccessible = true
    return method.invoke(delegate, *args) as T
  }

  override fun getMainComponentName(): String? = delegate.mainComponentName
  override fun getReactHost(): ReactHost? = delegate.reactHost
  override fun getReactInstanceManager(): ReactInstanceManager = delegate.reactInstanceManager
  @Deprecated("ReactNativeHost is the old architecture's host.")
  override fun getReactNativeHost(): ReactNativeHost = invokeDelegateMethod("getReactNativeHost")
  override fun getReactDelegate(): ReactDelegate? = invokeDelegateMethod("getReactDelegate")
  override fun loadApp(appKey: String?) = invokeDelegateMethod<Unit>("loadApp", arrayOf(String::class.java), appKey)

  /**
   * This stub hands lifecycle calls only to the wrapped delegate; Expo's wrapper also notifies the
   * activity lifecycle listeners that Expo modules register.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onPause() = delegate.onPause()
  override fun onUserLeaveHint() = delegate.onUserLeaveHint()
  override fun onDestroy() = delegate.onDestroy()
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = delegate.onActivityResult(requestCode, resultCode, data)
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyDown(keyCode, event)
  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyUp(keyCode, event)
  override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyLongPress(keyCode, event)
  override fun onBackPressed(): Boolean = delegate.onBackPressed()
  override fun onNewIntent(intent: Intent?): Boolean = delegate.onNewIntent(intent)
  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
  override fun onConfigurationChanged(newConfig: Configuration) = delegate.onConfigurationChanged(newConfig)
  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) =
    delegate.requestPermissions(permissions, requestCode, listener)
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
