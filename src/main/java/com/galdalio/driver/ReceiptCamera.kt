/*
 * Lets JavaScript take a receipt photo with the device's camera app and get it back as base64 JPEG
 * text. takePhoto runs on the UI thread. It prepares a fresh cache file shared through a
 * FileProvider URI, stores the promise, file and URI in fields, and starts the camera for a
 * result. onActivityResult takes over that stored state, and a background thread decodes the photo
 * at no more than 2048 pixels per edge, turns it upright from its EXIF orientation, re-encodes it
 * and resolves the promise. Only one capture may be pending, and the URI grant and the file are
 * removed when it ends.
 */
package com.galdalio.driver

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

class ReceiptCamera(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context),
    ActivityEventListener {
    override fun getName() = "ReceiptCamera"

    /**
     * Request code matched in onActivityResult so that results of other activities are ignored.
     */
    private val cameraRequestCode = 42519
    /**
     * Promise of the capture in progress; while it is non-null, new captures are refused until a
     * result arrives or opening the camera fails.
     */
    private var pending: Promise? = null
    private var photo: File? = null
    private var photoUri: Uri? = null

    init {
        context.addActivityEventListener(this)
    }

    @ReactMethod
    fun takePhoto(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // Checked and set on the UI thread, so two calls cannot both pass this test.
            if (pending != null) {
                promise.reject("BUSY", "Finish the current receipt photo first.")
                return@runOnUiThread
            }
            val activity = context.currentActivity ?: run {
                promise.reject("NO_ACTIVITY", "Open the app before taking a photo.")
                return@runOnUiThread
            }
            try {
                val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Null when no installed app handles the capture intent; nothing is stored yet, so
                // there is nothing to clean up.
                if (camera.resolveActivity(context.packageManager) == null) {
                    promise.reject(
                        "NO_CAMERA",
                        "No camera app is available. Choose a saved photo instead.",
                    )
                    return@runOnUiThread
                }

                val directory = File(context.cacheDir, "receipt-camera").apply { mkdirs() }
                // Deletes files left from earlier captures once they are older than 24 hours,
                // which is 86,400,000 ms.
                directory.listFiles()
                    ?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000 }
                    ?.forEach { it.delete() }
                val file = File(directory, "receipt-${UUID.randomUUID()}.jpg")
                // Throws unless a FileProvider is registered under this authority and covers the
                // directory; the catch below then rejects with CAMERA_FAILED.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.receiptphotos",
                    file,
                )
                // Stored only after the URI exists, so a failure before this point leaves no state
                // behind.
                photo = file
                photoUri = uri
                pending = promise
                camera.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // Grant the camera app access to the output URI through both the flags
                // and the clip data.
                camera.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                camera.clipData = ClipData.newRawUri("Receipt photo", uri)
                activity.startActivityForResult(camera, cameraRequestCode)
            } catch (error: Exception) {
                // Clears the pending promise and drops the stored file and grant, so the next
                // takePhoto is not refused as busy.
                pending = null
                cleanup()
                promise.reject("CAMERA_FAILED", "Could not open the receipt camera.", error)
            }
        }
    }

    /**
     * Removes the camera app's access to the URI and deletes the file, those of the stored capture
     * unless others are given, and forgets the stored capture only when it is the one removed.
     * Does nothing when no capture is stored or given.
     */
    private fun cleanup(file: File? = photo, uri: Uri? = photoUri) {
        uri?.let {
            context.revokeUriPermission(
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        file?.delete()
        if (file === photo) {
            photo = null
            photoUri = null
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Ignores results for other request codes and results that arrive with no pending capture.
        if (requestCode != cameraRequestCode) return
        val promise = pending ?: return
        pending = null
        // A cancelled or failed capture resolves with null rather than rejecting, after its output
        // file is deleted.
        if (resultCode != Activity.RESULT_OK) {
            cleanup()
            promise.resolve(null)
            return
        }
        // Taken from the fields before the worker starts, so that a capture started while this
        // photo is read stores its own and the worker's cleanup leaves it alone.
        val capturedPhoto = photo
        val capturedUri = photoUri
        photo = null
        photoUri = null
        Thread {
            try {
                // A missing or zero-length file means the camera app saved nothing.
                val file = capturedPhoto?.takeIf { it.isFile && it.length() > 0 }
                    ?: throw Exception("The camera did not save a receipt photo.")
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds only the dimensions are read; they stay below 1 when the
                // file is not a decodable image.
                BitmapFactory.decodeFile(file.path, bounds)
                if (bounds.outWidth < 1 || bounds.outHeight < 1) {
                    throw Exception("The receipt photo could not be read.")
                }
                // Use the smallest power-of-two decoder scale that keeps both edges
                // within 2048 pixels.
                var sampleSize = 1
                // Example: 4000x3000 gives 4000 > 2048 at scale 1, then 2000x1500 at scale 2, so
                // sampleSize is 2.
                while (bounds.outWidth / sampleSize > 2048 || bounds.outHeight / sampleSize > 2048) {
                    sampleSize *= 2
                }
                val bitmap = BitmapFactory.decodeFile(
                    file.path,
                    BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                    },
                ) ?: throw Exception("The receipt photo could not be read.")
                // Other orientation values, including normal, leave the matrix as identity, and
                // the decoded bitmap is then used as it is.
                val rotated = Matrix().apply {
                    when (
                        ExifInterface(file.path).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL,
                        )
                    ) {
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                        ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                    }
                }.let { matrix ->
                    if (matrix.isIdentity) bitmap
                    else Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.width,
                        bitmap.height,
                        matrix,
                        true,
                    )
                }
                // Apply the EXIF orientation before encoding the JPEG.
                val bytes = ByteArrayOutputStream().also {
                    rotated.compress(Bitmap.CompressFormat.JPEG, 85, it)
                }.toByteArray()
                // The rotated bitmap is recycled on its own only when it is a separate copy; the
                // decoded bitmap is always recycled after encoding.
                if (rotated !== bitmap) rotated.recycle()
                bitmap.recycle()
                // The limit of 5 * 1024 * 1024 = 5,242,880 bytes is checked on the encoded JPEG,
                // before base64 makes it larger.
                if (bytes.size > 5 * 1024 * 1024) {
                    throw Exception(
                        "Receipt photo is larger than 5 MB. Choose a smaller saved photo.",
                    )
                }
                promise.resolve(
                    Arguments.createMap().apply {
                        // The name sent back is built from the current time, not from the cache
                        // file name.
                        putString("filename", "receipt-${System.currentTimeMillis()}.jpg")
                        putString("content", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    },
                )
            } catch (error: Exception) {
                // Every failure above rejects under this one code, with its own message.
                promise.reject("PHOTO_FAILED", error.message, error)
            } finally {
                // Uses the copies taken before the thread started; they are not the stored photo,
                // so the fields of a newer capture are left in place.
                cleanup(capturedPhoto, capturedUri)
            }
        }.start()
    }

    override fun onNewIntent(intent: Intent) = Unit
}
