package app.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.action.ActionDispatcher
import app.actiondata.AppConfig
import app.crypto.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melvero.common.module.IExternalAuthModule
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.ccmd.ui.CcmdActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The modules' access to the host app: actions, popups, progress, resources and logging. */
class ModuleHub {
    val applicationContext: Context?
        get() = CcmdApplication.instance

    fun getActivity(): Activity? = CcmdActivity.instance

    fun logout() = executeAction(mapOf("cmd" to "LOGOUT"))

    fun executeAction(action: Map<String, *>) = ActionDispatcher.runActionData(null, JsonMapper.toJsonData(action), CcmdActivity.instance)

    fun getDeeplinkUri(): Uri? = CcmdActivity.instance?.intent?.data

    fun showProgressBar() {
        CcmdActivity.instance?.scheduleRefresh()
    }

    fun hideProgressBar() {
        CcmdActivity.instance?.hideLoading()
    }

    fun onExternalOnboarding() {
        ModuleRegistry.getModules().forEach { (it as? IExternalAuthModule)?.clearDataOnOnboarding() }
    }

    fun onSuccessOfExternalOnboarding() {
        hideProgressBar()
    }

    fun getCurrentConfigData(): Map<String, Any?> = JsonMapper.toMap(AppConfig.getApplicationConfigMap()) ?: HashMap()

    fun handleSystemPopup(data: Map<String, Any>) {
        val activity = CcmdActivity.instance ?: return
        activity.runOnUiThread { activity.showSystemPopup(JsonMapper.toJsonData(data)) }
    }

    /** A string resource by its name, or "" when there is none. */
    fun getString(name: String): String {
        val context = applicationContext ?: return ""
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) "" else context.getString(id)
    }

    /** Sends a GET with the given query parameters in the background; the answer is only logged. */
    fun triggerHttpRequest(url: String, params: Map<String, String?>?, headers: Map<String, String>?, body: String?, responseType: String) {
        Thread {
            try {
                val query = params?.entries?.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value ?: "", "UTF-8") }
                val connection = URL(if (query.isNullOrEmpty()) url else "$url?$query").openConnection() as HttpURLConnection
                try {
                    headers?.forEach { connection.setRequestProperty(it.key, it.value) }
                    Logger.log("ModuleHub", "$url ($responseType): " + connection.responseCode)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Logger.error("ModuleHub", "$url: $e")
            }
        }.start()
    }

    fun logFirebase(message: String) = FirebaseCrashlytics.getInstance().log(message)

    fun reportFirebaseException(e: Exception) = FirebaseCrashlytics.getInstance().recordException(e)

    fun openDeviceLocationSettings() {
        applicationContext?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
