/*
 * Enriches JSON payloads for rewards, offers, payment card config and retailer cards by writing
 * computed fields under derivedData, and keeps a static table of display templates keyed by offer
 * classification. Loading the class fills that table through initialize. deriveDisplayValue
 * classifies an offer into visit, offer, group and reward-category parts, then looks up a template
 * with them and expands it with DataTools.parseExpression against the offer. deriveOfferData reads
 * the derivedData fields that deriveDisplayValue writes, so it must run after it. Balance and
 * rewards-in-progress handling is passed on to other processors unchanged.
 */
package app.actiondata;

import android.text.TextUtils;

import app.network.ApiClient;

import app.auth.ApiRequest;

import kotlin.text.Regex;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import app.rewards.RewardDataProcessor;

import app.rewards.RewardsCategoryEnricher;

import q2.PaymentCardMapper;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import app.action.ActionDispatcher;

import com.quaridor.ccmd.data.tools.DataTools;

public abstract class RewardDisplayTable {

    /**
     * Shared transformer built through the marker constructor; the static block below fills the
     * display table through it.
     */
    public static final RewardDataTransformer transformer = new RewardDataTransformer(null);
    /**
     * Insertion-ordered map from classification key to template text; it is static and mutable,
     * and getDisplayValues hands out this same instance.
     */
    private static final Map displayValues = new LinkedHashMap<String, String>();
    private static final Map cache = new LinkedHashMap<String, String>();

    static {
        // Static initializers run in textual order, so displayValues already exists when
        // populateDisplayValues writes into it.
        RewardDataTransformer.initialize(transformer);
    }

    /**
     * Returns the live table rather than a copy, so a caller that puts into it changes later
     * lookups for every offer.
     */
    public static final Map getDisplayValues() {
        return displayValues;
    }

    /**
     * Stateless set of transforms; each public method takes a JsonData payload, adds derived
     * fields to it and returns the same object or an unchanged input.
     */
    public static final class RewardDataTransformer {
        /**
         * The marker argument is ignored; this only forwards to the private constructor.
         */
        public RewardDataTransformer(DefaultConstructorMarker marker) {
            this();
        }

        private RewardDataTransformer() {
        }

        /**
         * Fills the shared display table; calling it again writes the same keys with the same
         * values.
         */
        public static final void initialize(RewardDataTransformer instance) {
            instance.populateDisplayValues();
        }

