// Stand-ins for the host's part, for the tests and the start example: what React Native does in
// native code and JavaScript, which a JVM cannot load, and the bridge's promises.
package com.galdalio.driver

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// React Native's native maps and native-library loading.
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    // With no native libraries, React Native's feature flags are served by its own JVM accessor
    // in place of the native one.
    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping?) {
      ReactNativeFeatureFlags::class.java.getMethod("setAccessorProvider\$ReactAndroid_release", Function0::class.java)
        .invoke(ReactNativeFeatureFlags, { Class.forName("${ReactNativeFeatureFlags::class.java.name}LocalAccessor").getDeclaredConstructor().newInstance() })
    }

    @JvmStatic @Implementation
    fun loadLibrary(name: String, flags: Int) = true
  }
}

// React Native's host runs JavaScript through native code; here its part is a host with no
// JavaScript, whose surface is a plain root view. It keeps the packages that the app hands it.
@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
  companion object {
    @JvmStatic @Implementation
    fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String,
      jsBundleAssetPath: String,
      jsBundleFilePath: String?,
      jsRuntimeFactory: JSRuntimeFactory?,
      useDevSupport: Boolean,
      cxxReactPackageProviders: List<(ReactContext) -> CxxReactPackage>,
      exceptionHandler: (Exception) -> Unit,
      bindingsInstaller: BindingsInstaller?,
    ): ReactHost = PlainReactHost(packageList)
  }
}

class PlainReactHost(val packages: List<ReactPackage>) : ReactHost by unanswered() {
  var surface: PlainSurface? = null

  /** The app's own modules; React Native's come from MainReactPackage by name. */
  fun appModules(context: BridgeReactContext) = packages.filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(context) }

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
    PlainSurface(context, moduleName).also { surface = it }
}

class PlainSurface(override val context: Context, override val moduleName: String) : ReactSurface by unanswered() {
  override val view = ReactRootView(context)
}

/** Answers every call with nothing: false, or null. */
inline fun <reified T> unanswered(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
  if (method.returnType == Boolean::class.javaPrimitiveType) false else null
} as T

/** A promise as the bridge hands one in; it records how it was settled. */
class Outcome {
  @Volatile private var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    if (method.name == "resolve") value = args[0] else {
      code = args[0] as? String
      message = args.getOrNull(1) as? String
    }
    settled = true
    null
  } as Promise

  /** Runs what the modules post to the main thread until the promise is settled. */
  fun await() = apply {
    val deadline = System.currentTimeMillis() + 10_000
    while (!settled) {
      check(System.currentTimeMillis() < deadline) { "The promise was not settled." }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }
}

/** The module as its package creates it, on a React context of the running application. */
inline fun <reified T : NativeModule> moduleOf(createModules: (BridgeReactContext) -> List<NativeModule>): Pair<BridgeReactContext, T> {
  val context = BridgeReactContext(RuntimeEnvironment.getApplication())
  return context to createModules(context).filterIsInstance<T>().single()
}
