/*
 * Tests the update module of DriverUpdatesPackage under Robolectric, against a local HTTPS server
 * that holds the certificate of the update host. Each test gets a new module. start() sets the
 * served response, the install permission and what the package parser reports for the saved
 * archive, then calls downloadAndInstall with an Outcome's promise. The tests cover getInfo, the
 * settings page, the path to the installer intent, refusals before any request, refusals after a
 * download that does not match, and a second call while one runs. assertRejected also proves that
 * a refused update leaves no file behind.
 */
package com.galdalio.driver

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.encodeUtf8
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DriverUpdatesTest {
  private val application = RuntimeEnvironment.getApplication()
  private val packageManager = shadowOf(application.packageManager)
  /**
   * A getter, so every read builds a new module on a new React context; tests that need one module
   * across several calls read it once into a local.
   */
  private val updates get() = moduleOf<DriverUpdates> { DriverUpdatesPackage().createNativeModules(it) }.second
  /**
   * Where the download is expected to be saved: a successful run leaves the served body there, and
   * a refused one leaves no file.
   */
  private val apk get() = File(application.cacheDir, "updates/driver-update.apk")
  private val address = "https://dispatch.harborlane.example/downloads/HarborLane-Driver-Android.apk"
  private val body = "driver update 21"
  /**
   * The signature that setUp gives the installed app; a downloaded archive must carry it to be
   * accepted.
   */
  private val signer = Signature("0a0b0c")
  private val server = MockWebServer()

  @Before
  fun setUp() {
    // Each test starts without permission to install packages; start() sets it again for each
    // call.
    packageManager.setCanRequestPackageInstalls(false)
    // FileProvider keeps its path settings per authority in this static map, which would outlast
    // the application that Robolectric builds for each test.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    // The installed app's signer, which the signer of the downloaded archive is compared against.
    packageManager.getInternalMutablePackageInfo(application.packageName).signingInfo = signing(signer)
    // The update server holds a certificate for the trusted host, and the device trusts it.
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("dispatch.harborlane.example").build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
    // Port 443 is the https default, so the test address, which names no port, is served on this
    // port.
    server.start(InetAddress.getByName("127.0.0.1"), 443)
    // Sets the default for every HttpsURLConnection in the process, so that connections opened
    // later accept the server's certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
  }

  @After
  fun tearDown() = server.close()

  /**
   * Builds a SigningInfo whose signatures are set through its Robolectric shadow; with no
   * arguments it holds none.
   */
  private fun signing(vararg signers: Signature) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(*signers)) }

  /** What the device's package parser reads from a downloaded archive of version 21. */
  private fun archive(packageName: String = application.packageName, signingInfo: SigningInfo? = signing(signer)) =
    PackageInfo().also { it.packageName = packageName; it.longVersionCode = 21; it.signingInfo = signingInfo }

  /**
   * Serves [served] and lets the archive read as [archive], then asks a new module for the update
   * as JavaScript does.
   */
  private fun start(
    served: MockResponse? = MockResponse.Builder().body(body).build(),
    archive: PackageInfo = archive(),
    url: String = address,
    hash: String = body.encodeUtf8().sha256().hex(),
    size: Double = body.length.toDouble(),
    versionCode: Double = 21.0,
    permitted: Boolean = true,
    module: DriverUpdates = updates,
  ): Outcome {
    // The defaults describe a valid update: the served body, its SHA-256 in hex, its length as the
    // size, and version 21, one above the installed 20.
    packageManager.setCanRequestPackageInstalls(permitted)
    // A null response queues nothing; it is used where the module must refuse before it connects.
    served?.let { server.enqueue(it) }
    // Registers the parser's answer under the path where the download is expected to be saved.
    packageManager.setPackageArchiveInfo(apk.absolutePath, archive)
    // The Outcome may still be unsettled when it is returned, so callers await it before they read
    // it.
    return Outcome().also { module.downloadAndInstall(url, hash, size, versionCode, it.promise) }
  }

  private fun assertRejected(message: String, outcome: Outcome) {
    // Code and message are compared as one pair, so a failure shows both.
    assertEquals("UPDATE_FAILED" to message, outcome.await().code to outcome.message)
    // A refusal, whether before or after downloading, must leave no archive in the cache.
    assertFalse(apk.exists())
  }

  @Test
  fun getInfoReportsVersionAndInstallPermission() {
    // Read once, so both getInfo calls go to the same module.
    val updates = updates
    val before = Outcome().also { updates.getInfo(it.promise) }.value as ReadableMap
    assertEquals("1.3.15", before.getString("version"))
    // 20 is one below the 21 that start() offers by default.
    assertEquals(20, before.getInt("versionCode"))
    // canInstall follows the package manager's install permission, which setUp turns off.
    assertEquals(false, before.getBoolean("canInstall"))
    packageManager.setCanRequestPackageInstalls(true)
    val after = Outcome().also { updates.getInfo(it.promise) }.value as ReadableMap
    assertEquals(true, after.getBoolean("canInstall"))
  }

  @Test
  fun openInstallSettingsOpensThisAppsPage() {
    val outcome = Outcome().also { updates.openInstallSettings(it.promise) }
    assertEquals(true, outcome.value)
    val settings = shadowOf(application).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals(Uri.parse("package:com.galdalio.driver"), settings.data)
    // The activity is found among those started on the application, and starting one outside an
    // activity context needs the new-task flag.
    assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun downloadsChecksAndOpensTheInstaller() {
    // The valid path: the body is fetched, its size, hash, package, version and signer all match,
    // and the installer opens.
    assertEquals("installer_opened", start().await().value)
    val installer = shadowOf(application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("application/vnd.android.package-archive", installer.type)
    // The installer gets a content URI under the app's updates authority instead of a file path,
    // and is granted read access to it.
    assertEquals("content://com.galdalio.driver.updates/updates/driver-update.apk", installer.dataString)
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // The saved archive holds exactly the served bytes.
    assertEquals(body, apk.readText())
  }

  @Test
  fun rejectsWhatItCannotTrustBeforeDownloading() {
    // Each case is refused before any request: plain http, another host, a malformed hash, a
    // fractional size, a version not above the installed 20, and no install permission.
    assertRejected("Update address is not trusted.", start(null, url = address.replace("https:", "http:")))
    assertRejected("Update address is not trusted.", start(null, url = address.replace("dispatch.", "mirror.")))
    assertRejected("Invalid update information.", start(null, hash = "abc"))
    assertRejected("Invalid update information.", start(null, size = 1.5))
    assertRejected("This update is not newer than the installed app.", start(null, versionCode = 20.0))
    assertRejected("Allow updates from this app in Android Settings, then try again.", start(null, permitted = false))
    // None of the six calls reached the server.
    assertEquals(0, server.requestCount)
  }

  @Test
  fun rejectsADownloadThatDoesNotMatch() {
    // These cases download first: an HTTP error, a size one byte short, a hash other than the
    // body's, an archive of another package, version 22 expected against an archive of 21, and a
    // wrong or missing signer.
    assertRejected("The update could not be downloaded. Try again later.", start(MockResponse.Builder().code(404).build()))
    assertRejected("The downloaded update has an unexpected size.", start(size = body.length - 1.0))
    assertRejected("The update download could not be verified. Check for updates and try again.", start(hash = "0".repeat(64)))
    assertRejected("This update belongs to a different app or version.", start(archive = archive("com.example.other")))
    assertRejected("This update belongs to a different app or version.", start(versionCode = 22.0))
    assertRejected("This update was not signed by Harbor Lane Freight.", start(archive = archive(signingInfo = signing(Signature("0d0e")))))
    assertRejected("This update was not signed by Harbor Lane Freight.", start(archive = archive(signingInfo = null)))
    // No refused download opened the installer.
    assertNull(shadowOf(application).nextStartedActivity)
  }

  @Test
  fun rejectsASecondCallWhileOneRuns() {
    val module = updates
    // The first response holds back its headers for a second, which keeps the first call running
    // when the second arrives.
    val first = start(MockResponse.Builder().body(body).headersDelay(1, TimeUnit.SECONDS).build(), module = module)
    // The second call goes to the same module, which refuses it while the first download runs and
    // sends no request.
    val second = start(null, module = module)
    assertEquals("UPDATE_BUSY" to "An update is already downloading.", second.await().code to second.message)
    // The refusal leaves the first call alone, and it still opens the installer.
    assertEquals("installer_opened", first.await().value)
  }
}
