/*
 * Rewrites service responses by request type before the rest of the app sees them, and later
 * rewrites offer data already held in the AppDataStore cache. manipulateServiceResponse times the
 * work with a performance trace and routes the data by request type. The routes are offer ranking,
 * transaction filtering, the shared RewardDisplayTable transformer, or an optional external
 * manipulator, and the result then goes to ActionFacade.runRequest. filterOffers and
 * computeRequirementsMet serve both the response path and the cache paths: each offer gets a
 * derivedData.allRequirementsMet flag and display values, and offer lists are re-sorted by rank.
 * updateFrictionStatus and manipulateFrictionRequirements walk every cache entry, change offers in
 * place and write entries back.
 */
package app.actiondata;

import android.content.Context;
import android.text.TextUtils;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.google.firebase.perf.metrics.Trace;
import com.melvero.common.data.DataLoadHelperInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import location.ZipCodeUtils;
import logging.DebugLog;
import app.modules.JsonMapper;
import performance.PerformanceTracer;
import transactions.TransactionDetailParser;

/**
 * Facade class that manipulates service response data, such as offers, before it is used.
 */
public abstract class OfferDataManipulator {

    /**
     * Only the "UserData" key triggers derivation and any other string does nothing; a null key
     * throws, because a switch on a null String throws NullPointerException.
     */
    static void applyUserData(String s, final JsonData webData) {
        final String mwdr = "UserData";

        switch (s) {
            case mwdr:
                deriveUserData(webData);
                break;
        }
    }

    /**
     * requestType must be non-null because it is switched on. Callers must use the returned
     * instance, since several branches replace data. With a null apiManipulatorImp, unknown
     * request types pass through unchanged.
     */
    public static JsonData manipulateServiceResponse(final String requestType, JsonData data, DataLoadHelperInterface apiManipulatorImp) {
        PerformanceTracer tracer = PerformanceTracer.getInstance();
        // The trace name carries the request type, e.g. "Manipulation_trace : GETOFFERDETAILS", so
        // each type is timed separately.
        Trace trace = tracer.newTrace(new StringBuilder().append("Manipulation_trace : ").append(requestType).toString());
        trace.start();
        switch (requestType) {
            case "GETOFFERSBYCATEGORY":
            case "GETOFFERSBYRETAILER":
            case "GETLOCATIONOFFERS":
            case "GETOFFERDETAILS":
                // Because there is no break, these four types also run the category loop below, so
                // their data must hold a "categories" list.
                data = filterOffers(data, null);
                // no break: the categories are processed as well
            case "GETFROFFERS":
                // Rank the offers of each category.
                final Object[] categories = data.getList("categories").toArray();
                // filterOffers changes each category's OffersData in place, which is why its
                // return value is ignored here.
                for (final Object obj : categories) {
                    final JsonData cat = (JsonData) obj;
                    final JsonData catOffers = cat.getObject("OffersData");
                    filterOffers(catOffers, null);
                }
                break;
            case "GETTRANSACTIONSHISTORY":
                data = filterCpgTransactions(data);
                break;
            case "GETTRANSACTIONDETAIL":
                data = TransactionDetailParser.INSTANCE.parse(data);
                break;
            case "GETPAYMENTCARDCONFIG":
                data = RewardDisplayTable.transformer.buildCardConfig(data);
                break;
            case "GETMEMBERATTRIBUTES":
                data = filterMemberAttributes(data);
                break;
            case "GETRETAILERCARDS":
                data = RewardDisplayTable.transformer.loadRetailerCards(data);
                break;
            case "GETMEMBERBALANCE":
                data = RewardDisplayTable.transformer.processBalance(data);
                break;
            case "GETREWARDSINPROGRESS":
                data = RewardDisplayTable.transformer.processRewardsInProgress(data);
                break;
            default:
                // Keys that only contain GETFROFFERS, such as GETFROFFERS followed by a suffix,
                // have their own offers ranked directly and skip the category loop.
                if (requestType.contains("GETFROFFERS")) {
                    data = filterOffers(data, null);
                } else if (apiManipulatorImp != null) {
                    // The data is converted to the external manipulator's form and back, and its
                    // result replaces data.
                    data = JsonMapper.toJsonData(apiManipulatorImp.manipulateResponse(requestType, JsonMapper.fromJsonData(data)));
                }
                break;
        }

        // runRequest always receives the manipulated data, whichever branch ran, before the trace
        // stops.
        ActionFacade.runRequest(requestType, data);
        trace.stop();
        return data;
    }


