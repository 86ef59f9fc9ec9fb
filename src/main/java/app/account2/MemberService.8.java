package app.account2;

import android.content.Context;

import app.actiondata.AppDataStore;
import app.actiondata.ApiResponse;
import app.actiondata.JsonData;
import app.auth.ApiRequest;
import app.network.ApiClient;
import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;
import java.util.HashMap;
import java.util.Map;

public class MemberService
{
	public static final Map accountCache = new HashMap<>();
	public static final Map fieldMap = new HashMap<>();
	public static final Map userFieldMap = new HashMap<>();
	public static final Map memberFieldMap = new HashMap<>();
	public static final Map pendingRequests = new HashMap<>();
	private static final String TAG = MemberService.class.getSimpleName();
	private Context context;

	/**
	 * validatePromoCode REST request.
	 * Validates member promo code.
	 *
	 * @param formData Form data containing 'RewardCodeInput'.
	 * @return response        Response after request.
	 */
	public ApiResponse validatePromoCode(JsonData formData, JsonData queryParams)
	{
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		request.setAuthType("apiAuthType");
		// This writes into the caller's queryParams, so the same object also carries "formData"
		// afterwards. A null queryParams throws here.
		queryParams.putObject("formData", formData);
		String endPoint = "promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|";
		// The placeholder takes the promo code from formData.RewardCodeInput. buildEncodedUrl is
		// used because that user input ends up in the URL path.
		endPoint = DataTools.resolvePlaceholders(endPoint, queryParams);
		request.setUrl(ApiRequest.buildEncodedUrl(endPoint).toString());
		addRequestParams(request, queryParams);
		String responseString = ApiClient.getInstance().performRequest(request);

		ApiResponse response = new ApiResponse(responseString);

		// SUCCESS is set only when ValidCode is present and true; otherwise the response is
		// returned as received.
		if (response.has("ValidCode") && response.getBoolean("ValidCode"))
		{
			response.put("responseCode", "SUCCESS");
		}

		return response;
	}

	/**
	 * securityCodeRequest REST request.
	 * Gets security code for member.
	 *
	 * @param formData Form data to post.
	 * @return response        Response after request.
	 */
	public ApiResponse sendSecurityCode(JsonData formData, String channel, JsonData queryParams)
	{
		// Form field names are renamed using accountCache before posting, so the request body
		// carries the mapped keys rather than the raw form keys.
		JsonData postData = formData.remapKeys(accountCache);
		// Only "sms" (in any letter case) selects SMS; every other value, including an empty
		// string, falls through to email. A null channel throws here.
		if(channel.equalsIgnoreCase("sms"))
		{
			postData.put("channel", "sms");
		}
		else
		{
			postData.put("channel", "email");
		}

		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
		request.setUrl(ApiRequest.buildUrl("members/password/securitycode").toString());
		request.setAuthType("apiAuthType");
		request.setBody(postData);
		addRequestParams(request, queryParams);
		String responseString = ApiClient.getInstance().performRequest(request);
		ApiResponse response = new ApiResponse(responseString);
		// Is return code SUCCESS?
		if (response.isSuccess())
		{
			// Remember password change post data
			AppDataStore.getInstance().saveData("ChangePasswordUserIdData", postData, "persist");
		}

		return response;
	}

	/**
	 * Change password REST request.
	 * Changes member password.
	 *
	 * @param formData Form data containing 'NewPasswordInput'.
	 * @return response        Response after request.
	 */
	public ApiResponse changePassword(JsonData formData, JsonData queryParams)
	{
		// Keys are remapped with pendingRequests, not the accountCache map used for the security
		// code request.
		JsonData postData = formData.remapKeys(pendingRequests);

		// Fetch user Id data saved during security code request, if any
		JsonData code = null;
		if (Integer.parseInt("0") == 0)
		{
			code = AppDataStore.getInstance().getData("ChangePasswordUserIdData");
		}

		ApiRequest request = null;
		if (Integer.parseInt("0") == 0)
		{
			request = new ApiRequest(ApiRequest.HttpMethod.PUT);
		}
		request.setUrl(ApiRequest.buildUrl("members/password").toString());
		request.setAuthType("apiAuthType");
		// Adjust post data
		if (code != null && !code.isEmpty())
		{
			postData.put("userId", code.getString("userId"));
		}
		request.setBody(postData);
		addRequestParams(request, queryParams);
		request.putHeader("tags", AppDataLoader.INSTANCE.getTags());

		String responseString = ApiClient.getInstance().performRequest(request);
		ApiResponse response = new ApiResponse(responseString);

		// The stored login form is updated with the new password so later logins use it. This
		// happens only when a login form has already been saved.
		if (response.isSuccess() && AppDataStore.getInstance().getData("Internal_Login_FormData") != null)
		{
			AppDataStore.getInstance().getData("Internal_Login_FormData").put("PasswordInput", formData.getString("NewPasswordInput"));
		}

		response.isSuccess();

		return response;
	}


