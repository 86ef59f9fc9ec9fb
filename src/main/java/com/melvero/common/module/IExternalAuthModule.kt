package com.melvero.common.module

import android.content.Context
import android.net.Uri

/** A module that signs the user in through an outside service. */
interface IExternalAuthModule {
    fun isExternalAuthEnabled(): Boolean

    fun logoutExternalAuth(context: Context)

    fun initAuth0PPP(uri: Uri?)

    fun refreshExternalAuthToken(): Boolean

    fun onRenderFirstScreen(deepLinkUri: Uri?, forceUpdate: Boolean): Boolean

    fun clearDataOnOnboarding()
}