    /**
     * A null input returns null without reaching the transformer.
     */
    private static JsonData filterMemberAttributes(final JsonData data) {
        JsonData manipulated = data;
        if (data == null) {
            return null;
        }
        manipulated = RewardDisplayTable.transformer.prepareAttributes(manipulated);
        return manipulated;
    }

    /**
     * Must return the same instance.
     */
    static JsonData filterOffers(JsonData offers, final HashSet<String> blocked) {
        // Null or empty input comes back unchanged, which keeps the same-instance rule for every
        // case.
        if (offers == null || offers.isEmpty()) {
            return offers;
        }

        // An "offers" list takes precedence over "offerDetails"; with neither key, nothing is
        // changed.
        if (offers.has("offers")) {
            List offerList = offers.getList("offers");
            if (offerList != null && offerList.size() > 0) {
                for (final Object obj : offerList) {
                    final JsonData offer = (JsonData) obj;
                    // With blocked null, as on the response path, requirements are only evaluated
                    // and never overridden.
                    computeRequirementsMet(blocked, offer);
                    RewardDisplayTable.transformer.deriveDisplayValue(offer);
                }
                // The list is removed and put back as the result of sortByKey on "rank", so
                // callers see the ranked order.
                offers.remove("offers");
                offers.putList("offers", AppDataLoader.helper.sortByKey(offerList, "rank", true));
            }
        } else if (offers.has("offerDetails")) {
            // A single offer detail also gets deriveOfferData, which list offers do not receive.
            final JsonData offerDetails = offers.getObject("offerDetails");
            if (offerDetails == null || offerDetails.isEmpty()) {
                return offers;
            }
            computeRequirementsMet(blocked, offerDetails);
            RewardDisplayTable.transformer.deriveDisplayValue(offerDetails);
            RewardDisplayTable.transformer.deriveOfferData(offerDetails);
        }
        return offers;
    }

