package app.account2;

import android.location.Location;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import app.crypto.Logger;
import app.actiondata.ApiResponse;
import app.actiondata.AppConfig;
import app.actiondata.AppDataStore;
import app.actiondata.Distance;
import app.actiondata.GeoBounds;
import app.actiondata.JsonData;
import app.auth.ApiRequest;
import app.network.ApiClient;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;
import java.util.HashMap;
import java.util.Map;

/**
 * Business logic layer for Member Services.
 * Builds the API requests and runs them through the API Client.
 */
public class MemberService
{	
	/**
	 * Static, so every MemberService instance shares the same map.
	 */
	public static final Map memberCache = new HashMap();
	
	public static final Map accountCache = new HashMap();

	public static final Map pendingRequests = new HashMap();
	
	private boolean initialized = false;
	
	public ApiResponse getOffersByAccount(String accountNumber, final String siteId, final JsonData params, String pageNumber, String pageSize) {

		ApiResponse apiOffersReponse = null;

		// Null or empty account numbers skip the call and return null rather than an empty
		// response.
		if (!TextUtils.isEmpty(accountNumber)) {
			ApiRequest offers_request =  new ApiRequest(ApiRequest.HttpMethod.GET);
			offers_request.setUrl(ApiRequest.buildUrl("offers").toString());
			offers_request.addParam("accountNumber", accountNumber);
			offers_request.addParam("siteId", siteId);
			offers_request.addParam("rewardsInProgress", "Y");
			offers_request.setAuthType("apiAuthType");
			addPagingParams(pageNumber, pageSize, offers_request); 
			addRequestParams(offers_request, params);

			String offers_response = ApiClient.getInstance().performRequest(offers_request);
			apiOffersReponse = new ApiResponse(offers_response);
		}

		return apiOffersReponse;
	}

	public ApiResponse getOffersByCategory(String categoryID, JsonData params) {
		JsonData userData = AppDataStore.getInstance().getData("UserData");

		ApiResponse apiCatOffersReponse  = null;


		// Returns null without any request when no UserData is stored or it is empty, or when no
		// CurrentLocation is stored.
		if ((userData != null) && (!userData.isEmpty())){
			String pageNumber = "";
			String pageSize = "";
			// params must not be null. PageSize is read only when PageNumber is present, so both
			// stay empty strings otherwise.
			if(params.has("PageNumber")){
				pageNumber = params.getString("PageNumber");
				pageSize = params.getString("PageSize");
			}

			LatLngBounds mapviewBoundary = null;

			if(params.has("latlongBoundForVisibleRegion")){
				mapviewBoundary = AppDataLoader.helper.parseBounds(params.getString("latlongBoundForVisibleRegion"));
			}


			String accountNumber = userData.getString("accountNumber");




			Location customLocation = new Location("ccmdCustom"); 	
			GeoBounds bounds = null;
			JsonData currentLocation = AppDataStore.getInstance().getData("CurrentLocation");

			if (currentLocation != null) {

				// Stored coordinates are strings. A missing or non-numeric value makes parseDouble
				// throw, so no request is sent.
				customLocation.setLatitude(Double.parseDouble(currentLocation.getString("latitude")));
				customLocation.setLongitude(Double.parseDouble(currentLocation.getString("longitude")));


				// Use the visible map region if given, else a radius around the current location.
				if (mapviewBoundary != null) {
					bounds = GeoBounds.fromVisibleRegion(customLocation, mapviewBoundary);
				} else {
					bounds = GeoBounds.aroundLocation(customLocation, new Distance(Distance.DistanceUnit.KM,Double.parseDouble(AppConfig.getValue("mapRadius"))));
				}


				ApiRequest getOffersByCategoryRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
				getOffersByCategoryRequest.setUrl(ApiRequest.buildUrl("offers").toString());
				getOffersByCategoryRequest.addParam("accountNumber", accountNumber);
				addLocationBounds(currentLocation,bounds, getOffersByCategoryRequest);
				getOffersByCategoryRequest.addParam("rewardsInProgress", "Y");
				// categoryIds is sent only for a non-null, non-empty category, so an empty one
				// asks for offers across all categories.
				if (categoryID != null && !categoryID.equals("")) {
					getOffersByCategoryRequest.addParam("categoryIds", categoryID);
				}

				addPagingParams(pageNumber, pageSize, getOffersByCategoryRequest);
				getOffersByCategoryRequest.setAuthType("apiAuthType");
				// Caller params are added after the fixed ones, so they come last on the request.
				addRequestParams(getOffersByCategoryRequest, params);

				String apiCatOffersResponseString = ApiClient.getInstance().performRequest(getOffersByCategoryRequest);
				apiCatOffersReponse = new ApiResponse(apiCatOffersResponseString);

				Logger.log("paginationDebuging", " Offers by Cat PageNumbe :"+pageNumber);
				Logger.log("paginationDebuging", " Offers by Cat response :"+apiCatOffersResponseString);
			}
		}
		return apiCatOffersReponse;
	}

