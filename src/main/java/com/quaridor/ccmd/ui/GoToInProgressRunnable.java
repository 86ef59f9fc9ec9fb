/*
 * Sets the ConfigManager value GOTOINPROGRESS to "running", then has the owner's activity navigate
 * with the owner's action data and an empty string.
 */
package com.quaridor.ccmd.ui;

import app.crypto.ConfigManager;

class GoToInProgressRunnable implements Runnable {
	final CcmdActionHandler owner;

	GoToInProgressRunnable(CcmdActionHandler onTap2) {
		this.owner = onTap2;
	}

	public void run() {
		ConfigManager.Companion.getInstance().setValue(
				"GOTOINPROGRESS", "running");
		this.owner.getActivity().navigateTo(
				this.owner.getActionData(),
				"");
	}
}
