/*
 * Builds a JsonData holding projectData, componentData and a dataChanged flag from one of two
 * sources, chosen by whether remoteUrl is empty. Without a URL it asks MemberService to refresh,
 * takes dataChanged from a successful response, then rebuilds both objects from the strings in
 * default shared preferences. With a URL it issues a GET through ApiClient and unpacks the
 * returned string the same way LocalProjectLoader unpacks App.json, filling missing components
 * from AppDataLoader's local load. The remote path writes nothing to preferences.
 */
package com.quaridor.ccmd.data.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.account2.MemberService;
import app.actiondata.ApiResponse;
import app.actiondata.JsonData;
import app.auth.ApiRequest;
import app.network.ApiClient;

import com.quaridor.ccmd.data.tools.AppDataLoader;

public final class ProjectDataFetcher {
	private final String simpleName = ProjectDataFetcher.class.getSimpleName();

	public JsonData fetchProjectData(Context context, String remoteUrl) {
		// Stays false unless a successful refresh response carries dataChanged, so a null or
		// failed refresh reports no change.
		boolean isDataChanged = false;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		JsonData projectData = new JsonData();

		if (TextUtils.isEmpty(remoteUrl)) {

			// Refresh Project Data
			ApiResponse response = MemberService.getInstance()
					.refreshProjectData();

			if (response != null && response.isSuccessful()) {
				if (response.hasKey("dataChanged")) {
					isDataChanged = response.getBoolean("dataChanged");
				}
			}

			// Build the {project, component} data from the stored preferences.
			if (!TextUtils.isEmpty(prefs.getString("projectData", ""))) {

				JsonData joPD = new JsonData(prefs.getString("projectData", ""));
				projectData.putObject("projectData", joPD);

				JsonData joCD = new JsonData(prefs.getString("componentData",
						""));
				projectData.putObject("componentData", joCD);

				projectData.putBoolean("dataChanged", isDataChanged);
			}

		} else {
			ApiRequest request = new ApiRequest(
					ApiRequest.HttpMethod.GET);
			request.setUrl(remoteUrl);
			request.putHeader("Content-Type", "application/json");
			String sessionToken = null;

			// Whatever string performRequest returns is parsed below as the project JSON; a null
			// or empty one leaves the result empty.
			sessionToken = ApiClient.getInstance()
					.performRequest(request);

			if (!TextUtils.isEmpty(sessionToken)) {
				JsonData fileContent = new JsonData(sessionToken);
				JsonData joPD;
				JsonData joCD;

				JsonData projectDetails = fileContent.getObject("projectDetails");
				// Same layout as App.json: a non-empty projectDetails wrapper holds projectContent
				// and components.
				if (projectDetails != null && !projectDetails.isEmpty()) {
					joPD = projectDetails.getObject("projectContent");
					joCD = projectDetails.getObject("components");
					projectData.putObject("projectData", joPD);
					projectData.putObject("componentData", joCD);
				} else {
					// Without project details, fall back to the local
					// component data

					AppDataLoader.helper appDataHelper = AppDataLoader.helper;
					// Only componentData is taken from the local load; projectData is the whole
					// remote string, and componentData is left out when the local load has none.
					JsonData data = appDataHelper.loadProjectData(context);
					projectData.putObject("projectData", fileContent);
					if (data.getObject("componentData") != null)
						projectData.putObject("componentData", data.getObject(
								"componentData"));
				}
				// Flag that the project data has changed
				projectData.putBoolean("dataChanged", true);
			}
		}
		return projectData;
	}
}
