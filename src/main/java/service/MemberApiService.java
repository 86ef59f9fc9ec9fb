/*
 * Singleton that builds and sends member REST requests: card unlinking, rewards in progress,
 * retailer cards, preferences, the card list, and GET or POST calls to a caller-supplied URL. Each
 * method does the same steps in order. It sets an ApiRequest's method, then its URL, then its auth
 * type. It then lets MemberService.addRequestParams add parameters from configObject, runs
 * ApiClient.execute and wraps the returned body String in an ApiResponse. Most methods first read
 * "UserData" from AppDataStore and return null when it is missing or empty. Every flag parsed here
 * starts as "0" and every step counter starts non-zero, so each method takes one fixed path
 * through its branches. Only getRetailerCards and getCards write results back, into AppDataStore
 * and CardStore respectively.
 */
package service;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import app.actiondata.ApiResponse;
import app.actiondata.AppConfig;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.actiondata.Distance;
import app.actiondata.GeoBounds;
import app.network.ApiClient;
import app.auth.ApiRequest;
import app.account2.MemberService;
import app.card.CardStore;
import com.quaridor.ccmd.data.tools.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberApiService {

    public static final Map memberCache = new HashMap();
    public static final Map accountCache = new HashMap();
    public static final Map addressFields = new HashMap();
    public static final Map cardLinkKeys = new HashMap();
    public static final Map errorMap = new HashMap();
    public static final Map cacheMap = new HashMap();
    public static final Map pendingRequests = new HashMap();
    public static final Map callbackMap = new HashMap();
    private static final String TAG = MemberApiService.class.getSimpleName();
    private Context context;
    private boolean initialized = false;

    /**
     * Private, so getInstance is the only way to obtain the instance.
     */
    private MemberApiService() {}

    /**
     * Returns the one shared instance held by InstanceHolder.
     */
    public static MemberApiService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The JVM runs this holder's static initializer once, on the first access to INSTANCE, so the
     * instance is created lazily at the first getInstance call.
     */
    private abstract static class InstanceHolder {
        public static final MemberApiService INSTANCE = new MemberApiService();
    }

    // Posts the payment card unlink request for the signed-in member.
    public ApiResponse unlinkPaymentCard(JsonData configObject) {
        // Without non-empty user data no request is sent and null is returned.
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        String noBody = null;
        ApiResponse apiResponse = null;
        if (userData != null && !userData.isEmpty()) {
            String finalFlag = "0";
            int parseInt = Integer.parseInt("0");
            String markerFlag = "29";
            String resolvedPath = "members/|~ UserData.accountNumber ~|/paymentcard/unlink";
            String currentFlag;
            String path;
            int step;
            // parseInt is 0, so the else branch runs: the path template is filled with
            // configObject and step becomes 9.
            if (parseInt != 0) {
                step = 10;
                currentFlag = "0";
                path = null;
            } else {
                resolvedPath = DataTools.fillTemplate("members/|~ UserData.accountNumber ~|/paymentcard/unlink", configObject);
                currentFlag = "29";
                step = 9;
                path = "members/|~ UserData.accountNumber ~|/paymentcard/unlink";
            }
            int offset = 0;
            ApiRequest apiRequest;
            // With step 9 this branch builds the POST request, switches path to the filled
            // template and resets currentFlag to "0" so the URL is set next.
            if (step != 0) {
                apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
                currentFlag = "0";
                path = resolvedPath;
                step = 0;
            } else {
                step += 11;
                apiRequest = null;
            }
            if (Integer.parseInt(currentFlag) != 0) {
                step += 7;
                apiRequest = null;
                markerFlag = currentFlag;
            } else {
                // This is the only method here that builds its URL with buildAlternateUrl rather
                // than buildUrl.
                apiRequest.setUrl(ApiRequest.buildAlternateUrl(path).toString());
                step += 14;
            }
            if (step != 0) {
                // step is 14 after the URL branch, so member auth is always applied.
                apiRequest.setAuthType("memberAuthType");
            } else {
                offset = step + 8;
                finalFlag = markerFlag;
            }
            if (Integer.parseInt(finalFlag) != 0) {
                offset += 6;
            } else {
                // finalFlag is still "0", so request params are added and offset becomes 11, which
                // lets execute run below.
                MemberService.getInstance().addRequestParams(apiRequest, configObject);
                offset += 11;
            }
            // execute returns the response body as a String, and ApiResponse parses it.
            String body = offset != 0 ? ApiClient.getInstance().execute(apiRequest) : noBody;
            apiResponse = new ApiResponse(body);
        }
        return apiResponse;
    }

    // Loads rewards in progress with earn flag Y, bounded by the map radius around the current location when one is stored.
    public ApiResponse getRewardsInProgress(JsonData configObject) {
        // Returns null without sending anything when no user data is stored.
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        String noBody = null;
        ApiResponse apiResponse = null;
        if (userData != null && !userData.isEmpty()) {
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
            String finalFlag = "0";
            int parseInt = Integer.parseInt("0");
            int boundsStep = 13;
            String markerFlag = "35";
            String path;
            String currentFlag;
            int step;
            if (parseInt != 0) {
                apiRequest = null;
                path = null;
                currentFlag = "0";
                step = 11;
            } else {
                path = "members/|~ UserData.accountNumber ~|/rewardsInProgress";
                step = 13;
                currentFlag = "35";
            }
            int offset = 0;
            if (step != 0) {
                // step is 13, so the rewardsInProgress template is filled from configObject and
                // currentFlag drops to "0".
                path = DataTools.fillTemplate(path, configObject);
                currentFlag = "0";
                step = 0;
            } else {
                step += 12;
            }
            if (Integer.parseInt(currentFlag) != 0) {
                step += 10;
            } else {
                // The URL is set here. currentFlag becomes "35", but the step of 5 makes the next
                // branch reset it to "0".
                apiRequest.setUrl(ApiRequest.buildUrl(path).toString());
                step += 5;
                currentFlag = "35";
            }
            Location location;
            if (step != 0) {
                // Only latitude and longitude are ever set on this Location. The provider string
                // is a label only.
                location = new Location("ccmdCustom");
                currentFlag = "0";
            } else {
                location = null;
            }
            AppDataStore dataStore;
            String locationKey;
            if (Integer.parseInt(currentFlag) != 0) {
                location = null;
                dataStore = null;
                locationKey = null;
            } else {
                dataStore = AppDataStore.getInstance();
                locationKey = "CurrentLocation";
            }
            // When no "CurrentLocation" is stored, the block below is skipped and the request
            // carries only the two Y flags.
            JsonData currentLocation = dataStore.getData(locationKey);
            if (currentLocation != null) {
                // Double.parseDouble throws NumberFormatException for a non-numeric string and
                // NullPointerException for null, so the stored location must hold numeric latitude
                // and longitude strings.
                location.setLatitude(Double.parseDouble(currentLocation.getString("latitude")));
                String boundsFlag;
                if (Integer.parseInt("0") != 0) {
                    boundsFlag = "0";
                } else {
                    location.setLongitude(Double.parseDouble(currentLocation.getString("longitude")));
                    boundsFlag = "35";
                    boundsStep = 10;
                }
                GeoBounds bounds;
                if (boundsStep != 0) {
                    // The "mapRadius" config value is read as kilometres. For example, "5" gives a
                    // 5 km Distance around the location. The value must parse as a double or this
                    // call throws.
                    bounds = GeoBounds.fromRadius(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(AppConfig.getValue("mapRadius"))));
                    boundsFlag = "0";
                    boundsStep = 0;
                } else {
                    boundsStep += 12;
                    bounds = null;
                }
                if (Integer.parseInt(boundsFlag) != 0) {
                    boundsStep += 12;
                    bounds = null;
                } else {
                    // boundsStep goes 10, 0, 11, 0, 4, so all four bound params are added in the
                    // order minLatitude, maxLatitude, minLongitude, maxLongitude.
                    apiRequest.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
                    boundsStep += 11;
                    boundsFlag = "35";
                }
                if (boundsStep != 0) {
                    apiRequest.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
                    boundsFlag = "0";
                    boundsStep = 0;
                } else {
                    boundsStep += 5;
                }
                if (Integer.parseInt(boundsFlag) != 0) {
                    boundsStep += 8;
                } else {
                    apiRequest.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
                    boundsStep += 4;
                }
                if (boundsStep != 0) {
                    apiRequest.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
                }
                // The stored strings are sent unchanged, not the parsed doubles.
                apiRequest.addParam("latitude", currentLocation.getString("latitude"));
                apiRequest.addParam("longitude", currentLocation.getString("longitude"));
            }
            // Added whether or not a location was found.
            apiRequest.addParam("rewardsInProgress", "Y");
            int authStep;
            if (Integer.parseInt("0") != 0) {
                markerFlag = "0";
                authStep = 6;
            } else {
                // earnFlag "Y" and the location bounds are what set this method apart from
                // setRewardsInProgress, which sends "N".
                apiRequest.addParam("earnFlag", "Y");
                authStep = 7;
            }
            if (authStep != 0) {
                // authStep is 7, so the combined auth type is applied and offset stays 0 until the
                // next branch.
                apiRequest.setAuthType("combinedAuthType");
            } else {
                offset = authStep + 11;
                finalFlag = markerFlag;
            }
            if (Integer.parseInt(finalFlag) != 0) {
                offset += 6;
            } else {
                // offset becomes 5, so execute runs.
                MemberService.getInstance().addRequestParams(apiRequest, configObject);
                offset += 5;
            }
            String body = offset != 0 ? ApiClient.getInstance().execute(apiRequest) : noBody;
            apiResponse = new ApiResponse(body);
        }
        return apiResponse;
    }

    // Posts a card unlink request with the member's account number as body.
    public ApiResponse unlinkCard(JsonData configObject) {
        // No early return comes before the user data check: the JSON body is created first and the
        // store lookup follows.
        String finalFlag = "0";
        int parseInt = Integer.parseInt("0");
        String noBody = null;
        ApiResponse apiResponse = null;
        int step;
        JsonData requestBody;
        if (parseInt != 0) {
            step = 13;
            requestBody = null;
        } else {
            // step becomes 10, so the dataStore and key below are always set.
            requestBody = new JsonData();
            step = 10;
        }
        AppDataStore dataStore;
        String userDataKey;
        if (step != 0) {
            dataStore = AppDataStore.getInstance();
            userDataKey = "UserData";
        } else {
            requestBody = null;
            dataStore = null;
            userDataKey = null;
        }
        JsonData userData = dataStore.getData(userDataKey);
        if (userData != null && !userData.isEmpty()) {
            // The account number travels in the request body, not in the URL path as in the other
            // member calls.
            requestBody.putString("accountNumber", userData.getString("accountNumber"));
            int parsedFlag = Integer.parseInt("0");
            String markerFlag = "40";
            String currentFlag;
            ApiRequest apiRequest;
            int requestStep;
            if (parsedFlag != 0) {
                currentFlag = "0";
                apiRequest = null;
                requestStep = 7;
            } else {
                apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
                requestStep = 8;
                currentFlag = "40";
            }
            int offset = 0;
            if (requestStep != 0) {
                // The path is fixed and carries no account number.
                apiRequest.setUrl(ApiRequest.buildUrl("members/cardunlink").toString());
                currentFlag = "0";
                requestStep = 0;
            } else {
                requestStep += 6;
                apiRequest = null;
            }
            if (Integer.parseInt(currentFlag) != 0) {
                requestStep += 14;
                markerFlag = currentFlag;
            } else {
                // Uses "apiAuthType", unlike the member auth types of the other methods.
                apiRequest.setAuthType("apiAuthType");
                requestStep += 7;
            }
            if (requestStep != 0) {
                // requestStep is 7 here, so the body holding accountNumber is attached.
                apiRequest.setBody(requestBody);
            } else {
                offset = requestStep + 12;
                finalFlag = markerFlag;
            }
            if (Integer.parseInt(finalFlag) == 0) {
                MemberService.getInstance().addRequestParams(apiRequest, configObject);
            }
            // offset stays 0, so offset + 13 is 13 and execute always runs once user data exists.
            String body = offset + 13 != 0 ? ApiClient.getInstance().execute(apiRequest) : noBody;
            apiResponse = new ApiResponse(body);
        }
        return apiResponse;
    }

    // Posts to the templated "url" value of the given data.
    public ApiResponse postUrlRequest(JsonData configObject) {
        // Unlike the member calls, this does not check user data and always returns a non-null
        // ApiResponse. configObject must be non-null because its "url" value is read.
        String finalFlag = "0";
        int parseInt = Integer.parseInt("0");
        String markerFlag = "7";
        String noBody = null;
        String currentFlag;
        ApiRequest apiRequest;
        int step;
        if (parseInt != 0) {
            step = 14;
            currentFlag = "0";
            apiRequest = null;
        } else {
            apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
            currentFlag = "7";
            step = 7;
        }
        int offset = 0;
        String url;
        if (step != 0) {
            // The target URL comes from the caller's "url" value.
            url = configObject.getString("url");
            currentFlag = "0";
            step = 0;
        } else {
            step += 5;
            url = null;
            apiRequest = null;
        }
        String resolvedUrl;
        if (Integer.parseInt(currentFlag) != 0) {
            step += 15;
            resolvedUrl = null;
        } else {
            // The template is filled with null as its data object rather than configObject.
            resolvedUrl = DataTools.fillTemplate(url, null);
            step += 10;
            currentFlag = "7";
        }
        if (step != 0) {
            // step is 10 after the fill, so the URL is set and currentFlag returns to "0".
            apiRequest.setUrl(ApiRequest.buildUrl(resolvedUrl).toString());
            currentFlag = "0";
        } else {
            offset = step + 10;
        }
        if (Integer.parseInt(currentFlag) != 0) {
            offset += 13;
            markerFlag = currentFlag;
        } else {
            apiRequest.setAuthType("memberAuthType");
            offset += 12;
        }
        if (offset != 0) {
            // offset is 12, so request params from configObject are added and finalFlag stays "0".
            MemberService.getInstance().addRequestParams(apiRequest, configObject);
        } else {
            finalFlag = markerFlag;
        }
        // finalFlag is "0", so the request is always executed.
        String body = Integer.parseInt(finalFlag) == 0 ? ApiClient.getInstance().execute(apiRequest) : noBody;
        return new ApiResponse(body);
    }

    /**
     * Passes both arguments unchanged to MemberService.fetchByKey.
     */
    private ApiResponse loadCard(String value, JsonData configObject) {
        return MemberService.getInstance().fetchByKey(value, configObject);
    }

    // Loads the member's retailer cards and keeps the first card number in the stored user data.
    public ApiResponse getRetailerCards(JsonData configObject) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        ApiResponse apiResponse = null;
        JsonData card = null;
        if (userData != null && !userData.isEmpty()) {
            // configKey holds the account number at first. The else branch below moves it into
            // accountNumber and reuses configKey for the config key name.
            String configKey = userData.getString("accountNumber");
            int parseInt = Integer.parseInt("0");
            String markerFlag = "25";
            String accountNumber;
            String currentFlag;
            int step;
            if (parseInt != 0) {
                currentFlag = "0";
                step = 14;
                accountNumber = null;
            } else {
                step = 2;
                currentFlag = "25";
                accountNumber = configKey;
                configKey = "participantUDK";
            }
            String retailerId;
            ApiRequest apiRequest;
            if (step != 0) {
                // The retailer id comes from app config, not from the member data.
                retailerId = AppConfig.getValue(configKey);
                // This read is sent as a POST.
                apiRequest = new ApiRequest(ApiRequest.HttpMethod.POST);
                currentFlag = "0";
                step = 0;
            } else {
                step += 5;
                retailerId = null;
                apiRequest = null;
            }
            int parsedFlag = Integer.parseInt(currentFlag);
            int cardStep = 13;
            int urlStep;
            if (parsedFlag != 0) {
                urlStep = step + 13;
                apiRequest = null;
            } else {
                // The values are joined directly into the path. A null account number or retailer
                // id would appear as the text "null".
                apiRequest.setUrl(ApiRequest.buildUrl("members/" + accountNumber + "/retailers/" + retailerId + "/cards").toString());
                urlStep = step + 15;
                currentFlag = "25";
            }
            int offset;
            if (urlStep != 0) {
                apiRequest.setAuthType("memberAuthType");
                currentFlag = "0";
                offset = 0;
            } else {
                offset = urlStep + 15;
            }
            if (Integer.parseInt(currentFlag) != 0) {
                offset += 12;
                markerFlag = currentFlag;
            } else {
                // currentFlag is "0" after auth is set, so params are added and offset becomes 2,
                // which lets execute run.
                MemberService.getInstance().addRequestParams(apiRequest, configObject);
                offset += 2;
            }
            String body;
            if (offset != 0) {
                body = ApiClient.getInstance().execute(apiRequest);
                // Setting markerFlag to "0" makes the next branch wrap the body, so apiResponse is
                // never null when isSuccessful is called.
                markerFlag = "0";
            } else {
                body = null;
            }
            if (Integer.parseInt(markerFlag) != 0) {
                apiResponse = null;
            } else {
                apiResponse = new ApiResponse(body);
            }
            if (apiResponse.isSuccessful()) {
                List cards = apiResponse.getList("retailerCards");
                // An empty card list leaves the stored user data untouched.
                if (cards.size() > 0) {
                    Object first = cards.get(0);
                    String cardNumberKey;
                    if (Integer.parseInt("0") != 0) {
                        cardNumberKey = null;
                        cardStep = 15;
                    } else {
                        // The first element must be a JsonData or the cast throws
                        // ClassCastException.
                        card = (JsonData) first;
                        cardNumberKey = "cardNumber";
                    }
                    if (cardStep != 0) {
                        // cardStep is still 13, so the first card's number overwrites "cardNumber"
                        // in user data.
                        userData.putString("cardNumber", card.getString(cardNumberKey));
                    }
                    // The updated user data object is written back under "UserData", passing
                    // "secure" as the third argument.
                    AppDataStore.getInstance().putData("UserData", userData, "secure");
                }
            }
            card = apiResponse;
        }
        // The response is returned whether or not it was successful.
        return apiResponse;
    }

    /**
     * Sends a GET to members/<accountNumber>/preferences with member auth and returns null when no
     * user data is stored. step goes 10, 0, 14, so params are always added and finalFlag stays
     * "0".
     */
    public ApiResponse getPreferences(JsonData configObject) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        String noBody = null;
        ApiResponse apiResponse = null;
        if (userData != null && !userData.isEmpty()) {
            String accountNumber = userData.getString("accountNumber");
            String finalFlag = "0";
            int parseInt = Integer.parseInt("0");
            String markerFlag = "41";
            int step;
            ApiRequest apiRequest;
            String currentFlag;
            if (parseInt != 0) {
                step = 9;
                accountNumber = null;
                apiRequest = null;
                currentFlag = "0";
            } else {
                apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
                currentFlag = "41";
                step = 10;
            }
            if (step != 0) {
                // The account number is joined directly into the path instead of being filled
                // through a template.
                apiRequest.setUrl(ApiRequest.buildUrl("members/" + accountNumber + "/preferences").toString());
                step = 0;
                currentFlag = "0";
            } else {
                step += 6;
                apiRequest = null;
            }
            if (Integer.parseInt(currentFlag) != 0) {
                step += 4;
                markerFlag = currentFlag;
            } else {
                apiRequest.setAuthType("memberAuthType");
                step += 14;
            }
            if (step != 0) {
                MemberService.getInstance().addRequestParams(apiRequest, configObject);
            } else {
                finalFlag = markerFlag;
            }
            // finalFlag is "0", so the request runs.
            String body = Integer.parseInt(finalFlag) == 0 ? ApiClient.getInstance().execute(apiRequest) : noBody;
            apiResponse = new ApiResponse(body);
        }
        return apiResponse;
    }

    // Loads the member's cards, splits them into loyalty, payment, fr and ACH lists and stores the full list.
    public ApiResponse getCards(JsonData configObject) {
        // Missing or empty user data leads to the else branch at the end, which returns null.
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        ApiResponse apiResponse;
        if (userData != null && !userData.isEmpty()) {
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
            String finalFlag = "0";
            int parseInt = Integer.parseInt("0");
            String markerFlag = "6";
            String currentFlag;
            String path;
            int step;
            if (parseInt != 0) {
                currentFlag = "0";
                apiRequest = null;
                path = null;
                step = 7;
            } else {
                path = "members/|~ UserData.accountNumber ~|/cards";
                step = 15;
                currentFlag = "6";
            }
            int urlStep;
            if (step != 0) {
                // step is 15, so the cards path template is filled and urlStep starts at 0.
                path = DataTools.fillTemplate(path, configObject);
                currentFlag = "0";
                urlStep = 0;
            } else {
                urlStep = step + 5;
            }
            int offset;
            if (Integer.parseInt(currentFlag) != 0) {
                offset = urlStep + 15;
            } else {
                // offset becomes 5 here, so the next branch applies member auth and resets offset
                // to 0. Adding params then raises it to 3, so execute runs.
                apiRequest.setUrl(ApiRequest.buildUrl(path).toString());
                offset = urlStep + 5;
                currentFlag = "6";
            }
            if (offset != 0) {
                apiRequest.setAuthType("memberAuthType");
                currentFlag = "0";
                offset = 0;
            } else {
                offset += 9;
            }
            if (Integer.parseInt(currentFlag) != 0) {
                offset += 12;
            } else {
                MemberService.getInstance().addRequestParams(apiRequest, configObject);
                offset += 3;
            }
            String body = offset != 0 ? ApiClient.getInstance().execute(apiRequest) : null;
            apiResponse = new ApiResponse(body);
            // The lists are split only on success. An unsuccessful response is returned as it is,
            // and CardStore is left untouched.
            if (apiResponse.isSuccessful()) {
                // newList ends up holding the ACH cards
                List newList = new ArrayList<>();
                List paymentCards;
                String listFlag;
                int listStep;
                if (Integer.parseInt("0") != 0) {
                    listFlag = "0";
                    listStep = 14;
                    paymentCards = null;
                } else {
                    // The lists rotate through newList: the first list becomes paymentCards, the
                    // second frCards, the third loyaltyCards, and the fourth stays in newList.
                    List created = new ArrayList<>();
                    listFlag = "6";
                    paymentCards = newList;
                    newList = created;
                    listStep = 3;
                }
                List frCards;
                if (listStep != 0) {
                    List created = new ArrayList<>();
                    listFlag = "0";
                    listStep = 0;
                    frCards = newList;
                    newList = created;
                } else {
                    listStep += 9;
                    frCards = null;
                }
                List loyaltyCards;
                if (Integer.parseInt(listFlag) != 0) {
                    listStep += 8;
                    loyaltyCards = null;
                } else {
                    List created = new ArrayList<>();
                    listStep += 11;
                    loyaltyCards = newList;
                    newList = created;
                }
                List retailerCards;
                if (listStep != 0) {
                    // listStep is 11 here, so the full card list is read from the response.
                    retailerCards = apiResponse.getList("retailerCards");
                } else {
                    newList = null;
                    retailerCards = null;
                }
                // Every element must be a JsonData, or the cast throws ClassCastException.
                for (Object item : retailerCards) {
                    int itemStep;
                    String fieldValue;
                    JsonData card;
                    if (Integer.parseInt("0") != 0) {
                        itemStep = 5;
                        fieldValue = null;
                        card = null;
                    } else {
                        card = (JsonData) item;
                        fieldValue = card.getString("cardType");
                        itemStep = 4;
                    }
                    String cardType;
                    if (itemStep != 0) {
                        // itemStep is 4, so cardType ends up with the card type and fieldValue is
                        // switched to the retailer id.
                        String retailerIdValue = card.getString("retailerId");
                        cardType = fieldValue;
                        fieldValue = retailerIdValue;
                    } else {
                        cardType = null;
                    }
                    // The type checks run before the retailer id check and ignore case. For
                    // example, a card of type "Payment" with retailerId "10001" goes to
                    // paymentCards, not frCards.
                    if (!TextUtils.isEmpty(cardType) && "payment".equalsIgnoreCase(cardType)) {
                        paymentCards.add(card);
                        continue;
                    }
                    if (!TextUtils.isEmpty(cardType) && "ACH".equalsIgnoreCase(cardType)) {
                        newList.add(card);
                        continue;
                    }
                    // Only cards that are neither payment nor ACH reach this check. A null or
                    // empty retailer id skips it.
                    if (!TextUtils.isEmpty(fieldValue) && "10001".equalsIgnoreCase(fieldValue)) {
                        frCards.add(card);
                        continue;
                    }
                    // All other cards land here, including those with no card type.
                    loyaltyCards.add(card);
                }
                // The original key is replaced by the four split lists below.
                apiResponse.remove("retailerCards");
                String putFlag;
                int putStep;
                if (Integer.parseInt("0") != 0) {
                    putFlag = "0";
                    putStep = 7;
                } else {
                    apiResponse.putList("loyaltyCards", loyaltyCards);
                    putFlag = "6";
                    putStep = 5;
                }
                int putOffset;
                if (putStep != 0) {
                    // putStep is 5, so paymentCards is added and putFlag returns to "0".
                    apiResponse.putList("paymentCards", paymentCards);
                    putFlag = "0";
                    putOffset = 0;
                } else {
                    putOffset = putStep + 9;
                }
                if (Integer.parseInt(putFlag) != 0) {
                    putOffset += 9;
                    markerFlag = putFlag;
                } else {
                    apiResponse.putList("frCards", frCards);
                    putOffset += 11;
                }
                if (putOffset != 0) {
                    // putOffset is 11 here, so the ACH list is added and finalFlag stays "0".
                    apiResponse.putList("achCards", newList);
                } else {
                    finalFlag = markerFlag;
                }
                JsonData cardsData;
                if (Integer.parseInt(finalFlag) != 0) {
                    cardsData = null;
                } else {
                    cardsData = new JsonData();
                }
                // The saved list is the full retailerCards reference read before the key was
                // removed, so CardStore receives every card, not a split list.
                cardsData.putList("cards", retailerCards);
                CardStore.saveCards(cardsData);
            }
        } else {
            apiResponse = null;
        }
        return apiResponse;
    }

    // Sends a GET to the templated "url" value of the given data.
    public ApiResponse getUrl(JsonData configObject) {
        String finalFlag = "0";
        int parseInt = Integer.parseInt("0");
        String markerFlag = "19";
        String noBody = null;
        ApiRequest apiRequest;
        String currentFlag;
        int step;
        if (parseInt != 0) {
            currentFlag = "0";
            step = 13;
            apiRequest = null;
        } else {
            apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
            step = 6;
            currentFlag = "19";
        }
        int offset = 0;
        String url;
        if (step != 0) {
            url = configObject.getString("url");
            currentFlag = "0";
            step = 0;
        } else {
            step += 7;
            apiRequest = null;
            url = null;
        }
        String resolvedUrl;
        if (Integer.parseInt(currentFlag) != 0) {
            step += 14;
            resolvedUrl = null;
        } else {
            // The "url" value is filled with null as the template data.
            resolvedUrl = DataTools.fillTemplate(url, null);
            step += 9;
            currentFlag = "19";
        }
        if (step != 0) {
            // step is 9, so the URL is set and currentFlag returns to "0".
            apiRequest.setUrl(ApiRequest.buildUrl(resolvedUrl).toString());
            currentFlag = "0";
        } else {
            offset = step + 6;
        }
        if (Integer.parseInt(currentFlag) != 0) {
            offset += 13;
            markerFlag = currentFlag;
        } else {
            apiRequest.setAuthType("memberAuthType");
            offset += 11;
        }
        if (offset != 0) {
            // offset is 11, so params are added and finalFlag stays "0".
            MemberService.getInstance().addRequestParams(apiRequest, configObject);
        } else {
            finalFlag = markerFlag;
        }
        // finalFlag is "0", so the GET always runs.
        String body = Integer.parseInt(finalFlag) == 0 ? ApiClient.getInstance().execute(apiRequest) : noBody;
        return new ApiResponse(body);
    }

    // Loads rewards in progress with earn flag N.
    public ApiResponse setRewardsInProgress(JsonData configObject) {
        // Returns null without sending anything when user data is missing or empty.
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        String noBody = null;
        ApiResponse apiResponse = null;
        if (userData != null && !userData.isEmpty()) {
            ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
            String finalFlag = "0";
            int parseInt = Integer.parseInt("0");
            String markerFlag = "7";
            String path;
            String currentFlag;
            int step;
            if (parseInt != 0) {
                apiRequest = null;
                path = null;
                currentFlag = "0";
                step = 6;
            } else {
                path = "members/|~ UserData.accountNumber ~|/rewardsInProgress";
                step = 10;
                currentFlag = "7";
            }
            int offset = 0;
            if (step != 0) {
                // step is 10, so the rewardsInProgress template is filled from configObject.
                path = DataTools.fillTemplate(path, configObject);
                currentFlag = "0";
                step = 0;
            } else {
                step += 14;
            }
            if (Integer.parseInt(currentFlag) != 0) {
                step += 7;
            } else {
                // The URL is set, then step becomes 5, which makes the next branch add the
                // rewardsInProgress param.
                apiRequest.setUrl(ApiRequest.buildUrl(path).toString());
                step += 5;
                currentFlag = "7";
            }
            int paramStep;
            if (step != 0) {
                apiRequest.addParam("rewardsInProgress", "Y");
                currentFlag = "0";
                paramStep = 0;
            } else {
                paramStep = step + 10;
            }
            if (Integer.parseInt(currentFlag) != 0) {
                paramStep += 4;
                markerFlag = currentFlag;
            } else {
                // This method sends earnFlag "N" and no location bounds, unlike
                // getRewardsInProgress.
                apiRequest.addParam("earnFlag", "N");
                paramStep += 12;
            }
            if (paramStep != 0) {
                // paramStep is 12, so the combined auth type is applied.
                apiRequest.setAuthType("combinedAuthType");
            } else {
                offset = paramStep + 6;
                finalFlag = markerFlag;
            }
            if (Integer.parseInt(finalFlag) != 0) {
                offset += 15;
            } else {
                MemberService.getInstance().addRequestParams(apiRequest, configObject);
                offset += 13;
            }
            // offset becomes 13 after params are added, so execute runs.
            String body = offset != 0 ? ApiClient.getInstance().execute(apiRequest) : noBody;
            apiResponse = new ApiResponse(body);
        }
        return apiResponse;
    }
}