	public ApiResponse getRetailerOffers(final JsonData params, String pageNumber, String pageSize) 
	{
		// Build the API requests.
		ApiRequest offers_r =  new ApiRequest(ApiRequest.HttpMethod.GET);
		offers_r.setUrl(ApiRequest.buildUrl("retailer/offers").toString());
		offers_r.addParam("accountNumber", DataTools.evaluate("|~ UserData.accountNumber ~|"));
		addPagingParams(pageNumber, pageSize, offers_r); 
		offers_r.setAuthType("apiAuthType");
		addRequestParams(offers_r, params);
	
		// Run the calls.
		String offers_response = ApiClient.getInstance().performRequest(offers_r);


		// Create and return the action response.
		return new ApiResponse(offers_response);
	}

	public ApiResponse getOfferDetails(final JsonData params){
		// The stored offer details are cleared before the request, so the previous offer's details
		// are not left in the store while this one loads.
		AppDataStore.getInstance().putData("OfferDetailsData", null, "no");
		// The offer id comes from the caller's pathParams through the |~ ~| template, not from the
		// stored user data.
		String offerDetailsPath =  "offers/|~ Local.pathParams.offerId ~|";
		offerDetailsPath = DataTools.substitute(offerDetailsPath, params);
		ApiRequest offer_r =  new ApiRequest(ApiRequest.HttpMethod.GET);
		offer_r.setUrl(ApiRequest.buildUrl(offerDetailsPath).toString());
		offer_r.setAuthType("apiAuthType");
		addRequestParams(offer_r, params);
		// Run the calls.
		String offers_response = ApiClient.getInstance().performRequest(offer_r);
		ApiResponse response = new ApiResponse(offers_response);
		Logger.log("frictionDebugging*** ","offerdetails request " + offer_r.describe());
		Logger.log("frictionDebugging*** ","offerdetails response " +response.toString());
		// Create and return the action response.
		return response;
	}

	
	
	public ApiResponse getCardConfig(final JsonData params){
		ApiRequest cardConfigRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
		cardConfigRequest.putHeader("Content-Type", "application/json");
		// Card config is requested with no auth type and goes to the card URL rather than the
		// general API URL.
		cardConfigRequest.setAuthType(null);
		cardConfigRequest.setUrl(ApiRequest.buildCardUrl("card/config").toString());
		// A null params is replaced by an empty JsonData before the request parameters are added.
		addRequestParams(cardConfigRequest, params == null ? new JsonData() : params);
		String responseString = ApiClient.getInstance().performRequest(cardConfigRequest);
		return new ApiResponse(responseString);
	}