        /**
         * When memberAttributes is present, builds derivedData.tiers as a map from participantId
         * to a tier object and writes it back into data; otherwise returns data untouched.
         */
        private final JsonData normalizeMemberAttributes(JsonData data) {
            if (!data.has("memberAttributes")) {
                return data;
            }
            // Reads from a copy rebuilt from the serialized text, so the balance capping and
            // detail removal below happen on that copy, and only derivedData is written back to
            // data.
            JsonData clone = new JsonData(data.toString());
            JsonData derived = clone.getJson("derivedData");
            if (derived == null) {
                derived = new JsonData();
            }
            JsonData tiers = new JsonData();
            // Members without a participantId produce no tier.
            for (Object memberItem : clone.getDataList("memberAttributes")) {
                JsonData member = (JsonData) memberItem;
                if (member.getString("participantId") != null) {
                    JsonData tier = new JsonData(member.toString());
                    if (member.getJson("details") != null) {
                        // The first progress entry becomes nextStatus; if the progress list is
                        // empty, get(0) throws.
                        tier.putJson("nextStatus", (JsonData) member.getJson("details").getDataList("progress").get(0));
                        for (Object progressItem : member.getJson("details").getDataList("progress")) {
                            JsonData progress = (JsonData) progressItem;
                            // Both values are parsed as integers, so a non-numeric balance or
                            // requirement throws NumberFormatException. Example: balance "8" with
                            // requirement "5" is rewritten to "5", and "3" with "5" stays.
                            if (progress.has("purchaseBalance") && progress.has("requirement")) {
                                String balance = progress.getString("purchaseBalance");
                                // the balance never exceeds the requirement
                                if (Integer.parseInt(balance) > Integer.parseInt(progress.getString("requirement"))) {
                                    progress.putString("purchaseBalance", progress.getString("requirement"));
                                }
                            }
                            // Each progress entry is also stored on the tier under its own
                            // nextStatus value, as a copy.
                            tier.putJson(progress.getString("nextStatus"), progress.copy());
                        }
                    }
                    // The raw details are dropped once their progress entries have been lifted
                    // onto the tier.
                    tier.remove("details");
                    String participantId = member.getString("participantId");
                    String participantName = member.getString("name");
                    String participantStatus = member.getString("status");
                    // name and status must be non-null here because length() is called on them;
                    // the status entry is only added when id, name and status are all non-empty.
                    if (participantId.length() > 0 && participantName.length() > 0 && participantStatus.length() > 0) {
                        // A second member with the same participantId merges the earlier tier into
                        // the new one before the new one replaces it in tiers.
                        if (tiers.has(participantId)) {
                            JsonData existing = tiers.getJson(participantId);
                            tier.merge(existing);
                        }
                        // Example: name "Gold" with status "ACTIVE" adds tier.Gold =
                        // {"status":"ACTIVE"}.
                        JsonData status = new JsonData();
                        status.putString("status", participantStatus);
                        tier.putJson(participantName, status);
                    }
                    // An empty participantId still builds a tier, but the tier is not stored.
                    if (participantId.length() > 0) {
                        tiers.putJson(participantId, tier);
                    }
                }
            }
            // derived was taken from the copy, so any derivedData fields already on the input are
            // kept alongside the new tiers.
            derived.putJson("tiers", tiers);
            data.putJson("derivedData", derived);
            // the purchase balance of tier 12805 is capped at 6
            String purchaseBalance = data.getPathValue("derivedData.tiers.12805.nextStatus.purchaseBalance");
            // An empty value skips the cap; otherwise the value must parse as an integer. Example:
            // "9" becomes "6", while "4" stays.
            if (purchaseBalance.length() > 0 && Integer.parseInt(purchaseBalance) > 6) {
                data.setPathValue("derivedData.tiers.12805.nextStatus.purchaseBalance", "6");
            }
            return data;
        }

        /**
         * Builds {"participant": {...}} for one card participant from its JSON and the first range
         * seen for it; every call sends a terms request through fetchTermsText.
         */
        private final JsonData buildParticipant(JsonData data, JsonData displayData) {
            JsonData participant = new JsonData();
            JsonData participantData = new JsonData();
            participantData.putString("udk", data.getPathValue("udk"));
            participantData.putString("name", data.getPathValue("name"));
            List images = data.getDataList("image");
            participantData.putString("imageName", pickImageUrl(images));
            String termsUrl = data.getPathValue("terms.url");
            participantData.putString("termsURL", termsUrl);
            // A null terms.url throws here, before any request; an empty one yields empty terms.
            Intrinsics.checkNotNull(termsUrl);
            String termsContent = fetchTermsText(termsUrl);
            // A null response from the client is stored as empty text.
            participantData.putString("terms", termsContent != null ? termsContent : "");
            // Empty or missing optIn values fall back to display "true", default value "true" and
            // disabled "false".
            participantData.putString("singleSwipeToggleDisplay", TextUtils.isEmpty(data.getPathValue("optIn.display")) ? "true" : data.getPathValue("optIn.display"));
            participantData.putString("singleSwipeToggleDefaultValue", TextUtils.isEmpty(data.getPathValue("optIn.defaultvalue")) ? "true" : data.getPathValue("optIn.defaultvalue"));
            participantData.putString("singleSwipeToggleDisabled", TextUtils.isEmpty(data.getPathValue("optIn.disabled")) ? "false" : data.getPathValue("optIn.disabled"));
            // These two flags come from the range JSON, not the participant; the source key is
            // isUnlinkable while the output key is isUnLinkable, and both default to "true".
            participantData.putString("isLinkable", TextUtils.isEmpty(displayData.getPathValue("display.isLinkable")) ? "true" : displayData.getPathValue("display.isLinkable"));
            participantData.putString("isUnLinkable", TextUtils.isEmpty(displayData.getPathValue("display.isUnlinkable")) ? "true" : displayData.getPathValue("display.isUnlinkable"));
            participantData.putString("isPLC", TextUtils.isEmpty(data.getPathValue("isPlc")) ? "false" : data.getPathValue("isPlc"));
            participant.putJson("participant", participantData);
            return participant;
        }

