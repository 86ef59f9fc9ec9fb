/*
 * Loads project and component data from a local App.json file read through DataTools, returns them
 * in one JsonData under projectData and componentData, and stores both as strings in the default
 * shared preferences. Those are the preference keys ProjectDataFetcher reads back when it has no
 * remote URL.
 */
package com.quaridor.ccmd.data.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.actiondata.JsonData;

import com.quaridor.ccmd.data.tools.DataTools;

public final class LocalProjectLoader {

	public JsonData loadLocalProject(Context context, String remoteUrl) {

		JsonData projectData = new JsonData();

		String fileName = "App.json";
		String data = DataTools.readFile(fileName, context);

		// An empty file leaves the result with no keys and no dataChanged flag, and nothing is
		// written to preferences.
		if (data.length() > 0) {

			JsonData fileContent = new JsonData(data);
			JsonData joPD = new JsonData();
			JsonData joCD = new JsonData();

			JsonData projectDetails = fileContent.getObject("projectDetails");
			// With a non-empty projectDetails wrapper the content and components sit inside it;
			// otherwise the whole file is taken as project content.
			if (projectDetails != null && !projectDetails.isEmpty()) {

				joPD = projectDetails.getObject("projectContent");
				joCD = projectDetails.getObject("components");
				projectData.putObject("projectData", joPD);
				projectData.putObject("componentData", joCD);
				// These defaults only change what is persisted below, because both objects were
				// already put into the result above.
				if (joPD == null) {
					joPD = new JsonData();
				}
				if (joCD == null) {
					joCD = new JsonData();
				}

			} else {
				// This branch puts no componentData into the result, and the empty joCD is what
				// gets persisted as componentData.
				joPD = fileContent;
				projectData.putObject("projectData", joPD);
			}

			// Flag that the project data has changed
			projectData.putBoolean("dataChanged", true);

			// Persist all the project data
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor spEditor = prefs.edit();

			spEditor.putString("projectData", joPD.toString());
			spEditor.putString("componentData", joCD.toString());

			spEditor.apply();
		}
		return projectData;
	}
}
