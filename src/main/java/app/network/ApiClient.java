package app.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import accesstoken.AccessTokenManager;

import app.actiondata.ApiResponse;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import app.auth.ApiRequest;
import app.auth.ClientCredentialsRequest;
import app.auth.MemberTokenRequest;
import app.auth.RefreshTokenRequest;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.exception.InvalidActionException;

import strings.StringDecoder;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.android.volley.NoConnectionError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import login.LoginOverride;

import org.json.JSONException;

public class ApiClient
{
	/**
	 * Our private constructor.
	 * Use getInstance() to obtain the shared instance.
	 */
	private ApiClient()
	{
	}


	private Context context;

	private RequestQueue primaryStore;
	private RequestQueue secondaryStore;

	private static final Object tagKey;
	private static final String tag;

	static
	{
		int seed = StringDecoder.seed();
		tagKey = StringDecoder.decode(seed * 4 % seed != 0
				? StringDecoder.decode("", 50) : "", 136);
		tag = ApiClient.class.getSimpleName();
	}

	private Date lastFetchTime;

	/**
	 * Singleton pattern.
	 * This companion class holds the singleton instance
	 * of the parent class.
	 */
	private static abstract class InstanceHolder
	{
		public static final ApiClient instance =
				new ApiClient();
	}

	/**
	 * Singleton pattern.
	 * @return The instance of the parent class.
	 */
	public static ApiClient getInstance()
	{
		return InstanceHolder.instance;
	}


	/**
	 * Must be called before any request is sent; creates
	 * the request queues.
	 */
	public void initialize(Context context)
	{
		this.context = context;

		OkHttpStack stack;

		try
		{
			stack = new OkHttpStack();
		}
		catch (Exception e)
		{
			stack = new OkHttpStack();
		}

		this.context = context;

		if (primaryStore == null)
		{
			primaryStore =
					Volley.newRequestQueue(
							context, stack);

			secondaryStore =
					Volley.newRequestQueue(
							context, stack);
		}
	}


