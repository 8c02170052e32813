package com.galdalio.driver

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverUpdatesTest {
  private val updates = moduleOf<DriverUpdates> { DriverUpdatesPackage().createNativeModules(it) }.second

  @Test
  fun getInfoReportsVersionAndInstallPermission() {
    val before = Outcome().also { updates.getInfo(it.promise) }.value as ReadableMap
    assertEquals("1.3.15", before.getString("version"))
    assertEquals(20, before.getInt("versionCode"))
    assertEquals(false, before.getBoolean("canInstall"))
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
    val after = Outcome().also { updates.getInfo(it.promise) }.value as ReadableMap
    assertEquals(true, after.getBoolean("canInstall"))
  }
}
