package com.melvero.common.module;

import android.app.Activity;
import android.content.Context;

/** A module that keeps permission data, refreshed at each start. */
public interface IPermissionModule {
    void updateDataOnStart(Context context);

    void onCcmdActivityStart(Activity activity);

    void onCcmdActivityResume(Activity activity);

    boolean isThisPermissionResult(int requestCode);

    void onThisPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
