package contentcompat

import android.content.Context

object ContextPermissions {
    fun checkSelfPermission(context: Context, permission: String) = context.checkSelfPermission(permission)
}