	/**
	 * Applies the headers a request needs, sends it on the primary
	 * queue and blocks until its response arrives. Depending on the
	 * response, the session is refreshed and the request resent, or
	 * the state is reported to Crashlytics.
	 *
	 * @param requestData An ApiRequest to be sent.
	 * @return The response, or null if none was received.
	 */
	public String performRequest(ApiRequest requestData)
	{
		String response = null;

		if (applyHeaders(requestData, false))
		{
			if ((response = execute(requestData)) != null)
			{
				int seed = StringDecoder.seed();

				if (response.contains(StringDecoder.decode(seed * 2 % seed != 0 ? StringDecoder.decode("", 121) : "", 4)))
				{
					int retrySeed = StringDecoder.seed();

					if (response.contains(StringDecoder.decode(retrySeed * 5 % retrySeed != 0 ? StringDecoder.decode("", 105) : "", 6)))
					{
						int categorySeed = StringDecoder.seed();
						String category = categorySeed * 3 % categorySeed == 0 ? "" : StringDecoder.decode("", 120);

						if ((Integer.parseInt("0") == 0 ? StringDecoder.decode(category, 147) : category).equalsIgnoreCase(requestData.getCategory()))
						{
							if (applyHeaders(requestData, true))
							{
								response = execute(requestData);
							}
						}
						else
						{
							// Other categories are resent only if the last forced resend is over a minute old
							if ((lastFetchTime == null) || (TimeUnit.MILLISECONDS.toMinutes(new Date().getTime() - (Integer.parseInt("0")!=0?0:lastFetchTime.getTime())) > 1))
							{
								lastFetchTime = new Date();

								if (applyHeaders(requestData, true))
								{
									response = execute(requestData);
								}
							}
						}
					}

					int reportSeed = StringDecoder.seed();

					if (response != null && response.contains(StringDecoder.decode(reportSeed * 5 % reportSeed == 0 ? "" : StringDecoder.decode("", 35), 989)))
					{
						// Cancel pending requests and report the current state to Crashlytics
						RequestQueue queue = primaryStore;
						FirebaseCrashlytics crashlytics;

						if (Integer.parseInt("0") != 0)
						{
							crashlytics = null;
						}
						else
						{
							queue.cancelAll(tagKey);
							crashlytics = FirebaseCrashlytics.getInstance();
						}

						StringBuilder dataLog = new StringBuilder();

						int dataSeed = Integer.parseInt("0") != 0 ? 1 : StringDecoder.seed();
						String dataLabel = dataSeed * 2 % dataSeed != 0 ? StringDecoder.decode("", 84) : "";

						if (Integer.parseInt("0") == 0)
						{
							dataLabel = StringDecoder.decode(dataLabel, 14);
						}

						dataLog.append(dataLabel);
						AppDataStore dataStore = AppDataStore.getInstance();
						int sectionSeed = StringDecoder.seed();
						String sectionName = sectionSeed * 3 % sectionSeed == 0 ? "" : StringDecoder.decode("", 80);

						if (Integer.parseInt("0") == 0)
						{
							sectionName = StringDecoder.decode(sectionName, 123);
						}

						JsonData section = dataStore.getSection(sectionName);
						int fieldSeed = StringDecoder.seed();
						String fieldName = fieldSeed * 5 % fieldSeed != 0 ? StringDecoder.decode("", 49) : "";

						if (Integer.parseInt("0") == 0)
						{
							fieldName = StringDecoder.decode(fieldName, 4);
						}

						String dataMessage = dataLog.append(section.getString(fieldName)).toString();
						StringBuilder requestLog = null;

						if (Integer.parseInt("0") == 0)
						{
							crashlytics.log(dataMessage);
							crashlytics = FirebaseCrashlytics.getInstance();
							requestLog = new StringBuilder();
						}

						int requestSeed = StringDecoder.seed();
						String requestLabel = requestSeed * 2 % requestSeed != 0 ? StringDecoder.decode("", 49) : "";

						if (Integer.parseInt("0") == 0)
						{
							requestLabel = StringDecoder.decode(requestLabel, -77);
						}

						requestLog.append(requestLabel);
						requestLog.append(requestData);

						if (Integer.parseInt("0") == 0)
						{
							crashlytics.log(requestLog.toString());
							crashlytics = FirebaseCrashlytics.getInstance();
						}

						StringBuilder sessionLog = new StringBuilder();

						int deviceSeed = Integer.parseInt("0") != 0 ? 1 : StringDecoder.seed();
						String deviceLabel = deviceSeed * 2 % deviceSeed == 0 ? "" : StringDecoder.decode("", 16);

						if (Integer.parseInt("0") == 0)
						{
							deviceLabel = StringDecoder.decode(deviceLabel, 1197);
						}

						sessionLog.append(deviceLabel);
						int idSeed = StringDecoder.seed();
						String idLabel = idSeed * 3 % idSeed == 0 ? "" : StringDecoder.decode("", 124);

						if (Integer.parseInt("0") == 0)
						{
							idLabel = StringDecoder.decode(idLabel, -7);
						}

						sessionLog.append(idLabel);
						crashlytics.log(sessionLog.append(AccessTokenManager.getInstance().getDeviceId()).toString());

						int messageSeed;
						FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(StringDecoder.decode((messageSeed = StringDecoder.seed()) * 3 % messageSeed == 0 ? "" : StringDecoder.decode("", 22), 69)));

						BackgroundRunner.run();
					}
				}
			}
		}

