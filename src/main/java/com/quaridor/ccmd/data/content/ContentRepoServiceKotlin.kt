package com.quaridor.ccmd.data.content

import app.actiondata.ContentCache
import app.actiondata.AppDataStore
import app.actiondata.JsonData
import app.actiondata.LruDataCache
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.ccmd.data.tools.AppDataLoader
import com.melvero.common.event.EventManager
import app.ui2.ImageCdn

/**
 * Service for pulling content from the server in the background and storing it in a central object for later retrieval.
 */
class ContentRepoServiceKotlin : JobIntentService() {
    private val TAG = ContentRepoServiceKotlin::class.java.simpleName

    private var mContext: Context? = null
    /**
     * Load the project data from the repository selected by the repo type.
     * Unknown repo types give empty data.
     */
    private fun getFromServer(repoType: String, remoteUrl: String): JsonData {
        // Starts empty, so a repo type other than the two known ones returns empty JsonData.
        var AppData = JsonData()
        // determine which repository we should use
        if("RepoTypeLocal" == repoType)
            AppData = LocalProjectLoader().loadLocalProject(mContext, null)
        else if("RepoTypeRemote" == repoType)
            AppData = ProjectDataFetcher().fetchProjectData(mContext, remoteUrl)

        return AppData
    }


    /**
     * Handle action FetchContent from the service launcher or caller.
     * Get the data content, store it and run post operations
     * @param repoType String representing which repo type to access
     * @param remoteUrl String representing url to access if referencing a server
     */
    private fun handleActionFetchContent(repoType: String, remoteUrl: String, launchData: JsonData) {
        // mContext is set only in onHandleWork, so this returns early if the method is reached
        // before that.
        if (mContext == null) return

        val app = application as CcmdApplication
        app.startTrace("FetchingContentJSON")

        var ContentRepoData = JsonData()
        ContentRepoData = getFromServer(repoType, remoteUrl)
        // Read before the fallback below, which overrides it to true.
        var bNewContent = ContentRepoData.getBoolean("dataChanged")

        // If the fetched content reports an error, load the project data through the application context instead.
        if (ContentRepoData.hasError()) {
            ContentRepoData = AppDataLoader.loadProjectData(applicationContext)
            // Fallback data is always reported as new content to ContentCache.loadContent.
            bNewContent = true
        }

        app.stopTrace("FetchingContentJSON")
        app.startTrace("loadApplication")

        loadApplication(ContentRepoData, bNewContent, launchData)
    }


    /**
     * After content is loaded, a central place to store it to be
     * accessed later and run Tasks before the app is ready for use
     */
    private fun loadApplication(contentRepoData: JsonData, isNewContent: Boolean, launchData: JsonData) {
        val ds = AppDataStore.getInstance()

        // Create data for tasks
        ds.putData("ContentRepoData", contentRepoData, "session")
        LruDataCache.getInstance().clear()
        ImageCdn.init(applicationContext)

        // Each key is the task name plus ContentCache.availableSuffix, e.g. "AppFormats" followed
        // by the suffix.
        var tKey = "AppFormats" + ContentCache.availableSuffix
        EventManager.addEventTask(tKey, AppDataLoader.FormatsTask())

        tKey = "AppStyles" + ContentCache.availableSuffix
        EventManager.addEventTask(tKey, AppDataLoader.StylesTask())

        tKey = "AppImageCDN" + ContentCache.availableSuffix
        EventManager.addEventTask(tKey, AppDataLoader.ImageCacheTask(applicationContext))

        tKey = "ExternalizedCode" + ContentCache.availableSuffix
        EventManager.addEventTask(tKey, AppDataLoader.ExternalCodeTask())

        val cr = ContentCache.getInstance()
        // The four tasks are registered before loadContent runs; keep this order if loading relies
        // on them.
        cr.loadContent(contentRepoData, isNewContent, launchData)

        AppDataLoader.storeLaunchActions()
    }

    override fun onHandleWork(intent: Intent) {
        mContext = applicationContext

        var repoType: String?
        var remoteUrl: String?
        val action = intent.action
        // Any other action is ignored.
        if (ACTION_FETCH_CONTENT == action) {
            repoType = intent.getStringExtra(EXTRA_REPO_TYPE)
            remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL)
            val launchData = intent.getStringExtra(EXTRA_LAUNCH_DATA)
            // A missing repo type or URL drops the job without any work. launchData may be null
            // and is passed to JsonData unchanged.
            if(repoType != null && remoteUrl != null)
                handleActionFetchContent(repoType, remoteUrl, JsonData(launchData))

        }
    }

    companion object ServiceLauncher {
        const val ACTION_FETCH_CONTENT = "com.quaridor.ccmd.data.action.FETCH_CONTENT"

        private const val EXTRA_REPO_TYPE = "com.quaridor.ccmd.data.extra.REPO_TYPE"

        private const val EXTRA_REMOTE_URL = "com.quaridor.ccmd.data.extra.REMOTE_URL"

        private const val EXTRA_LAUNCH_DATA = "com.quaridor.ccmd.data.extra.LAUNCH_DATA"

        /**
         * JobIntentService expects one fixed job ID per service class across all enqueues.
         */
        private const val JOB_ID = 2002

        /**
         * Starts this service to perform action FetchContent with the given parameters. If
         * the service is already performing a task this action will be queued.
         * @param context used to enqueue the service launch
         * @param repoType String representing where to look for the content,
         * *                 either local or remote.
         * @param remoteUrl String representing what url to use when looking for remote content.
         */
        fun startFetch(context: Context, repoType: String, remoteUrl: String, launchData: JsonData) {
            // No component is set because enqueueWork targets the class passed to it.
            val intent = Intent()
            intent.action = ACTION_FETCH_CONTENT
            intent.putExtra(ContentRepoServiceKotlin.EXTRA_REPO_TYPE, repoType)
            intent.putExtra(ContentRepoServiceKotlin.EXTRA_REMOTE_URL, remoteUrl)
            // Sent as a string and rebuilt with JsonData(launchData) in onHandleWork.
            intent.putExtra(ContentRepoServiceKotlin.EXTRA_LAUNCH_DATA, launchData.toString())
            JobIntentService.enqueueWork(context, ContentRepoServiceKotlin::class.java, JOB_ID, intent)
        }
    }
}
