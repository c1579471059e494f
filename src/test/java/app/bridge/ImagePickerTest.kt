/*
 * Drives video picking through the picker.pickVideo channel. A gallery pick should launch the
 * photo picker with the video filter and request code 2352. A front-camera pick should ask for
 * permission with code 2355, then start capture with code 2353 and a facing extra of 1. The error
 * cases cover a second pick while one is pending, multiple selection and denied camera access.
 */
package app.bridge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import app.bridge.Dart.next
import imagepicker.Messages.GeneralOptions
import imagepicker.Messages.SourceCamera
import imagepicker.Messages.SourceSpecification
import imagepicker.Messages.SourceType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImagePickerTest {
    private val activity = Dart.launch()
    /**
     * The data URI that each successful result carries back as the single path.
     */
    private val video = Intent().setData(Uri.parse("content://media/video/1"))

    private fun pick(source: SourceType, camera: SourceCamera? = null, multiple: Boolean = false) =
            Dart.send(activity, "picker.pickVideo", SourceSpecification(source, camera), null, GeneralOptions(multiple, true))

    @Test fun picksFromGallery() {
        val replies = pick(SourceType.GALLERY)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(MediaStore.ACTION_PICK_IMAGES, "video/*", 2352), listOf(started.intent.action, started.intent.type, started.requestCode))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, video)
        assertEquals(listOf(listOf("content://media/video/1")), replies.next())
    }

    @Test fun capturesWithFrontCameraOncePermitted() {
        val replies = pick(SourceType.CAMERA, SourceCamera.FRONT)
        // Capture waits for the permission answer; the 0 passed next is PERMISSION_GRANTED.
        assertEquals(2355, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(2355, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(MediaStore.ACTION_VIDEO_CAPTURE, 1, 2353),
                listOf(started.intent.action, started.intent.getIntExtra("android.intent.extras.CAMERA_FACING", 0), started.requestCode))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, video)
        assertEquals(listOf(listOf("content://media/video/1")), replies.next())
    }

    @Test fun repliesErrors() {
        val first = pick(SourceType.GALLERY)
        // The first pick still holds the pending slot, so this one is refused at once.
        assertEquals("already_active", (pick(SourceType.GALLERY).next() as List<*>)[0])
        // A cancelled result with no data ends the first pick with an empty list.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf<String>()), first.next())
        // Only the message after the exception's class-name prefix is compared.
        assertEquals("Multi-video selection is not implemented", (pick(SourceType.GALLERY, multiple = true).next() as List<*>)[1].toString().substringAfter(": "))
        val camera = pick(SourceType.CAMERA)
        // -1 is PERMISSION_DENIED, which makes the delegate fail the pending camera pick.
        activity.onRequestPermissionsResult(2355, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals("camera_access_denied", (camera.next() as List<*>)[0])
    }
}
