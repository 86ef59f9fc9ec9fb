/*
 * Runs, on an IntentService worker thread, a generate-debug-UI request carrying a repository type
 * and a remote URL, and walks the entries of the shared AppDataStore cache.
 * startActionFetchContent is the entry point: it keeps the application context in a static field,
 * packs both values as extras and starts the service. onHandleIntent checks the action, unpacks
 * the extras and hands them to handleActionGenerateDebugUI. generateUIForData walks the keys of
 * one JsonData and looks each one up as an object.
 */
package com.quaridor.ccmd.data.tools;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import java.util.Iterator;
import java.util.Map;

public class DebugUIGeneratorService extends IntentService {
	private static final String TAG = "DebugUIGeneratorService";

	/**
	 * Holds the application context rather than the caller's, so this static reference does not
	 * keep an Activity alive.
	 */
	private static Context mContext;

	public static final String REPO_TYPE_LOCAL = "RepoTypeLocal";
	public static final String REPO_TYPE_REMOTE = "RepoTypeRemote";

	/**
	 * Public so other classes can share these preference keys, fetch-status values and the
	 * finished broadcast action.
	 */
	public static final String PREF_PROJECT_MODIFICATION_DATE = "projectModificationDate";
	public static final String PREF_PROJECT_DATA = "projectData";
	public static final String PREF_PROJECT_DATA_CHANGED = "projectDataChanged";
	public static final String PREF_FETCH_PROJECT_DATA_STATUS = "FetchProjectDataStatus";
	public static final String FETCH_IN_PROGRESS = "InProgress";
	public static final String FETCH_COMPLETED = "Completed";

	public static final String BROADCAST_ACTION_FINISHED_DEBUG_UI = "com.quaridor.ccmd.data.action.FINISHED_DEBUG_UI";

	/**
	 * These private names tie the intent built in startActionFetchContent to the checks in
	 * onHandleIntent; a change to one must be made in both.
	 */
	private static final String ACTION_GENERATE_DEBUG_UI = "com.quaridor.ccmd.data.action.GENERATE_DEBUG_UI";
	private static final String EXTRA_REPO_TYPE = "com.quaridor.ccmd.data.extra.REPO_TYPE";
	private static final String EXTRA_REMOTE_URL = "com.quaridor.ccmd.data.extra.REMOTE_URL";

	/**
	 * IntentService needs a no-argument constructor so the system can create it; the string names
	 * its worker thread.
	 */
	public DebugUIGeneratorService() {
		super("DebugUIGeneratorService");
	}

	/**
	 * Starts this service to perform action ACTION_GENERATE_DEBUG_UI with the
	 * given parameters. If the service is already performing a task this action
	 * will be queued.
	 *
	 * @see IntentService
	 */
	public static void startActionFetchContent(Context context,
			String repositoryType, String remoteUrl) {

		// Set before startService, so it is in place by the time the intent is handled.
		mContext = context.getApplicationContext();

		Intent intent = new Intent(context, DebugUIGeneratorService.class);
		intent.setAction(ACTION_GENERATE_DEBUG_UI);
		intent.putExtra(EXTRA_REPO_TYPE, repositoryType);
		intent.putExtra(EXTRA_REMOTE_URL, remoteUrl);

		context.startService(intent);
	}

	private String generateUIForData(JsonData data) {

		String uiItem = "";

		JsonData component;

		Iterator importsIterator = data.keys();

		while (importsIterator.hasNext()) {

			// Each key is cast to String, so keys() must yield strings or this throws
			// ClassCastException.
			String packageId = (String) importsIterator.next();

			component = data.getObject(packageId);

		}

		return uiItem;
	}
	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent, or one with any other action, is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_GENERATE_DEBUG_UI.equals(action)) {
				final String repoType = intent
						.getStringExtra(EXTRA_REPO_TYPE);
				// Either extra may be null if the caller passed null to startActionFetchContent.
				final String remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL);
				handleActionGenerateDebugUI(repoType, remoteUrl);
			}
		}
	}

	/**
	 * Runs on the worker thread, so the shared AppDataStore cache is read off the main thread. A null
	 * cache is skipped.
	 */
	private void handleActionGenerateDebugUI(String repoType, String remoteUrl) {

		Map<String, JsonData> cache = AppDataStore.getInstance().getCache();

		if (cache != null) {
			for (Map.Entry<String, JsonData> entry : cache.entrySet()) {
				String cacheId = entry.getKey();
				JsonData thisData = entry.getValue();

			}
		}
	}

}