        /**
         * When paymentCards is non-empty, replaces it with the list mapped by PaymentCardMapper
         * and adds derivedData.paymentCards; an empty list returns data as is.
         */
        private final JsonData encodePaymentCards(JsonData data) {
            List paymentCards = data.getList("paymentCards");
            if (paymentCards.isEmpty()) {
                return data;
            }
            data.remove("paymentCards");
            data.putList("paymentCards", PaymentCardMapper.Companion.mapCards(paymentCards));
            JsonData derived = data.getJson("derivedData");
            if (derived == null) {
                derived = new JsonData();
            }
            // This runs after the list has been replaced, so buildDerivedData sees the mapped
            // cards rather than the raw ones.
            derived.putJson("paymentCards", PaymentCardMapper.Companion.buildDerivedData(data));
            data.putJson("derivedData", derived);
            return data;
        }

        /**
         * Copies start, end and length as given; the zip code and expiration disabled flags
         * default to "false" when empty.
         */
        private final JsonData buildRange(JsonData range) {
            JsonData rangeData = new JsonData();
            rangeData.putString("start", range.getPathValue("start"));
            rangeData.putString("end", range.getPathValue("end"));
            rangeData.putString("length", range.getPathValue("length"));
            rangeData.putString("zipCodeDisabled", TextUtils.isEmpty(range.getPathValue("display.zipCode.disabled")) ? "false" : range.getPathValue("display.zipCode.disabled"));
            rangeData.putString("expirationDisabled", TextUtils.isEmpty(range.getPathValue("display.expiration.disabled")) ? "false" : range.getPathValue("display.expiration.disabled"));
            return rangeData;
        }

        /**
         * Indexes thirdPartyAttributes by each entry's name under
         * derivedData.thirdPartyAttributes; returns data untouched when the key is absent.
         */
        private final JsonData normalizeThirdPartyAttributes(JsonData data) {
            if (!data.has("thirdPartyAttributes")) {
                return data;
            }
            // Because prepareAttributes runs this after normalizeMemberAttributes, this copy
            // already carries derivedData.tiers, and both maps survive in the derivedData written
            // back.
            JsonData clone = new JsonData(data.toString());
            JsonData derived = clone.getJson("derivedData");
            if (derived == null) {
                derived = new JsonData();
            }
            List attrs = clone.getDataList("thirdPartyAttributes");
            JsonData map = new JsonData();
            for (Object attrItem : attrs) {
                JsonData item = (JsonData) attrItem;
                map.putJson(item.getString("name"), item);
            }
            derived.putJson("thirdPartyAttributes", map);
            data.putJson("derivedData", derived);
            return data;
        }

