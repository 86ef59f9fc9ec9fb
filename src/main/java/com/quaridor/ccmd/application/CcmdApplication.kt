/*
 * Runs the app's process-wide startup in onCreate. It publishes a static instance, builds a shared
 * module graph, then initializes SDKs, caches and config in a fixed order on the calling thread.
 * Font loading and module loading are launched on a background IO scope. It also keeps Firebase
 * Performance traces keyed by name, started by startTrace and stopped by stopTrace, plus a
 * foreground flag that callers set.
 */
package com.quaridor.ccmd.application

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import app.account2.AccountSdk
import app.account2.AnalyticsHolder
import app.account2.MemberService
import app.action.ActionRegistry
import app.actiondata.AppConfig
import app.actiondata.AppDataStore
import app.actiondata.ApiActionsLoader
import app.actiondata.BranchDeepLinkHandler
import app.actiondata.ContentCache
import app.actiondata.LruDataCache
import app.actiondata.VariableRegistry
import app.crypto.CryptoInit
import app.crypto.DimenProvider
import app.crypto.Logger
import app.inbox.SalesforceConfigs
import app.modules.ModuleConfig
import app.modules.ModuleHub
import app.modules.ModuleLoader
import app.modules.ModuleRegistry
import app.modules.ModuleStore
import app.network.ApiClient
import app.ui2.FontLoader
import app.version.VersionInfo
import accesstoken.AccessTokenManager
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.melvero.common.CommonInit
import com.melvero.common.SharedGraph
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CcmdApplication : Application() {
    // Background scope for startup work; failures are logged instead of crashing the app.
    private val scope: CoroutineScope by lazy {
        // SupervisorJob keeps a failure in one launched task (fonts or modules) from cancelling
        // the other.
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, exception ->
            Logger.error("CCMDApp", "CcmdApplication Exception = $exception")
        })
    }

    private var foreground: Boolean = false
    /**
     * Each name maps to its latest trace, so starting the same name twice replaces the entry and
     * leaves the earlier trace unreachable from stopTrace.
     */
    private val traces: HashMap<String?, Trace> = HashMap()

    private fun initCommon() {
        CommonInit.init(SharedGraph(ModuleRegistry(), ModuleConfig(), ModuleHub(), ModuleStore()))
    }

    fun setForeground(value: Boolean) {
        foreground = value
    }

    fun startTrace(name: String?) {
        // A null name throws NullPointerException here, before any trace is created or stored.
        val trace: Trace = FirebasePerformance.getInstance().newTrace(name!!)
        trace.start()
        traces[name] = trace
    }

    /** Calls stop() on a Trace instance with the given name */
    fun stopTrace(name: String?) {
        // An unknown name is a no-op, and the entry is kept after stopping.
        if (traces.containsKey(name)) {
            traces[name]!!.stop()
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned before the other init steps so code they run can reach the application through
        // the companion.
        instance = this
        initCommon()
        BranchDeepLinkHandler.companion.initBranch(this)
        AccountSdk.instance.init(this)
        AnalyticsHolder.instance.init(this)
        ApiClient.getInstance().initialize(this)
        AppDataStore.getInstance().init(this)
        VariableRegistry.getInstance().checkListeners()
        // The cache is cleared before the named regions are resized.
        LruDataCache.instance.clear()
        LruDataCache.instance.resize("page", 1024)
        LruDataCache.instance.resize("session", 2048)
        MemberService.getInstance().init(this)
        CryptoInit.instance.init(this)
        AppConfig.init(this, false)
        AccessTokenManager.getInstance().registerConfigListener()
        DimenProvider.setDisplayMetrics(resources.displayMetrics)
        // Fonts load concurrently with the remaining steps, so none of them can rely on fonts
        // being ready.
        scope.launch { FontLoader.loadFonts(this@CcmdApplication) }
        ActionRegistry.getInstance()!!.clear()
        ContentCache.getInstance().init(this, this)
        VersionInfo.update()
        ApiActionsLoader.getInstance().initialize(this)
        SalesforceConfigs.initSfmc(this)
        // Launched last and not awaited, so onCreate returns before modules finish loading.
        scope.launch { ModuleLoader.initModules(this@CcmdApplication) }
    }

    companion object {
        private val TAG = CcmdApplication::class.java.simpleName

        @JvmStatic
        var instance: CcmdApplication? = null
            private set

        @JvmStatic
        fun getVersionName(context: Context): String {
            try {
                val packageManager: PackageManager = context.packageManager
                // A null versionName becomes an empty string.
                val versionName: String = packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
                return versionName
            } catch (ignored: PackageManager.NameNotFoundException) {
                return ""
            }
        }
    }
}