	public ApiResponse getPaymentCardTerms(final JsonData params)
	{
		// Build the API request.
		ApiRequest terms_r =  new ApiRequest(ApiRequest.HttpMethod.GET);
		terms_r.setUrl(ApiRequest.buildCardUrl("paymentcard/terms").toString());
		terms_r.setAuthType("apiAuthType");
		addRequestParams(terms_r, params);
	
		// Run the call.
		String response = ApiClient.getInstance().performRequest(terms_r);

		// Create the API response and map it.
		ApiResponse apiTermsResponse = new ApiResponse(response);
		// The mapped response replaces the raw one, so callers only see the mapped terms.
		apiTermsResponse = mapRetailerTerms(apiTermsResponse);
		
		// Return the response.
		return apiTermsResponse;
	}

	public ApiResponse getPersonalPrice(final JsonData params)
	{
		ApiResponse apiPersonalPriceResponse  = null;

		JsonData userData = AppDataStore.getInstance().getData("UserData");

		// Returns null when there is no user data or no current location; no request is made in
		// either case.
		if ((userData != null) && (!userData.isEmpty()))
		{
			// Build the API request.
			ApiRequest personalPrice_r = new ApiRequest(ApiRequest.HttpMethod.GET);
			String personalPricePath = "members/|~ UserData.accountNumber ~|/personalprice";		
			personalPricePath = DataTools.substitute(personalPricePath, params); 
			personalPrice_r.setUrl(ApiRequest.buildUrl(personalPricePath).toString());
			// Personal price uses the member auth type, unlike the other calls here.
			personalPrice_r.setAuthType("memberAuthType");



			Location customLocation = new Location("ccmdCustom"); 	
			GeoBounds bounds = null;
			JsonData currentLocation = AppDataStore.getInstance().getData("CurrentLocation");

			if (currentLocation != null) {

				customLocation.setLatitude(Double.parseDouble(currentLocation.getString("latitude")));
				customLocation.setLongitude(Double.parseDouble(currentLocation.getString("longitude")));


				bounds = GeoBounds.aroundLocation(customLocation, new Distance(Distance.DistanceUnit.KM,Double.parseDouble(AppConfig.getValue("mapRadius"))));


				// Sends both the bounding box and the raw stored coordinates. The latter are
				// passed through exactly as stored, without being re-formatted.
				personalPrice_r.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
				personalPrice_r.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
				personalPrice_r.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
				personalPrice_r.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
				personalPrice_r.addParam("latitude", currentLocation.getString("latitude"));
				personalPrice_r.addParam("longitude", currentLocation.getString("longitude"));

				addRequestParams(personalPrice_r, params);

				// Call the API.
				final String response = ApiClient.getInstance().performRequest(personalPrice_r);

				// Create an action response: response data to store and response code.
				apiPersonalPriceResponse = new ApiResponse(response);
			}
		}

		return apiPersonalPriceResponse;
	}

	public ApiResponse getRetailerDetails(final JsonData params)
	{
		ApiRequest retailer_offerDetails_r;
		String apiResponseString;

		// Get Retailer Details.
		String retailerDetailsPath = "retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|";
		retailerDetailsPath = DataTools.substitute(retailerDetailsPath, params);
		retailer_offerDetails_r = new ApiRequest(ApiRequest.HttpMethod.GET);
		retailer_offerDetails_r.setUrl(ApiRequest.buildRetailerUrl(retailerDetailsPath).toString());
		retailer_offerDetails_r.setAuthType("apiAuthType");
		addRequestParams(retailer_offerDetails_r, params);
		apiResponseString = ApiClient.getInstance().performRequest(retailer_offerDetails_r);
		ApiResponse apiRetailerResponse = new ApiResponse(apiResponseString);

		// responseCode SUCCESS is added only when the body carries a retailerId; otherwise the
		// response is returned as received.
		if (apiRetailerResponse.has("retailerId")) {
			apiRetailerResponse.put("responseCode", "SUCCESS");
		}

		return apiRetailerResponse;	
	}
}