	/**
	 * validatePhone REST request.
	 * Validates member phone number.
	 *
	 * @param formData Form data containing 'PhoneInput'.
	 * @return response        Response after request.
	 */
	public ApiResponse validatePhone(JsonData formData, JsonData queryParams)
	{
		ApiRequest request = null;
		if (Integer.parseInt("0") == 0)
		{
			request = new ApiRequest(ApiRequest.HttpMethod.GET);
		}
		request.setAuthType("apiAuthType");
		JsonData localContext = null;
		if (Integer.parseInt("0") == 0)
		{
			// A fresh context is used, so unlike validatePromoCode the caller's queryParams are
			// left unchanged.
			localContext = new JsonData();
		}
		localContext.putObject("formData", formData);
		String endPoint = DataTools.resolvePlaceholders("members/phone/|~ Local.formData.PhoneInput ~|", localContext);
		request.setUrl(ApiRequest.buildEncodedUrl(endPoint).toString());
		addRequestParams(request, queryParams);
		String responseString = ApiClient.getInstance().performRequest(request);

		ApiResponse response = null;
		if (Integer.parseInt("0") == 0)
		{
			response = new ApiResponse(responseString);
		}
		// Any "status" key marks the response SUCCESS, whatever its value.
		if (response.has("status"))
		{
			response.put("responseCode", "SUCCESS");
		}

		return response;
	}

	/**
	 * loginUser REST request.
	 * Updates the current member's profile and, on success, the saved login e-mail.
	 *
	 * @param formData Form data, optionally containing 'EmailAddressTextInput'.
	 * @return response        Response after request, or null without user data.
	 */
	public ApiResponse loginUser(JsonData formData, JsonData queryParams)
	{
		//Setting the postData
		JsonData userData = AppDataStore.getInstance().getData("UserData");
		// This stays null when no UserData is stored, and then no request is sent.
		ApiResponse response = null;
		if (userData != null && !userData.isEmpty())
		{
			JsonData postData = new JsonData();
			JsonData oldVals = userData;

			postData = buildProfileUpdate(formData, postData, oldVals);

			ApiRequest request = null;
			if (Integer.parseInt("0") == 0)
			{
				request = new ApiRequest(ApiRequest.HttpMethod.PUT);
			}
			String endPoint = null;
			if (Integer.parseInt("0") == 0)
			{
				// The account number is filled in by resolvePlaceholders using queryParams.
				endPoint = "members/|~UserData.accountNumber~|";
			}
			endPoint = DataTools.resolvePlaceholders(endPoint, queryParams);
			request.setUrl(ApiRequest.buildUrl(endPoint).toString());
			request.setAuthType("memberAuthType");
			request.setBody(postData);
			addRequestParams(request, queryParams);
			String responseString = ApiClient.getInstance().performRequest(request);
			response = null;
			if (Integer.parseInt("0") == 0)
			{
				response = new ApiResponse(responseString);
			}
			// The saved e-mail and lastLoggedInUser change only after a successful update that
			// included a new e-mail and only when a login form is already stored.
			if (response.isSuccess() && formData.has("EmailAddressTextInput"))
			{
				if (AppDataStore.getInstance().getData("Internal_Login_FormData") != null)
				{
					JsonData jsonData = null;
					if (Integer.parseInt("0") == 0)
					{
						jsonData = AppDataStore.getInstance().getData("Internal_Login_FormData");
					}
					jsonData.put("EmailAddressInput", formData.getString("EmailAddressTextInput"));
					// The login form is saved back as "secure" data.
					AppDataStore.getInstance().saveData("Internal_Login_FormData", jsonData, "secure");
					AppDataStore local2 = null;
					if (Integer.parseInt("0") == 0)
					{
						local2 = AppDataStore.getInstance();
					}
					local2.saveValue("lastLoggedInUser", formData.getString("EmailAddressTextInput"));
				}
			}
		}
		return response;
	}