        private final String pickImageUrl(List images) {
            String url = "";
            for (Object imageItem : images) {
                JsonData image = (JsonData) imageItem;
                for (Object usageItem : image.getStringList("usage")) {
                    String usage = (String) usageItem;
                    Intrinsics.checkNotNull(usage);
                    if (StringsKt.contains(usage, "Mobile", false)) {
                        url = image.getPathValue("url");
                        // This break leaves only the usage loop; the check below leaves the image
                        // loop once a non-empty url is found, so an image matching with an empty
                        // url lets the search go on.
                        break;
                    }
                }
                if (url != null && url.length() > 0) {
                    break;
                }
            }
            // A matched image whose url path is null makes this throw; no match leaves url empty,
            // and the method returns empty text.
            Intrinsics.checkNotNull(url);
            // Kotlin split keeps trailing empty strings, so a url ending in "/" would otherwise
            // give an empty last segment.
            List pathParts = new Regex("\\/").split(url, 0);
            // trailing empty path parts are dropped
            List trimmed = CollectionsKt.emptyList();
            // After previous() returns an element, nextIndex() is that element's index, so
            // take(index + 1) keeps everything up to the last non-empty part.
            ListIterator iterator = pathParts.listIterator(pathParts.size());
            while (iterator.hasPrevious()) {
                if (((String) iterator.previous()).length() != 0) {
                    trimmed = CollectionsKt.take(pathParts, iterator.nextIndex() + 1);
                    break;
                }
            }
            String[] segments = (String[]) ((Collection) trimmed).toArray(new String[0]);
            String fileName = "";
            if (segments.length != 0) {
                fileName = segments[segments.length - 1];
            }
            if (!TextUtils.isEmpty(fileName) && StringsKt.contains(fileName, ".", false)) {
                // Cuts at the first dot, so "a.b.png" yields "a"; a name without a dot is returned
                // whole.
                int dotIndex = StringsKt.indexOf(fileName, '.', 0, false);
                String baseName = fileName.substring(0, dotIndex);
                Intrinsics.checkNotNullExpressionValue(baseName, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                return baseName;
            }
            return fileName;
        }

        /**
         * Returns empty text without sending a request for a null or empty url; otherwise sends a
         * GET asking for plain text and returns the client's response, which may be null.
         */
        private final String fetchTermsText(String url) {
            String terms = "";
            if (url != null && url.length() != 0) {
                ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
                request.setUrl(url);
                request.putHeader("Content-Type", "text/plain");
                request.setResponseType("plainText");
                terms = ApiClient.getInstance().sendRequest(request);
            }
            return terms;
        }

        // display templates keyed by the offer's derived classification
        private final void populateDisplayValues() {
            // Keys follow the form rewardCategory__SINGLE_VISIT__offerType, plus
            // __groupType__productRewardCategory for product offers, the same form
            // deriveDisplayValue builds. Keys prefixed attributeRewardsDisplayValue__ exist only
            // for TARGET_PRC and are read by deriveOfferData. The |~ ... ~| parts are expanded by
            // DataTools.parseExpression. A combination with no entry, such as PERCNT_OFF_0 or a
            // product group with different reward types for amount-off, falls back to DEFAULT.
            Map map = RewardDisplayTable.getDisplayValues();
            String key = "AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW";
            String rewardAmount = "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|";
            map.put(key, rewardAmount);
            RewardDisplayTable.getDisplayValues().put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "Buy |~ Local.products[0].requiredunits ~|, SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("AMT_OFF__SINGLE_VISIT__BASKET_OFFER", "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "FREE");
            RewardDisplayTable.getDisplayValues().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "FREE");
            RewardDisplayTable.getDisplayValues().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "FREE");
            RewardDisplayTable.getDisplayValues().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "FREE");
            RewardDisplayTable.getDisplayValues().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__SAME_REQ_REW", "FREE");
            RewardDisplayTable.getDisplayValues().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__DIFF_REQ_REW", "FREE");
            RewardDisplayTable.getDisplayValues().put("PERCNT_OFF_100__SINGLE_VISIT__BASKET_OFFER", "FREE");
            RewardDisplayTable.getDisplayValues().put("PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "|~ Local.rewardAmount ~|% OFF");
            RewardDisplayTable.getDisplayValues().put("PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount ~|% OFF");
            RewardDisplayTable.getDisplayValues().put("PERCNT_OFF_1_99__SINGLE_VISIT__BASKET_OFFER", "|~ Local.rewardAmount ~|% OFF");
            RewardDisplayTable.getDisplayValues().put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "|~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal");
            RewardDisplayTable.getDisplayValues().put("CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal");
            RewardDisplayTable.getDisplayValues().put("CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal");
            RewardDisplayTable.getDisplayValues().put("CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal");
            RewardDisplayTable.getDisplayValues().put("CPG__SINGLE_VISIT__BASKET_OFFER", "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal");
            RewardDisplayTable.getDisplayValues().put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "|~ Local.rewardAmount ~| PTS");
            RewardDisplayTable.getDisplayValues().put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "|~ Local.rewardAmount ~| PTS");
            RewardDisplayTable.getDisplayValues().put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "|~ Local.rewardAmount ~| PTS");
            RewardDisplayTable.getDisplayValues().put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "|~ Local.rewardAmount ~| PTS");
            RewardDisplayTable.getDisplayValues().put("POINTS__SINGLE_VISIT__BASKET_OFFER", "|~ Local.rewardAmount ~| PTS");
            RewardDisplayTable.getDisplayValues().put("LOW_AMT__SINGLE_VISIT__BASKET_OFFER", "FREE");
            RewardDisplayTable.getDisplayValues().put("HIGH_AMT__SINGLE_VISIT__BASKET_OFFER", "FREE");
            RewardDisplayTable.getDisplayValues().put("DEFAULT", "See Details");
            // These templates read singleProductRewardUnits, singleProductRequiredUnits and
            // aggregateRewardAmount, which deriveOfferData puts on the object it passes to
            // parseExpression.
            RewardDisplayTable.getDisplayValues().put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "|~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "Buy |~ Local.singleProductRequiredUnits ~|, Get |~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|");
            RewardDisplayTable.getDisplayValues().put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|");
        }

        /**
         * The order matters: member attributes are normalized first so the copy taken for
         * third-party attributes already holds the tiers.
         */
        public final JsonData prepareAttributes(JsonData attributesData) {
            Intrinsics.checkNotNullParameter(attributesData, "attributesData");
            return normalizeThirdPartyAttributes(normalizeMemberAttributes(attributesData));
        }

        /**
         * Passes the balance payload to RewardDataProcessor and returns its result.
         */
        public final JsonData processBalance(JsonData balanceData) {
            Intrinsics.checkNotNullParameter(balanceData, "balanceData");
            return RewardDataProcessor.Companion.processBalanceData(balanceData);
        }

        /**
         * Builds per-tag reward totals from attributeRewards and stores them sorted both ways
         * under derivedData. It returns offerData unchanged when attributeRewards is absent or
         * null, when derivedData is missing, or when the group type is
         * MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE (compared ignoring case), so deriveDisplayValue
         * must already have run.
         */
        public final JsonData deriveOfferData(JsonData offerData) {
            Intrinsics.checkNotNullParameter(offerData, "offerData");
            if (!offerData.has("attributeRewards")) {
                return offerData;
            }
            if (StringsKt.equals("MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE", offerData.getPathValue("derivedData.productGroupType"), true)) {
                return offerData;
            }
            List attributes = offerData.getList("attributeRewards");
            if (attributes == null) {
                return offerData;
            }
            JsonData derived = offerData.getJson("derivedData");
            if (derived == null) {
                return offerData;
            }
            // reward amounts summed per tag
            Map aggregated = new LinkedHashMap();
            for (Object obj : attributes) {
                JsonData attr = (JsonData) obj;
                String tag = attr.getString("tag");
                Double amount = attr.getDouble("rewardAmount");
                // Amounts for a repeated tag are added. Example: A 1.5, A 2.0 and B 0.5 give A 3.5
                // and B 0.5. A null amount throws, both on the first sighting of a tag
                // (checkNotNull) and on a later one (unboxing).
                if (aggregated.containsKey(tag)) {
                    Double existing = (Double) aggregated.get(tag);
                    aggregated.put(tag, Double.valueOf(existing.doubleValue() + amount.doubleValue()));
                } else {
                    Intrinsics.checkNotNull(tag);
                    Intrinsics.checkNotNull(amount);
                    aggregated.put(tag, amount);
                }
            }
            String offerRewardCategory = offerData.getPathValue("derivedData.offerRewardCategory");
            String visitType = offerData.getPathValue("derivedData.visitType");
            String offerType = offerData.getPathValue("derivedData.offerType");
            String productGroupType = offerData.getPathValue("derivedData.productGroupType");
            String productRewardCategory = offerData.getPathValue("derivedData.productRewardCategory");
            // Reads the uppercased offerRewardCategory that deriveDisplayValue stored. Only
            // TARGET_PRC has templates with this prefix, so other categories get a null base and
            // entries without a display value.
            String displayKey = "attributeRewardsDisplayValue__" + offerRewardCategory + "__" + visitType + "__" + offerType + "__" + productGroupType + "__" + productRewardCategory;
            String base = (String) RewardDisplayTable.getDisplayValues().get(displayKey);
            List values = new ArrayList<JsonData>();
            // One object is reused for every tag; aggregateRewardAmount is overwritten before each
            // parse, so each tag's text uses its own total.
            JsonData singleProduct = new JsonData();
            singleProduct.putString("singleProductRequiredUnits", offerData.getPathValue("products[0].requiredunits"));
            singleProduct.putString("singleProductRewardUnits", offerData.getPathValue("products[0].rewardunits"));
            for (Object item : aggregated.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                String tag = (String) entry.getKey();
                double total = ((Number) entry.getValue()).doubleValue();
                JsonData agg = new JsonData();
                agg.putString("tag", tag);
                agg.putDouble("aggregateRewardAmount", total);
                singleProduct.putDouble("aggregateRewardAmount", total);
                if (!(base == null || StringsKt.isBlank(base))) {
                    agg.putString("attributeRewardsDisplayValue", DataTools.parseExpression(base, singleProduct));
                }
                values.add(agg);
            }
            // sortedWith is stable and returns a new list, so equal totals keep first-seen tag
            // order in the ascending list and the opposite order in the descending one. Example: A
            // 3.5 and B 0.5 give ascending [B, A] and descending [A, B].
            List ascending = CollectionsKt.sortedWith(values, new AggregateAmountComparator());
            derived.putList("aggrAttributeRewardsAscending", ascending);
            derived.putList("aggrAttributeRewardsDescending", CollectionsKt.reversed(ascending));
            offerData.putJson("derivedData", derived);
            return offerData;
        }

        /**
         * Classifies an offer and stores the result and the expanded display text in derivedData.
         * rewardType, rewardAmount and unitType must be present, and rewardAmount must be numeric,
         * or this throws.
         */
        public final JsonData deriveDisplayValue(JsonData offerData) {
            Intrinsics.checkNotNullParameter(offerData, "offerData");
            String rewardType = offerData.getString("rewardType");
            Intrinsics.checkNotNull(rewardType);
            String visitType = "SINGLE_VISIT";
            String offerType;
            String groupType = "";
            String productRewardCategory = "";
            int productCount = -1;
            // The products path value is parsed as an integer count; a non-numeric value throws.
            // Missing or empty leaves -1, which makes the offer a basket offer.
            if (!TextUtils.isEmpty(offerData.getPathValue("products"))) {
                String products = offerData.getPathValue("products");
                Intrinsics.checkNotNullExpressionValue(products, "getPathValue(...)");
                productCount = Integer.parseInt(products);
            }
            if (!TextUtils.isEmpty(offerData.getPathValue("rewardAmount"))) {
                String reward = offerData.getPathValue("rewardAmount");
                Intrinsics.checkNotNullExpressionValue(reward, "getPathValue(...)");
                Double.parseDouble(reward);
            }
            // A count of 0 or less becomes BASKET_OFFER with empty group type and reward category;
            // those parts are then left out of the display key.
            if (productCount > 0) {
                offerType = "PRODUCT_OFFER";
                if (productCount == 1) {
                    groupType = "SINGLE_PRODUCT_GROUP";
                    String req = offerData.getPathValue("products[0].requiredunits");
                    String rew = offerData.getPathValue("products[0].rewardunits");
                    // Units are compared as text, so "2" against "2" is SAME_REQ_REW, but "2"
                    // against "2.0", or blank required units, is DIFF_REQ_REW.
                    if (req != null && !StringsKt.isBlank(req) && Intrinsics.areEqual(req, rew)) {
                        productRewardCategory = "SAME_REQ_REW";
                    } else {
                        productRewardCategory = "DIFF_REQ_REW";
                    }
                } else {
                    List products2 = offerData.getDataList("products");
                    String firstRewardType = offerData.getPathValue("products[0].rewardtype");
                    // Any product with non-blank required units that differ from its reward units
                    // marks DIFF_REQ_REW. Blank required units never do.
                    for (Object productItem : products2) {
                        JsonData product = (JsonData) productItem;
                        String required = product.getPathValue("requiredunits");
                        String rew = product.getPathValue("rewardunits");
                        if (required != null && !StringsKt.isBlank(required)) {
                            if (!Intrinsics.areEqual(required, rew)) {
                                productRewardCategory = "DIFF_REQ_REW";
                            }
                        }
                        // The first product whose rewardtype differs from product 0 sets the
                        // different-type group and stops the loop, so products after it are not
                        // checked for unit differences.
                        if (!Intrinsics.areEqual(firstRewardType, product.getPathValue("rewardtype"))) {
                            groupType = "MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE";
                            break;
                        }
                    }
                    if (StringsKt.isBlank(groupType)) {
                        groupType = "MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE";
                    }
                    if (StringsKt.isBlank(productRewardCategory)) {
                        productRewardCategory = "SAME_REQ_REW";
                    }
                }
            } else {
                offerType = "BASKET_OFFER";
            }
            String rewardAmountString = offerData.getString("rewardAmount");
            Intrinsics.checkNotNullExpressionValue(rewardAmountString, "getString(...)");
            double rewardAmount = Double.parseDouble(rewardAmountString);
            String unitType = offerData.getString("unitType");
            String rewardCategory = rewardType;
            // Only PERCNT_OFF is split: exactly 100 gives PERCNT_OFF_100, exactly 0 gives
            // PERCNT_OFF_0, and anything else, even 150 or a negative value, gives
            // PERCNT_OFF_1_99. Example: 25 gives PERCNT_OFF_1_99.
            if (Intrinsics.areEqual(rewardType, "PERCNT_OFF")) {
                if (rewardAmount == 100.0) {
                    rewardCategory = "PERCNT_OFF_100";
                } else if (rewardAmount == 0.0) {
                    rewardCategory = "PERCNT_OFF_0";
                } else {
                    rewardCategory = "PERCNT_OFF_1_99";
                }
            }
            // display category adds an amount range for target price, CPG and amount-off rewards
            String displayCategory;
            if (rewardType.equals("TARGET_PRC")) {
                // The ranges have gaps between their bounds, so a value such as 0.995 or 9.995, or
                // any negative value, falls through to the plain type. Example: 5.5 gives
                // TARGET_PRC_1_10.
                if (0.0 <= rewardAmount && rewardAmount <= 0.99) {
                    displayCategory = "TARGET_PRC_0_1";
                } else if (1.0 <= rewardAmount && rewardAmount <= 9.99) {
                    displayCategory = "TARGET_PRC_1_10";
                } else if (10.0 <= rewardAmount && rewardAmount <= 99.99) {
                    displayCategory = "TARGET_PRC_10_100";
                } else if (100.0 <= rewardAmount && rewardAmount <= Double.MAX_VALUE) {
                    displayCategory = "TARGET_PRC_Above_100";
                } else {
                    displayCategory = "TARGET_PRC";
                }
            } else if (rewardType.equals("CPG")) {
                if (0.0 <= rewardAmount && rewardAmount <= 0.99) {
                    displayCategory = "CPG_0_1";
                } else if (1.0 <= rewardAmount && rewardAmount <= 9.99) {
                    displayCategory = "CPG_1_10";
                } else if (10.0 <= rewardAmount && rewardAmount <= 99.99) {
                    displayCategory = "CPG_10_100";
                } else if (100.0 <= rewardAmount && rewardAmount <= Double.MAX_VALUE) {
                    displayCategory = "CPG_Above_100";
                } else {
                    displayCategory = "CPG";
                }
            } else if (rewardType.equals("AMT_OFF")) {
                if (0.0 <= rewardAmount && rewardAmount <= 0.99) {
                    displayCategory = "AMT_OFF_0_1";
                } else if (1.0 <= rewardAmount && rewardAmount <= 9.99) {
                    displayCategory = "AMT_OFF_1_10";
                } else if (10.0 <= rewardAmount && rewardAmount <= 99.99) {
                    displayCategory = "AMT_OFF_10_100";
                } else if (100.0 <= rewardAmount && rewardAmount <= Double.MAX_VALUE) {
                    displayCategory = "AMT_OFF_Above_100";
                } else {
                    displayCategory = "AMT_OFF";
                }
            } else {
                // Other reward types, for example POINTS or a PERCNT_OFF split, use the reward
                // category as their display category.
                displayCategory = rewardCategory;
            }
            JsonData derivedData = offerData.getJson("derivedData");
            if (derivedData == null) {
                derivedData = new JsonData();
            }
            derivedData.putString("visitType", visitType);
            derivedData.putString("offerType", offerType);
            derivedData.putString("productGroupType", groupType);
            derivedData.putString("productRewardCategory", productRewardCategory);
            // The stored category values are uppercased, but the display key below uses
            // rewardCategory as given.
            derivedData.putString("offerRewardCategory", rewardCategory.toUpperCase());
            derivedData.putString("offerRewardDisplayCategory", displayCategory.toUpperCase());
            // Example: display category CPG_1_10 with unitType "unit" stores "CPG_1_10_UNIT".
            derivedData.putString("offerRewardDisplayUnitType", displayCategory.toUpperCase() + "_" + unitType.toUpperCase());
            // Example: AMT_OFF on one product with equal units gives
            // "AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", and a
            // basket offer gives "AMT_OFF__SINGLE_VISIT__BASKET_OFFER".
            String displayKey = Intrinsics.areEqual("BASKET_OFFER", offerType) ? rewardCategory + "__" + visitType + "__" + offerType : rewardCategory + "__" + visitType + "__" + offerType + "__" + groupType + "__" + productRewardCategory;
            String displayValue = (String) RewardDisplayTable.getDisplayValues().get(displayKey);
            if (displayValue == null || StringsKt.isBlank(displayValue)) {
                displayValue = (String) RewardDisplayTable.getDisplayValues().get("DEFAULT");
            }
            String parsed = DataTools.parseExpression(displayValue, offerData);
            Intrinsics.checkNotNullExpressionValue(parsed, "parseExpression(...)");
            // The key stored is the one looked up, even when the text came from DEFAULT.
            derivedData.putString("displayValueKey", displayKey);
            derivedData.putString("displayValue", parsed);
            offerData.putJson("derivedData", derivedData);
            return offerData;
        }

        /**
         * Groups CardRange entries by participant name into derivedData.paymentCardConfig, in
         * order of first appearance, each participant carrying all of its ranges. Any existing
         * derivedData on the input is replaced.
         */
        public final JsonData buildCardConfig(JsonData cardConfigData) {
            Intrinsics.checkNotNullParameter(cardConfigData, "cardConfigData");
            JsonData derived = new JsonData();
            // one participant entry per name, collecting all of its card ranges
            Map seen = new LinkedHashMap<String, JsonData>();
            for (Object rangeItem : cardConfigData.getDataList("CardRange")) {
                JsonData range = (JsonData) rangeItem;
                JsonData participant = range.getJson("participant");
                // A range without participant fails here; a null name fails at the checkNotNull
                // below, after its participant has already been built.
                String name = participant.getPathValue("name");
                JsonData r = range.getJson("range");
                JsonData card;
                if (seen.containsKey(name)) {
                    card = (JsonData) seen.get(name);
                } else {
                    Intrinsics.checkNotNull(r);
                    // Only the first range seen for a name is passed to buildParticipant, so that
                    // range supplies the participant's link flags and triggers its one terms
                    // request.
                    card = buildParticipant(participant, r);
                }
                JsonData paymentCard = card.getJson("participant");
                paymentCard.appendToArray("ranges", buildRange(r));
                Intrinsics.checkNotNull(name);
                seen.put(name, card);
            }
            for (Object item : seen.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                String participantName = (String) entry.getKey();
                JsonData paymentCard = (JsonData) entry.getValue();
                derived.appendToArray("paymentCardConfig", paymentCard);
            }
            cardConfigData.putJson("derivedData", derived);
            return cardConfigData;
        }

        /**
         * Encodes retailer payment cards when the card config is already stored; returns the data
         * unchanged when it has no cards.
         */
        public final JsonData loadRetailerCards(JsonData retailerCardsData) {
            Intrinsics.checkNotNullParameter(retailerCardsData, "retailerCardsData");
            List cards = retailerCardsData.getList("paymentCards");
            if (cards.isEmpty()) {
                return retailerCardsData;
            }
            // The card config is read from the app-wide data store under PaymentCardConfigData.
            JsonData config = AppDataStore.getInstance().getData("PaymentCardConfigData");
            if (config == null || config.isEmpty()) {
                // without a card config, sync it together with the retailer cards
                String json = "{\"preActions\":[{\"cmd\":\"sync\",\"syncActions\":[{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressError\":\"true\"},{\"cmd\":\"GETRETAILERCARDS\"}]}]}";
                JsonData sync = new JsonData(json);
                // Dispatches a sync of the card config, with its errors suppressed, and then of
                // the retailer cards; this call returns the data as received, with no encoded
                // cards or derivedData.paymentCards.
                ActionDispatcher.applyData(ActionDispatcher.wrapActions(null, sync.getDataList("preActions"), null, null), null);
            } else {
                return encodePaymentCards(retailerCardsData);
            }
            return retailerCardsData;
        }

        /**
         * Passes the rewards-in-progress payload to RewardsCategoryEnricher and returns its
         * result.
         */
        public final JsonData processRewardsInProgress(JsonData rewardsInProgressData) {
            Intrinsics.checkNotNullParameter(rewardsInProgressData, "rewardsInProgressData");
            return RewardsCategoryEnricher.Companion.enrichRewards(rewardsInProgressData);
        }
    }
}
