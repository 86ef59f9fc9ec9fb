package com.quaridor.ccmd.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.actiondata.BranchDeepLinkHandler;
import app.actiondata.JsonData;
import app.ui2.BaseActivity;

/**
 * Launcher: starts the deep-link session, then hands on to CcmdActivity with what it returned.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CcmdActivity starts only when it was reached from here
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("CcmdActivityStartFrom", "SplashActivity").commit();
        BranchDeepLinkHandler.startSessionFor(this, getIntent());
    }

    public void onDeepLinkData(JsonData data) {
        Intent next = CcmdActivity.createLaunchIntent(this, data);
        // a push notification's link comes on with its launchFrom, as CcmdActivity reads them
        if (getIntent().hasExtra("launchFrom")) {
            next.putExtra("launchFrom", getIntent().getStringExtra("launchFrom")).setData(getIntent().getData());
        }
        startActivity(next);
        finish();
    }
}
