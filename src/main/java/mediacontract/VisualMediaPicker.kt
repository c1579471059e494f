/*
 * Builds the intent for picking visual media, filtered by the request's MIME type; videoOnly is
 * the filter the picker test expects on the gallery intent.
 */
package mediacontract

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import mediarequest.VisualMediaRequest

class VisualMediaPicker {
    object MediaFilter {
        @JvmField val videoOnly = "video/*"
    }

    // The photo picker from SDK 33, else the document picker.
    fun createIntent(context: Context, request: VisualMediaRequest): Intent =
            Intent(if (Build.VERSION.SDK_INT >= 33) MediaStore.ACTION_PICK_IMAGES else Intent.ACTION_OPEN_DOCUMENT)
                    .setType(request.mediaType)
}
