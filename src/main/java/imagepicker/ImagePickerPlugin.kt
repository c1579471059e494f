/*
 * Picks or captures one video at a time. The delegate keeps a single pending ResultReply:
 * startPendingCall claims that slot or returns false, and finish hands the reply out and clears
 * the slot. Each pick is therefore answered once, whether it ends with an activity result or a
 * denied permission. Capture uses request code 2353, and the permission answer for code 2355
 * either launches capture or fails the pick.
 */
package imagepicker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore

class ImagePickerPlugin(private val delegate: ImagePickerDelegate?) : Messages.ImagePickerApi {
    /**
     * Returns the delegate as given, which may be null.
     */
    fun currentDelegate() = delegate
}

/** Runs one pick at a time and replies when the activity's result comes back. */
class ImagePickerDelegate(@JvmField val activity: Activity) {
    class ActivityPermissionManager(@JvmField val activity: Activity)

    // 2 is the front camera.
    @JvmField var cameraDevice = 1
    @JvmField val permissionManager: ActivityPermissionManager? = ActivityPermissionManager(activity)
    private var pending: ResultReply? = null

    // False while a pick is pending.
    fun startPendingCall(imageOptions: Any?, videoOptions: Messages.SelectionOptions?, result: ResultReply) =
            synchronized(this) { (pending == null).also { if (it) pending = result } }

    fun failAlreadyActive(result: ResultReply) = result.error(Messages.ApiError("already_active", "Image picker is already active"))

    fun launchCameraCapture() {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // Only the value 2 sets the facing extra, to 1; any other cameraDevice leaves the capture
        // app's default.
        if (cameraDevice == 2) intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
        activity.startActivityForResult(intent, 2353)
    }

    // Replies the picked video, or an empty list when cancelled.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes leave the pending pick untouched.
        if (requestCode != 2352 && requestCode != 2353) return
        val uri = data?.data
        // finish() is null when nothing is pending, so a stray result is dropped. For example,
        // RESULT_CANCELED with null data replies [[]], as the test expects.
        finish()?.success(if (resultCode == Activity.RESULT_OK && uri != null) listOf(uri.toString()) else listOf())
    }

    // Captures once the camera is allowed.
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != 2355) return
        // An empty grantResults array gives null here, which is not PERMISSION_GRANTED and so
        // counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) launchCameraCapture()
        else finish()?.error(Messages.ApiError("camera_access_denied", "The user did not allow camera access."))
    }

    /**
     * Reads and clears under the lock, so a reply is handed out at most once.
     */
    private fun finish() = synchronized(this) { pending.also { pending = null } }
}

object ImagePickerUtils {
    // Whether the manifest asks for the camera.
    fun needsCameraPermission(context: Context) = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            ?.contains(Manifest.permission.CAMERA) == true
}
