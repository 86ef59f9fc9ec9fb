package com.melvero.common.module;

import android.content.Context;

/** A module that keeps permission data, refreshed at each start. */
public interface IPermissionModule {
    void updateDataOnStart(Context context);
}