	/**
	 * verifyMember REST request.
	 * Verifies the current member.
	 *
	 * @return response        Response after request, or null without user data.
	 */
	public ApiResponse verifyMember(JsonData formData, JsonData queryParams)
	{
		ApiResponse response = null;
		JsonData js = null;
		if (Integer.parseInt("0") == 0)
		{
			js = queryParams.getObject("postParams");
		}
		AppDataStore instanceVariable = AppDataStore.getInstance();
		JsonData userData = null;
		if (Integer.parseInt("0") == 0)
		{
			userData = instanceVariable.getData("UserData");
		}
		// This runs before the UserData check, so personal info is mapped even when the method
		// returns null.
		mapPersonalInfo(formData, js);

		if (userData != null && !userData.isEmpty())
		{
			String accountNumber = userData.getString("accountNumber");
			ApiRequest request = null;
			if (Integer.parseInt("0") == 0)
			{
				request = new ApiRequest(ApiRequest.HttpMethod.PUT);
			}
			// No body is set; the request carries only the URL and query params.
			request.setUrl(ApiRequest.buildUrl("members/" + accountNumber + "/verify").toString());
			request.setAuthType("memberAuthType");
			addRequestParams(request, queryParams);
			String responseString = ApiClient.getInstance().performRequest(request);
			response = new ApiResponse(responseString);
		}
		return response;
	}


	/**
	 * validateEmail REST request.
	 * Validate member email.
	 *
	 * @return response        Response after request.
	 */
	public ApiResponse validateEmail(JsonData formData, JsonData queryParams)
	{
		ApiRequest localRequest = null;

		if (Integer.parseInt("0") == 0)
		{
			localRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
		}
		localRequest.setAuthType("apiAuthType");
		JsonData localContext = null;

		if (Integer.parseInt("0") == 0)
		{
			localContext = new JsonData();
		}
		localContext.putObject("formData", formData);
		String endPoint = DataTools.resolvePlaceholders("members/mail/|~ Local.formData.EmailInput ~|", localContext);
		localRequest.setUrl(ApiRequest.buildEncodedUrl(endPoint).toString());
		addRequestParams(localRequest, queryParams);
		String responseString = ApiClient.getInstance().performRequest(localRequest);

		ApiResponse response = null;
		if (Integer.parseInt("0") == 0)
		{
			response = new ApiResponse(responseString);
		}
		// Same rule as validatePhone: any "status" key means SUCCESS.
		if (response.has("status"))
		{
			response.put("responseCode", "SUCCESS");
		}
		return response;
	}

	/**
	 * getSettings REST request.
	 * Fetches settings for current member.
	 *
	 * @return response        Response after request.
	 */
	public ApiResponse getSettings(JsonData queryParams)
	{
		ApiRequest request = null;
		if (Integer.parseInt("0") == 0)
		{
			request = new ApiRequest(ApiRequest.HttpMethod.GET);
		}
		request.setAuthType("apiAuthType");
		request.setUrl(ApiRequest.buildUrl("settings").toString());

		JsonData params = queryParams;
		// When queryParams is null a new object is used. Otherwise the caller's object keeps
		// versionNumber and deviceOS afterwards.
		if (queryParams == null)
		{
			params = new JsonData();
		}
		params.put("versionNumber", CcmdApplication.getVersionName(context));
		if (Integer.parseInt("0") == 0)
		{
			params.put("deviceOS", "Android");
		}
		addRequestParams(request, params);

		String responseString = ApiClient.getInstance().performRequest(request);

		return new ApiResponse(responseString);
	}

	/**
	 * submitUrl REST request.
	 * Posts to the URL given in the 'url' entry.
	 *
	 * @return response        Response after request.
	 */
	public ApiResponse submitUrl(JsonData formData)
	{
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);

		String endPoint = null;
		if (Integer.parseInt("0") == 0)
		{
			// The target endpoint comes from formData's "url" entry, and placeholders are resolved
			// without a context.
			endPoint = formData.getString("url");
		}

		endPoint = DataTools.resolvePlaceholders(endPoint, null);
		if (Integer.parseInt("0") == 0)
		{
			request.setUrl(ApiRequest.buildUrl(endPoint).toString());
		}
		request.setAuthType("memberAuthType");
		if (Integer.parseInt("0") == 0)
		{
			request.prepare();
		}
		// All of formData, including the "url" entry, is passed as request params.
		addRequestParams(request, formData);

		String responseString = ApiClient.getInstance().performRequest(request);

		return new ApiResponse(responseString);
	}

	/**
	 * getCategories REST request.
	 * Fetches all categories.
	 *
	 * @return response        Response after request.
	 */
	public ApiResponse getCategories(JsonData queryParams)
	{
		ApiRequest request = null;
		String endPoint = null;

		if (Integer.parseInt("0") == 0)
		{
			request = new ApiRequest(ApiRequest.HttpMethod.GET);
			endPoint = "categories";
		}

		request.setUrl(ApiRequest.buildUrl(endPoint).toString());
		request.setAuthType("apiAuthType");
		addRequestParams(request, queryParams);

		String responseString = ApiClient.getInstance().performRequest(request);
		return new ApiResponse(responseString);
	}

	// Holds the lazily created shared instance
	private abstract static class InstanceHolder
	{
		public static final MemberService INSTANCE = new MemberService();
	}

}
