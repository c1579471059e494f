package activitycompat

import android.app.Activity

object ActivityPermissions {
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
            activity.requestPermissions(permissions, requestCode)
}