		return response;
	}


	/**
	 * Sends a request on the secondary queue and blocks until
	 * its response arrives.
	 *
	 * @param requestData An ApiRequest to be sent.
	 * @return The response, or null if the request failed.
	 */
	public String sendRequest(ApiRequest requestData)
	{
		String response = null;

		RequestFuture<String> future = RequestFuture.newFuture();

		StringRequest request = Integer.parseInt("0")!=0?null:new StringRequest(requestData, future, getMethodCode(requestData), requestData.getTimeout());

		secondaryStore.add(request);

		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			// A failed request yields null
		}

		return response;
	}


	private synchronized boolean refreshToken()
	{
		try
		{
			if (AccessTokenManager.getInstance().hasValidAccessToken()) return true;

			ApiRequest request = new ClientCredentialsRequest();

			String response = null;

			if (!TextUtils.isEmpty(response = (Integer.parseInt("0")!=0?null:sendRequest(request))))
			{
				return AccessTokenManager.getInstance().storeApiTokens(response);
			}
		}
		catch (JSONException ex)
		{
			// Treated as a failed refresh
		}

		return false;
	}


	synchronized boolean refreshSession(boolean override)
	{
		try
		{
			if (AccessTokenManager.getInstance().hasValidAccessToken() && !override) return true;

			ApiRequest request = new RefreshTokenRequest();

			String response = null;

			if (!TextUtils.isEmpty(response = (Integer.parseInt("0")!=0?null:sendRequest(request))))
			{
				return AccessTokenManager.getInstance().storeApiTokens(response);
			}
		}
		catch (JSONException ex)
		{
			// Treated as a failed refresh
		}

		return false;
	}


	/**
	 * Attempt to find the appropriate HTTP method code.
	 *
	 * @param request The request whose method is mapped.
	 * @return 0 for GET, 1 for POST, 2 for PUT, 3 for DELETE,
	 * or -1 for any other method.
	 */
	private int getMethodCode(ApiRequest request)
	{
		int method = -1;

		if (ApiRequest.HttpMethod.POST == request.getHttpMethod())
		{
			method = 1;
		}
		else if (ApiRequest.HttpMethod.GET == request.getHttpMethod())
		{
			method = 0;
		}
		else if (ApiRequest.HttpMethod.PUT == request.getHttpMethod())
		{
			method = 2;
		}
		else if (ApiRequest.HttpMethod.DELETE == request.getHttpMethod())
		{
			method = 3;
		}

		return method;
	}


	/**
	 * Add security headers to a request object dependent
	 * on request type (category ID).
	 *
	 * @param request An ApiRequest being sent.
	 * @param force Ignore access token state during
	 * the header application process.
	 * @return Whether the session needed by the request is ready;
	 * true for requests without a category.
	 */
	private boolean applyHeaders(ApiRequest request, boolean force)
	{
		int seed;
		int factor;
		int divisor;

		if (Integer.parseInt("0") != 0)
		{
			seed = 1;
			factor = 1;
			divisor = 1;
		}
		else
		{
			seed = StringDecoder.seed();
			factor = 3;
			divisor = seed;
		}

		String deviceCategory = seed * factor % divisor == 0 ? "" : StringDecoder.decode("", 87);

		if ((Integer.parseInt("0") == 0 ? StringDecoder.decode(deviceCategory, 51) : deviceCategory).equals(request.getCategory()))
		{
			return addDeviceHeaders(request, force);
		}

		int sessionSeed = StringDecoder.seed();
		String sessionCategory = sessionSeed * 5 % sessionSeed != 0 ? StringDecoder.decode("", 34) : "";

		if ((Integer.parseInt("0") == 0 ? StringDecoder.decode(sessionCategory, 82) : sessionCategory).equals(request.getCategory()))
		{
			return addSessionHeaders(request, force);
		}

		int tokenSeed = StringDecoder.seed();
		String tokenCategory = tokenSeed * 3 % tokenSeed != 0 ? StringDecoder.decode("", 118) : "";

		if ((Integer.parseInt("0") == 0 ? StringDecoder.decode(tokenCategory, -79) : tokenCategory).equals(request.getCategory()))
		{
			return addTokenHeaders(request, force);
		}

		int combinedSeed = StringDecoder.seed();
		String combinedCategory = combinedSeed * 4 % combinedSeed == 0 ? "" : StringDecoder.decode("", 82);

		if ((Integer.parseInt("0") == 0 ? StringDecoder.decode(combinedCategory, 6) : combinedCategory).equals(request.getCategory()))
		{
			return addSessionHeaders(request, force) && addDeviceHeaders(request, force);
		}

		if (request.getCategory() == null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Add the session headers to a request.
	 *
	 * @param requestData An ApiRequest being sent.
	 * @param force Ignore access token state during
	 * the header application process.
	 */
	private boolean addSessionHeaders(ApiRequest requestData, boolean force)
	{
		boolean isReady = validateSession(force);

		int tokenSeed = StringDecoder.seed();
		requestData.putHeader(StringDecoder.decode(tokenSeed * 2 % tokenSeed != 0 ? StringDecoder.decode("", 65) : "", 95), AccessTokenManager.getInstance().getAccessToken());

		int nameSeed = StringDecoder.seed();
		String name = StringDecoder.decode(nameSeed * 3 % nameSeed != 0 ? StringDecoder.decode("", 28) : "", 3025);
		int valueSeed = StringDecoder.seed();
		requestData.putHeader(name, StringDecoder.decode(valueSeed * 3 % valueSeed != 0 ? StringDecoder.decode("", 90) : "", 5));

		return isReady;
	}


	/**
	 * Add the access token headers to a request.
	 *
	 * @param requestData An ApiRequest being sent.
	 * @param force Ignore access token state during
	 * the header application process.
	 */
	private boolean addTokenHeaders(ApiRequest requestData, boolean force)
	{
		boolean isReady = validateSession(force);

		int nameSeed = StringDecoder.seed();
		String name = StringDecoder.decode(nameSeed * 3 % nameSeed == 0 ? "" : StringDecoder.decode("", 106), 3363);
		int prefixSeed = StringDecoder.seed();
		requestData.putHeader(name, StringDecoder.decode(prefixSeed * 5 % prefixSeed != 0 ? StringDecoder.decode("", 100) : "", 5) + AccessTokenManager.getInstance().getAccessToken());

		int typeNameSeed = StringDecoder.seed();
		String typeName = StringDecoder.decode(typeNameSeed * 4 % typeNameSeed == 0 ? "" : StringDecoder.decode("", 36), 1281);
		int typeValueSeed = StringDecoder.seed();
		requestData.putHeader(typeName, StringDecoder.decode(typeValueSeed * 4 % typeValueSeed == 0 ? "" : StringDecoder.decode("", 30), 32));

		return isReady;
	}


	/**
	 * Add the device headers to a request.
	 *
	 * @param requestData An ApiRequest being sent.
	 * @param force Ignore member session state during
	 * the header application process.
	 */
	private boolean addDeviceHeaders(ApiRequest requestData, boolean force)
	{
		boolean isReady = (AccessTokenManager.getInstance().hasValidMemberAccessToken() && !force) || checkLogin(force);

		int idSeed = StringDecoder.seed();
		requestData.putHeader(StringDecoder.decode(idSeed * 2 % idSeed == 0 ? "" : StringDecoder.decode("", 21), 4), AccessTokenManager.getInstance().getDeviceId());

		int nameSeed = StringDecoder.seed();
		String name = StringDecoder.decode(nameSeed * 3 % nameSeed != 0 ? StringDecoder.decode("", 124) : "", 225);
		int valueSeed = StringDecoder.seed();
		requestData.putHeader(name, StringDecoder.decode(valueSeed * 5 % valueSeed == 0 ? "" : StringDecoder.decode("", 88), 4));

		return isReady;
	}


	/**
	 * Check to see if we have a valid access token and refresh
	 * the session if needed.
	 *
	 * @param override Whether or not to skip checks and
	 * force refresh.
	 */
	private boolean validateSession(boolean override)
	{
		if (!AccessTokenManager.getInstance().hasValidAccessToken() || override)
		{
			if (AccessTokenManager.getInstance().hasRefreshToken())
			{
				return refreshSession(override) || refreshToken();
			}
			else
			{
				return refreshToken();
			}
		}

		return true;
	}


	/**
	 * Check to see if we have a valid member session and request
	 * a new one if needed.
	 *
	 * @param override Whether or not to skip checks and
	 * force refresh.
	 */
	private synchronized boolean checkLogin(boolean override)
	{
		AccessTokenManager accessTokenManager = AccessTokenManager.getInstance();

		if (accessTokenManager.hasValidMemberAccessToken() && !override)
		{
			return true;
		}

		if (TextUtils.isEmpty(accessTokenManager.getMemberRefreshToken())) return false;

		boolean overrideActive = LoginOverride.isActive();

		if (overrideActive)
		{
			return Boolean.TRUE.equals(LoginOverride.getResult());
		}
		else
		{
			if (!validateSession(false)) return false;

			ApiRequest request = new MemberTokenRequest(accessTokenManager.getMemberRefreshToken());

			int headerSeed = StringDecoder.seed();
			request.putHeader(StringDecoder.decode(headerSeed * 5 % headerSeed == 0 ? "" : StringDecoder.decode("", 107), 154), accessTokenManager.getAccessToken());

			final String response = sendRequest(request);

			if (response != null)
			{
				if (accessTokenManager.storeMemberTokens(response))
				{
					return true;
				}

				ApiResponse apiResponse = new ApiResponse(response);

				if (apiResponse.isError())
				{
					if (!"".equalsIgnoreCase(apiResponse.getErrorCode()))
					{
						Activity instance = CcmdActivity.instance;

						if (instance != null)
						{
							instance.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									CcmdActivity.instance.logout(null);
								}
							});
						}
					}
				}
			}
		}

		return false;
	}


	/**
	 * Sends a request on the primary queue and blocks until
	 * its response arrives.
	 *
	 * @param requestData An ApiRequest to send.
	 * @return The response; for requests that parse error
	 * responses, the error body as JSON with the status code
	 * added, or an empty string; otherwise null on failure.
	 */
	public String execute(ApiRequest requestData)
	{
		String response = null;

		RequestFuture<String> future = RequestFuture.newFuture();

		StringRequest request = Integer.parseInt("0")!=0?null:new StringRequest(
				requestData, future, getMethodCode(requestData),
				requestData.getTimeout());

		request.setTag(tagKey);

		primaryStore.add(request);

		try
		{
			response = future.get();
		}
		catch (InterruptedException | ExecutionException ex)
		{
			if (requestData.parsesErrorResponse())
			{
				if (ex.getCause() instanceof ServerError)
				{
					Throwable cause = ex.getCause();
					VolleyError error;
					NetworkResponse networkResponse = null;

					if (Integer.parseInt("0") != 0)
					{
						error = null;
					}
					else
					{
						error = (ServerError) cause;
						networkResponse = error.networkResponse;
					}

					int statusCode = networkResponse.statusCode;

					String data = new String(error.networkResponse.data);

					JsonData responseData = null;

					int prefixSeed = StringDecoder.seed();

					if (data.startsWith(StringDecoder.decode(prefixSeed * 4 % prefixSeed == 0 ? "" : StringDecoder.decode("", 96), 20)))
					{
						responseData = new JsonData();

						int keySeed = StringDecoder.seed();
						responseData.putString(StringDecoder.decode(keySeed * 5 % keySeed != 0 ? StringDecoder.decode("", 93) : "", 3), data);
					}
					else
					{
						// Construct from Json response
						responseData = new JsonData(data);
					}

					if (responseData.isEmpty())
					{
						response = "";
					}
					else
					{
						int keySeed = StringDecoder.seed();
						responseData.putInt(StringDecoder.decode(keySeed * 3 % keySeed != 0 ? StringDecoder.decode("", 32) : "", 76), statusCode);

						response = responseData.toString();
					}
				}

				if (ex.getCause() instanceof NoConnectionError)
				{
					response = "";
				}
			}
		}

		return response;
	}


}
