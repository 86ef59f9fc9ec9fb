package app.push

import android.net.Uri
import app.actiondata.AppDataStore
import app.actiondata.JsonData
import app.inbox.InboxManager
import com.quaridor.ccmd.ui.CcmdActivity

/** Push notifications' side of the activity: their inbox and the links they open. */
class DeepLinkHandler {
    companion object {
        /** On each resume the inbox is refreshed once the push SDK is ready. */
        fun register(activity: CcmdActivity) {
            InboxManager.companion.requestRefresh()
        }

        /** Keeps the push's link as "DeepLinkData" and hands it back as the launch deep link. */
        fun resolve(uri: Uri, activity: CcmdActivity): Uri {
            val data = JsonData()
            data.putString("url", uri.toString())
            data.putString("launchFrom", "PushNotification")
            AppDataStore.getInstance().putData("DeepLinkData", data, "no")
            return uri
        }
    }
}
