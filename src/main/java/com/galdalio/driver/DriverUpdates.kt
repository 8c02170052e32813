/*
 * A React Native module that reports the app's version and install permission, opens the settings
 * screen for installing from unknown sources, and downloads an APK and hands it to the system
 * installer. downloadAndInstall runs on one background thread, guarded by an atomic flag. It
 * checks the address and the update details, then streams the file into the cache while hashing
 * it. Next it compares the package name, version code and signing certificates with the installed
 * app, and finally opens the installer on the UI thread through a FileProvider URI. Any exception
 * on the background thread deletes the file and rejects with UPDATE_FAILED.
 */
package com.galdalio.driver

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

class DriverUpdates(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = "DriverUpdates"

  /**
   * Runs queued work one task at a time, away from the JavaScript thread.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Set by compareAndSet before a task is queued and cleared in the task's finally block, so a
   * second call made while a download is in flight is rejected rather than queued.
   */
  private val downloading = AtomicBoolean(false)

  @ReactMethod
  fun getInfo(promise: Promise) {
    val info = Arguments.createMap()
    // The versionCode 20 here is the same floor that downloadAndInstall compares against, so the
    // two numbers change together.
    info.putString("version", "1.3.15")
    info.putInt("versionCode", 20)
    // Before Android O there is no per-app install permission, so this reports true; from O on it
    // reflects whether the user granted it.
    info.putBoolean("canInstall", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls())
    promise.resolve(info)
  }

  @ReactMethod
  fun openInstallSettings(promise: Promise) {
    try {
      // On versions before O no screen opens, and the promise still resolves true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("INSTALL_SETTINGS", "Open Android Settings and allow this app to install updates.", error)
    }
  }

  // Sorted SHA-256 fingerprints of the package's signing certificates.
  @Suppress("DEPRECATION")
  private fun signatures(info: PackageInfo): List<String> {
    // Uses the signer list from P on and the deprecated signatures array before that; a null array
    // gives an empty list.
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures
    // Each certificate is hashed to lowercase hex, and masking with 255 stops negative bytes from
    // sign-extending. Sorting makes the later list comparison independent of signer order.
    return signatures?.map { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
    }?.sorted() ?: emptyList()
  }

  @ReactMethod
  fun downloadAndInstall(address: String, expectedHash: String, size: Double, versionCode: Double, promise: Promise) {
    // Only the call that flips false to true proceeds, so two calls made together cannot both
    // start a download.
    if (!downloading.compareAndSet(false, true)) {
      promise.reject("UPDATE_BUSY", "An update is already downloading.")
      return
    }
    executor.execute {
      val updatesDirectory = File(context.cacheDir, "updates")
      val destination = File(updatesDirectory, "driver-update.apk")
      var connection: HttpsURLConnection? = null
      try {
        val allowedUrl = URL(address)
        // Port -1 means the URL gave none, so only the default port or an explicit 443 passes; the
        // host and path must match exactly, and user info and a fragment are refused.
        require(allowedUrl.protocol == "https" && allowedUrl.host == "dispatch.harborlane.example" && (allowedUrl.port == -1 || allowedUrl.port == 443) && allowedUrl.path == "/downloads/HarborLane-Driver-Android.apk" && allowedUrl.userInfo == null && allowedUrl.ref == null) { "Update address is not trusted." }
        // JavaScript numbers arrive as Double, so size must be a whole count from 1 byte to 64 MiB
        // (67108864 = 64 × 1024 × 1024), and the hash must be 64 hex characters, which is a
        // SHA-256 digest.
        require(expectedHash.matches(Regex("[a-fA-F0-9]{64}")) && size in 1.0..67108864.0 && size == size.toLong().toDouble()) { "Invalid update information." }
        // For example, 21.0 passes, while 20.0, 21.5 or a value above Int.MAX_VALUE fail.
        require(versionCode.isFinite() && versionCode > 20.0 && versionCode <= Int.MAX_VALUE.toDouble() && versionCode == versionCode.toLong().toDouble()) { "This update is not newer than the installed app." }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // check throws IllegalStateException, which the catch below turns into a rejection like
          // the require failures.
          check(context.packageManager.canRequestPackageInstalls()) { "Allow updates from this app in Android Settings, then try again." }
        }
        require(updatesDirectory.isDirectory || updatesDirectory.mkdirs()) { "Cannot create the update download folder." }
        connection = (allowedUrl.openConnection() as HttpsURLConnection).apply {
          // With redirects disabled, a 3xx reply is not followed to another host and fails the
          // HTTP_OK check below.
          instanceFollowRedirects = false
          connectTimeout = 15_000
          readTimeout = 45_000
          setRequestProperty("Cache-Control", "no-cache")
        }
        // Reading responseCode sends the request; any status other than 200 stops here.
        require(connection.responseCode == HttpURLConnection.HTTP_OK) { "The update could not be downloaded. Try again later." }
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        connection.inputStream.use { input ->
          destination.outputStream().use { output ->
            val buffer = ByteArray(65536)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              copied += read
              // The limit is enforced while reading, so an oversized body stops at the first
              // buffer that crosses it; with size 100, a first read of 65536 bytes throws at once.
              if (copied > size) throw IllegalArgumentException("The downloaded update has an unexpected size.")
              digest.update(buffer, 0, read)
              output.write(buffer, 0, read)
            }
          }
        }
        val actualHash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
        // A body shorter than size passes the loop but fails here, because both the byte count and
        // the hash must match.
        if (copied != size.toLong() || !actualHash.equals(expectedHash, ignoreCase = true)) throw IllegalArgumentException("The update download could not be verified. Check for updates and try again.")
        // Picks the flag that matches the version branch in signatures(), so the expected
        // certificate field is filled.
        val packageFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        val downloaded = context.packageManager.getPackageArchiveInfo(destination.absolutePath, packageFlags) ?: error("This update is not a valid Android app.")
        val installed = context.packageManager.getPackageInfo(context.packageName, packageFlags)
        val downloadedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) downloaded.longVersionCode else @Suppress("DEPRECATION") downloaded.versionCode.toLong()
        // The package name and version code read from inside the APK must equal this app's name
        // and the requested version code.
        require(downloaded.packageName == context.packageName && downloadedVersion == versionCode.toLong()) { "This update belongs to a different app or version." }
        // An installed app with no readable signers fails, so two empty lists can never count as a
        // match.
        require(signatures(installed).isNotEmpty() && signatures(installed) == signatures(downloaded)) { "This update was not signed by Harbor Lane Freight." }
        // The authority is the package name plus ".updates" and must match a declared provider, or
        // getUriForFile throws.
        val installerUri = FileProvider.getUriForFile(context, context.packageName + ".updates", destination)
        // This block can run after the finally below has already cleared the flag; an error here
        // rejects with INSTALL_START and leaves the verified file in place.
        UiThreadUtil.runOnUiThread {
          try {
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI, and NEW_TASK
            // is needed because the start comes from an application context.
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(installerUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
            promise.resolve("installer_opened")
          } catch (error: Exception) {
            promise.reject("INSTALL_START", "Android could not open the installer. Keep Play Protect enabled and try again later.", error)
          }
        }
      } catch (error: Exception) {
        // Removes any partial or rejected download so it cannot be installed later.
        destination.delete()
        promise.reject("UPDATE_FAILED", error.message ?: "The update failed. Try again.", error)
      } finally {
        connection?.disconnect()
        downloading.set(false)
      }
    }
  }
}
