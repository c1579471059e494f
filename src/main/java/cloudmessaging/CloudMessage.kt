package cloudmessaging

import android.content.Intent

class CloudMessage(@JvmField val intent: Intent)
