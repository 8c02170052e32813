/*
 * Tests the receipt camera module of ReceiptCameraPackage on one Robolectric activity, with a
 * camera app registered for the capture intent. takePhoto starts the capture and runs the main
 * looper. The test then writes the file the camera app would save behind the output URI and
 * delivers the result through the React context's onActivityResult with request code 42519. The
 * cases are a rotated photo that comes back upright and smaller, a cancel, a busy second call, an
 * empty file, a new capture while the last is still being read, and the refusals when no camera
 * app or no activity is there.
 */
package com.galdalio.driver

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ReceiptCameraTest {
  private val application = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * The React context and the module as a pair; activity results and host lifecycle go through the
   * context.
   */
  private val host = moduleOf<ReceiptCamera> { ReceiptCameraPackage().createNativeModules(it) }
  private val camera = host.second

  @Before
  fun setUp() {
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    val cameraApp = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" }
    shadowOf(application.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply { activityInfo = cameraApp })
    // Resuming the host makes this activity the current one, which the module needs to start a
    // capture.
    host.first.onHostResume(activity)
  }

  private fun takePhoto() = Outcome().also {
    camera.takePhoto(it.promise)
    // Runs what the module posted to the main thread, so the capture has been started when this
    // returns.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The camera app's answer, delivered as ReactActivity delivers it. */
  private fun answer(resultCode: Int) = host.first.onActivityResult(activity, 42519, resultCode, null)

  /** Where the camera app is told to save the capture that was started last. */
  private fun capturedUri() = shadowOf(activity).nextStartedActivityForResult.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!

  /**
   * The file behind an output URI: the provider's receipt-camera path maps to that folder in the
   * cache, and the URI's last segment names the file.
   */
  private fun photoBehind(uri: Uri) = File(application.cacheDir, "receipt-camera/${uri.lastPathSegment}")

  @Test
  fun takesAReceiptPhoto() {
    val outcome = takePhoto()
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
    assertEquals(42519, started.requestCode)
    val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    // The file name is left out of the comparison; only the authority and folder are checked.
    assertEquals("content://com.galdalio.driver.receiptphotos/receipt-camera/", uri.toString().substringBeforeLast('/') + "/")
    val grants = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    // Both grants are needed for the camera app to write the photo behind the URI.
    assertEquals(grants, started.intent.flags and grants)

    // The camera app saves a 4000x3000 photo taken with the phone turned a quarter right.
    val photo = photoBehind(uri)
    ImageIO.write(BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", photo)
    // ORIENTATION_ROTATE_90 asks for a quarter turn clockwise on display, so the photo shows
    // upright at 3000x4000.
    ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
    answer(Activity.RESULT_OK)

    val result = outcome.await().value as ReadableMap
    assertTrue(result.getString("filename")!!.matches(Regex("receipt-\\d+\\.jpg")))
    val jpeg = ImageIO.read(Base64.decode(result.getString("content"), Base64.DEFAULT).inputStream())
    // Upright at 3000x4000, it comes back at 1500x2000, half each side, as base64 JPEG bytes.
    assertEquals(1500 to 2000, jpeg.width to jpeg.height)
    // The capture file is removed in the background, so the test polls for about a second before
    // checking that it is gone.
    repeat(100) { if (photo.exists()) Thread.sleep(10) }
    assertFalse(photo.exists())
  }

  @Test
  fun cancelBusyAndEmptyPhoto() {
    val cancelled = takePhoto()
    val busy = takePhoto()
    // A second call during an open capture is refused at once and does not end the first.
    assertEquals("BUSY" to "Finish the current receipt photo first.", busy.code to busy.message)
    answer(Activity.RESULT_CANCELED)
    // A cancel resolves with null instead of rejecting, so no code is set.
    assertNull(cancelled.await().value)
    assertNull(cancelled.code)

    val empty = takePhoto()
    val uri = capturedUri()
    // An empty file counts as no photo, even though the camera reports success.
    photoBehind(uri).writeBytes(ByteArray(0))
    answer(Activity.RESULT_OK)
    assertEquals("PHOTO_FAILED" to "The camera did not save a receipt photo.", empty.await().code to empty.message)
  }

  @Test
  fun takesTheNextPhotoWhileTheLastIsStillRead() {
    // The first photo's worker is held in its result until the next capture has started.
    val reading = CountDownLatch(1)
    val nextStarted = CountDownLatch(1)
    // Any call on this promise signals reading, then blocks until nextStarted is released; it
    // records no outcome.
    val first = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, _, _ -> reading.countDown(); nextStarted.await(); null } as Promise
    camera.takePhoto(first)
    shadowOf(Looper.getMainLooper()).idle()
    val firstPhoto = photoBehind(capturedUri())
    // The empty file makes the first result a rejection, which still goes through the blocking
    // promise.
    firstPhoto.writeBytes(ByteArray(0))
    answer(Activity.RESULT_OK)
    // Waits until the worker is inside the first promise.
    reading.await()

    // The new capture is accepted while the first worker is still blocked, so the module is no
    // longer busy by then.
    val next = takePhoto()
    val uri = capturedUri()
    nextStarted.countDown()
    // Once released, the first worker removes its own file within about a second.
    repeat(100) { if (firstPhoto.exists()) Thread.sleep(10) }
    assertFalse(firstPhoto.exists())
    // A small valid JPEG lets the second capture succeed on its own.
    ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photoBehind(uri))
    answer(Activity.RESULT_OK)
    assertTrue(next.await().value is ReadableMap)
  }

  @Test
  fun needsACameraAppAndAnOpenApp() {
    // With no app left to resolve the capture intent, the call is refused before anything starts.
    shadowOf(application.packageManager).removeResolveInfosForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera")
    val noCamera = takePhoto()
    assertEquals("NO_CAMERA" to "No camera app is available. Choose a saved photo instead.", noCamera.code to noCamera.message)
    // After the host is destroyed there is no current activity, which gives a different refusal.
    host.first.onHostDestroy()
    val noActivity = takePhoto()
    assertEquals("NO_ACTIVITY" to "Open the app before taking a photo.", noActivity.code to noActivity.message)
  }
}