    /**
     * Adds derivedData to the response and returns the same instance. cpgIssuanceTransactions is
     * always written, even empty when there is no "transactions" key, while
     * derivedData.transactions appears only when some transaction redeemed more than zero.
     */
    static JsonData filterCpgTransactions(final JsonData transactionsResp) {
        JsonData derivedData = new JsonData();
        List<JsonData> cpgTrans = new ArrayList<>();
        if (transactionsResp == null || transactionsResp.isEmpty()) {
            return transactionsResp;
        }
        if (transactionsResp.has("transactions")) {
            final List<JsonData> trans = transactionsResp.getList("transactions");
            List<JsonData> upcoming = new ArrayList<>();
            for (final JsonData tran : trans) {
                if (tran.has("rewards")) {
                    final List<JsonData> rewards = tran.getList("rewards");
                    List<JsonData> cpgRewards = new ArrayList<>();
                    for (final JsonData reward : rewards) {
                        // The match ignores case, so "cpg" and "CPG" both count.
                        if (reward.getString("issuanceType").equalsIgnoreCase("CPG")) {
                            cpgRewards.add(reward);
                        }
                    }

                    if (cpgRewards.size() > 0) {
                        // The transaction is cloned by re-parsing its string so that narrowing
                        // rewards does not touch the original. For example, rewards [CPG, other]
                        // yields a clone with only the CPG reward, while the original keeps both.
                        JsonData clone = new JsonData(tran.toString());
                        clone.remove("rewards");
                        clone.putList("rewards", cpgRewards);
                        cpgTrans.add(clone);
                    }
                }

                // collect transactions with a redeemed amount.
                try {
                    // The try block keeps a totalRedeemed value that fails to read from stopping
                    // the loop; only that transaction is skipped from the redeemed list. Matching
                    // transactions are added by reference, not cloned.
                    if (tran.has("totalRedeemed") && (tran.getFloat("totalRedeemed") > 0.0f)) {
                        upcoming.add(tran);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!upcoming.isEmpty()) {
                derivedData.putList("transactions", upcoming);
            }
        }

        derivedData.putList("cpgIssuanceTransactions", cpgTrans);
        transactionsResp.putObject("derivedData", derivedData);
        return transactionsResp;
    }

    /**
     * Builds derivedData holding primaryPhone, primaryAddress and a preferences map. It also
     * writes stateAbbreviation directly on the top level of userData.
     */
    private static void deriveUserData(final JsonData userData) {
        if (userData == null || userData.isEmpty()) {
            return;
        }

        final JsonData derivedData = new JsonData();
        // Primary Phone.
        if (userData.has("phoneNumber")) {
            final List<JsonData> phones = userData.getList("phoneNumber");
            for (final JsonData phone : phones) {
                // The first phone whose category is "P", in any case, wins and the loop stops;
                // without one, primaryPhone is absent.
                if (phone.getString("category").equalsIgnoreCase("P")) {
                    derivedData.putObject("primaryPhone", phone);
                    break;
                }
            }
        }
        //Primary Address.
        if (userData.has("address")) {
            final List<JsonData> addresses = userData.getList("address");
            for (final JsonData address : addresses) {
                if (address.getString("type").equalsIgnoreCase("P")) {

                    final Context context = CcmdApplication.Companion.getInstance().getApplicationContext();
                    // The state abbreviation is derived from the primary address's zipCode, using
                    // the application context.
                    userData.putString("stateAbbreviation", ZipCodeUtils.Companion.getStateAbbreviation(context, address.getString("zipCode")));
                    derivedData.putObject("primaryAddress", address);
                    break;
                }
            }
        }

        // Preferences.
        if (userData.has("preferences")) {
            final JsonData prefsData = new JsonData();
            final List<JsonData> prefs = userData.getList("preferences");
            for (final JsonData aPref : prefs) {
                // Preferences become an object keyed by each entry's code, allowing lookup by code
                // instead of list scanning.
                prefsData.putObject(aPref.getString("code"), aPref);
            }
            derivedData.putObject("preferences", prefsData);
        }

        userData.putObject("derivedData", derivedData);
    }

    /**
     * A requirement is unmet when its value is empty or "NO" (any case); any other value counts as
     * met. An unmet key found in blocked is rewritten to "Yes" and no longer counts against the
     * offer. For example, with {CCLinked: "No", Email: "Yes"} and blocked {CCLinked}, the result
     * is "Yes"; with blocked null it is "No". Offers without requirements get "Yes".
     */
    private static void computeRequirementsMet(final HashSet<String> blocked, final JsonData offer) {
        final JsonData frDerivedData = new JsonData();
        boolean allReqMet = true;
        if (offer.has("requirements")) {
            final JsonData requirements = offer.getObject("requirements");
            final Iterator it = requirements.keys();

            while (it.hasNext()) {
                final String key = (String) it.next();
                final String value = requirements.getString(key);

                if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase("NO")) {
                    continue;
                }

                if (blocked != null && blocked.contains(key)) {
                    requirements.putString(key, "Yes");
                } else {
                    allReqMet = false;
                }
            }
        }
        frDerivedData.putString("allRequirementsMet", allReqMet ? "Yes" : "No");

        // Any previous derivedData on the offer is replaced, so the flag reflects the latest
        // blocked set.
        offer.putObject("derivedData", frDerivedData);
    }

    /**
     * Sets frictionOfferStatus to "optIn" on every listed offer whose id matches offerId ignoring
     * case, or on the single offerDetails.
     */
    private static void markOfferOptedIn(ApiResponse data, final String offerId) {
        if (data == null || data.isEmpty()) {
            return;
        }

        if (data.has("offers")) {

            List offerList = data.getList("offers");
            if (offerList != null && offerList.size() > 0) {
                for (final JsonData offer : (List<JsonData>) offerList) {
                    if ((offer.getString("id")).equalsIgnoreCase(offerId)) {
                        offer.putString("frictionOfferStatus", "optIn");

                    }
                }
                // The same list is removed and put back, keeping the "offers" key pointing at the
                // changed entries.
                data.remove("offers");
                data.putList("offers", offerList);
            }
        } else if (data.has("offerDetails")) {
            final JsonData offerDetails = data.getObject("offerDetails");
            if (offerDetails == null || offerDetails.isEmpty()) {
                return;
            }
            offerDetails.putString("frictionOfferStatus", "optIn");
        }
    }

    /**
     * Scans every cache entry. Offer entries are marked and written back with putData, while
     * offers inside the categories of GETFROFFERS entries are changed in place without a putData
     * call.
     */
    public static void updateFrictionStatus(final String offerId) {
        AppDataStore store = AppDataStore.getInstance();

        Map<String, JsonData> jsonMap = store.getCache();
        final Set<String> keys = jsonMap.keySet();
        for (final String key : keys) {

            JsonData cache = jsonMap.get(key);
            if (cache != null && (cache.has("offers") || cache.has("offerDetails"))) {// check if it holds offer data
                StringBuilder builder;
                builder = new StringBuilder();
                builder.append("before manipulating FrictionStatus Data   :");
                DebugLog.log("paginationDebuging", builder.append(cache).toString());
                try {
                    // Entries that are plain JsonData rather than ApiResponse fail this cast and
                    // are left unchanged, because the exception is swallowed.
                    ApiResponse favOffers = (ApiResponse) cache;
                    markOfferOptedIn(favOffers, offerId);
                    DebugLog.log("paginationDebuging", new StringBuilder().append("after manipulating FrictionStatus Data   :").append(cache).toString());
                    store.putData(key, cache, "no");

                } catch (ClassCastException e) {
                }
            }
            if (cache != null && key.contains("GETFROFFERS")) {
                // Each category's OffersData gets the same cast-and-mark treatment, with
                // non-ApiResponse objects skipped.
                final List<JsonData> catList = cache.getList("categories");
                for (final JsonData cat : catList) {
                    JsonData catOffers = cat.getObject("OffersData");
                    try {
                        ApiResponse catOffersResponse = (ApiResponse) catOffers;
                        markOfferOptedIn(catOffersResponse, offerId);
                    } catch (ClassCastException e) {
                    }
                }
            }


        }
    }

    /**
     * Builds the set of requirement keys to treat as satisfied, then recomputes requirement flags
     * on every cached offer entry. A current friction state of MCLinked or CCLinked adds CCLinked,
     * and each requirement marked YES in the response adds its key. For example, with state
     * "MCLinked", a cached offer with CCLinked "No" becomes "Yes".
     */
    public static void manipulateFrictionRequirements(final ApiResponse requirements) {
        HashSet<String> blocked = new HashSet<String>();
        AppDataStore store = AppDataStore.getInstance();
        JsonData frictionData = store.getData("Internal_FrictionData");
        if (frictionData != null) {
            String frState = frictionData.getString("currentRequirement");

            if (frState.equalsIgnoreCase("MCLinked") || frState.equalsIgnoreCase("CCLinked")) {
                blocked.add("CCLinked");
            }
        }
        //Friction  Part
        JsonData frRequirements = new JsonData();
        if (requirements != null && requirements.isSuccessful()) {
            if (requirements.getObject("offerDetails").getObject("requirements") != null) {
                frRequirements = requirements.getObject("offerDetails").getObject("requirements");
                final Iterator it = frRequirements.keys();

                while (it.hasNext()) {
                    final String key = (String) it.next();
                    final String value = frRequirements.getString(key);
                    // Only a case-insensitive YES adds a key, although other non-empty values also
                    // count as met in computeRequirementsMet.
                    if (value.equalsIgnoreCase("YES")) {
                        blocked.add(key);
                    }
                }
            }
        }
        Map<String, JsonData> jsonMap = store.getCache();
        final Set<String> keys = jsonMap.keySet();
        for (final String key : keys) {

            JsonData cache = jsonMap.get(key);
            if (cache == null) continue;
            if (cache.has("offers") || cache.has("offerDetails")) {// check if it holds offer data
                DebugLog.log("frictionDebugging*** ", "before manipulating Requirement Data - " + key + " : " + cache);
                // filterOffers changes the cached entry in place: blocked requirements become
                // "Yes", allRequirementsMet is recomputed, display values are derived again and
                // the list is re-sorted.
                OfferDataManipulator.filterOffers(cache, blocked);
                DebugLog.log("frictionDebugging*** ", "after manipulating Requirement Data - " + key + " : " + cache);
                store.putData(key, cache, "no");
            }
        }
        // frRequirements stays an empty JsonData when the response is null or unsuccessful.
        DebugLog.log("frictionDebugging*** ", "finished updating req" + frRequirements.toString());

    }
}
