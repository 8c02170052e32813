package com.galdalio.driver

import android.app.Activity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start example, run by the README's start command and not by the test suite: the app is
 * started as the launcher starts it, with the stand-ins of StandIns.kt in the host's place, and
 * what came up is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val application = RuntimeEnvironment.getApplication()
    val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
    val activity = Robolectric.buildActivity(launcher, launch).setup().get() as MainActivity
    val host = (application as ReactApplication).reactHost as PlainReactHost
    val modules = host.appModules(BridgeReactContext(application))
    println("application: ${application.javaClass.name}")
    println("activity: ${activity.javaClass.name}, ${activity.lifecycle.currentState}")
    println("theme: ${activity.resources.getResourceEntryName(activity.themeResId)}")
    println("delegate: ${activity.reactActivityDelegate.javaClass.name}")
    println("component: ${host.surface?.moduleName}, shown in ${host.surface?.view?.javaClass?.name}")
    println("packages: ${host.packages.joinToString { it.javaClass.simpleName }}")
    println("native modules: ${modules.joinToString { it.name }}")
  }
}
