package app.interceptor

import app.actiondata.JsonData
import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.network.BaseHttpRequest

/**
 * Adds a loader's auth token (by the action's "authType") to a request, getting a new token when
 * the last one is no longer valid.
 */
object RequestInterceptor {
    private val tokens = HashMap<String, String>()

    fun intercept(request: BaseHttpRequest, params: JsonData, loader: DataLoadHelperInterface): Any {
        val helper = loader.authTokenHelper ?: return request
        val authType = params.getString("authType") ?: return request
        var token = tokens[authType]
        if (token == null || !helper.isTokenValid(authType, token)) {
            token = helper.getNewAuthToken(authType)
            tokens[authType] = token
        }
        return helper.addAuthToken(request, token, authType)
    }
}
