/*
 * Enriches a balance payload in place: reward offers and participant rewards under rewardDetails
 * are summarised into a derivedData object that is attached back onto the same payload.
 * processBalanceData runs the participant pass first and the offer pass second, and each pass
 * reads derivedData from the payload, so the second pass adds to the object the first one stored.
 * Offers are matched against static-content attribute and priority tables, merged per
 * attributionUdk, and then reordered by priority. Participant rewards are sorted, given display
 * names, and given currency-conversion figures per reward type.
 */
package app.rewards

import app.action.UiUtils
import app.actiondata.AppDataStore
import app.actiondata.JsonData
import app.actiondata.DataList
import app.actiondata.LruDataCache
import app.crypto.Logger
import org.json.JSONObject

/**
 * Only the companion holds logic, so callers use processBalanceData without an instance; the other
 * helpers are private.
 */
abstract class RewardDataProcessor : ActionHandler() {

    companion object {

        /**
         * Enrich balance/detail data with reward-related information:
         * - Add attribution UDK names for offers
         * - Build participant rewards summaries
         * - Apply currency conversion per reward type
         * - Sort data by various criteria
         */
        fun processBalanceData(balanceData: JsonData): JsonData {
            // A payload without rewardDetails is returned untouched, so neither pass runs.
            if (!balanceData.has("rewardDetails")) return balanceData

            // Build participant rewards first
            buildParticipantRewards(balanceData)

            // Add attribution UDK names and enrichments
            enrichRewardOffers(balanceData)

            return balanceData
        }

        private fun enrichRewardOffers(balanceData: JsonData): JsonData {
            val rewardDetails = balanceData.getObject("rewardDetails")
            val rewardDetailsCopy = JsonData(rewardDetails.toString())

            if (!rewardDetailsCopy.has("rewardOffers")) return balanceData
            val offersSource = JsonData(rewardDetailsCopy.toString())
            val rewardOffers = DataList(offersSource.getList("rewardOffers"))
            // With no offers, derivedData gets no sortedRewardsByOffer entry at all.
            if (rewardOffers.isEmpty()) return balanceData

            val derivedData = balanceData.getObject("derivedData") ?: JsonData()

            // The first table maps offer UDKs to attribution UDKs; the second maps offer UDKs to
            // priority values used by sortRewardsByOffer.
            val offerAttributes = UiUtils.parsePageData("|~ StaticContent.AppOfferUdkAttributes.Container.AppOfferUdkAttributesContainer ~|")
            val offerPriorities = UiUtils.parsePageData("|~ StaticContent.AppOfferUdkAttributes.PriorityContainer.AppOfferUdkAttributesContainer ~|")

            // Fill in the attribution attributes of each offer
            for (obj in rewardOffers) {
                // Every offer leaves this call with attributionUdk and attribution present, either
                // matched from the table or set to the text "null".
                applyAttributionUdks(obj as JsonData, offerAttributes!!)
            }

            // Merge offers that share an attributionUdk
            val rewardsByOffer = DataList()
            val groups = rewardOffers.groupBy("attributionUdk")

            for ((key, group) in groups) {
                // Groups whose key is empty are left out of sortedRewardsByOffer entirely.
                if (key.isNotEmpty()) {
                    // The group's first offer is reused as the merged record and overwritten with
                    // the group totals.
                    val mergedOffer = group[0] as JsonData
                    val offerUdks = mutableListOf<String>()
                    var ur = 0.0
                    var tr = 0.0
                    var rr = 0.0

                    // Amounts are read as text and parsed, e.g. totalRewards "10" and "5.5" sum to
                    // 15.5. Text that isn't a number throws here, and nothing in this method
                    // catches it.
                    for (obj in group) {
                        val offer = obj as JsonData
                        tr += offer.getString("totalRewards").toDouble()
                        rr += offer.getString("redeemableRewards").toDouble()
                        ur += offer.getString("unRedeemableRewards").toDouble()
                        offerUdks.add(offer.getString("offerUdk"))
                    }

                    mergedOffer.putDouble("totalRewards", tr)
                    mergedOffer.putDouble("redeemableRewards", rr)
                    mergedOffer.putDouble("unRedeemableRewards", ur)

                    // A JSON null or empty value falls back to "Other Reward"; the text "null" set
                    // by applyAttributionUdks is kept as it is.
                    if (mergedOffer.has("attributionUdk")) {
                        if (!mergedOffer.isNull("attributionUdk")) {
                            if (mergedOffer.getString("attributionUdk").isEmpty()) {
                                mergedOffer.putString("attributionUdk", "Other Reward")
                            }
                        } else {
                            mergedOffer.putString("attributionUdk", "Other Reward")
                        }
                    }

                    if (mergedOffer.has("attribution")) {
                        if (!mergedOffer.isNull("attribution")) {
                            if (mergedOffer.getString("attribution").isEmpty()) {
                                mergedOffer.putString("attribution", "Other Reward")
                            }
                        } else {
                            mergedOffer.putString("attribution", "Other Reward")
                        }
                    }

                    // The single offerUdk is dropped because the merged record now stands for
                    // every UDK in the group.
                    mergedOffer.remove("offerUdk")
                    // a list, whose text form names each UDK in quotes for sortRewardsByOffer
                    mergedOffer.putList("offerUdks", offerUdks)
                    rewardsByOffer.add(mergedOffer)
                }
            }

            var sortedRewards = rewardsByOffer.sortedBy("totalRewards", false)

            // Move prioritized offers to the front
            sortedRewards = sortRewardsByOffer(sortedRewards, offerPriorities!!)
            derivedData.putList("sortedRewardsByOffer", sortedRewards.toList())
            balanceData.put("derivedData", derivedData)
            return balanceData
        }
        /**
         * Build participant-specific reward summaries.
         * Sorts participants by total rewards and groups by reward type.
         */
        private fun buildParticipantRewards(balanceData: JsonData): JsonData {
            if (!balanceData.has("rewardDetails")) return balanceData
            val rewardDetails = balanceData.getObject("rewardDetails")
            // The pass only continues if at least one of the two sections exists.
            if (!rewardDetails.has("rewardsByParticipant") && !rewardDetails.has("balanceByRewardType")) return balanceData

            val settingsObj = AppDataStore.getInstance().getData("SettingsData")
            var defaultRetailerUdk = settingsObj.getString("defaultRetailerUdk")
            if (defaultRetailerUdk.isEmpty()) {
                // If no default retailer is configured, the participant's own UDK is used as the
                // key for the defaultRetailer copy.
                defaultRetailerUdk = AppDataStore.getInstance().getData("SettingsData").getString("participantUdk")
            }

            var derivedData = balanceData.getObject("derivedData") ?: JsonData()

            // Process rewards by participant
            val rewardsByParticipant = DataList(rewardDetails.getList("rewardsByParticipant"))
            if (!rewardsByParticipant.isEmpty()) {
                val participants = JsonData()
                var pinnedParticipant = JsonData()
                val sortedParticipants = rewardsByParticipant.sortedBy("totalRewards", false)
                val displayNames = getParticipantDisplayNames()

                for (obj in sortedParticipants) {
                    val participant = obj as JsonData
                    val strParticipantUdk = participant.getString("participantUdk")

                    // The fallback is the OTHER display name; with neither entry present, no
                    // display name is added.
                    if (displayNames.has(strParticipantUdk)) {
                        participant.putString("participantUdkDisplayName", displayNames.getString(strParticipantUdk))
                    } else if (displayNames.has("OTHER")) {
                        participant.putString("participantUdkDisplayName", displayNames.getString("OTHER"))
                    }

                    // If several participants carry this UDK, the last one in sorted order is the
                    // one pinned.
                    if (strParticipantUdk == "49004") {
                        pinnedParticipant = participant
                    }

                    participants.put(strParticipantUdk, participant)
                }

                // Participant 49004 always comes first
                if (!pinnedParticipant.isEmpty()) {
                    // Removing before inserting keeps the pinned participant from appearing twice.
                    sortedParticipants.remove(pinnedParticipant)
                    sortedParticipants.insert(0, pinnedParticipant)
                }

                derivedData.put("participants", participants)
                derivedData.putList("sortedRewardsByParticipants", sortedParticipants.toList())
                balanceData.put("derivedData", derivedData)
            }

            // Process balance by reward type
            try {
                val balanceByRewardType = rewardDetails.getObject("balanceByRewardType")
                for (strBalanceByRewardType in balanceByRewardType.keys()) {
                    val rewardTypeBalance = balanceByRewardType.getObject(strBalanceByRewardType)
                    // Each reward type's object is stored in derivedData under its own key, beside
                    // participants and the sorted lists.
                    derivedData.put(strBalanceByRewardType, addParticipantBalances(rewardTypeBalance, defaultRetailerUdk))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.e("Balance", "Exception : " + e)
            }

            balanceData.put("derivedData", derivedData)

            return balanceData
        }

        /**
         * Add currency conversion calculations for participant rewards.
         */
        private fun addParticipantBalances(rewardTypeBalance: JsonData, RetailerUdk: String): JsonData {
            var rewardsByParticipant = rewardTypeBalance.getObject("rewardsByParticipant")
            for (strRetailerUdk in rewardsByParticipant.keys()) {
                // Each participant reward gets conversion figures before the default retailer is
                // chosen, so the copy below already carries them.
                var participantReward = rewardsByParticipant.getObject(strRetailerUdk)
                participantReward = applyCurrencyConversion(participantReward)
                rewardsByParticipant.put(strRetailerUdk, participantReward)
            }

            if (RetailerUdk.isNotEmpty() && rewardsByParticipant.getObject(RetailerUdk) != null) {
                // This adds a second key that refers to the same retailer's reward, and it is
                // added after the loop so it is not converted twice.
                rewardsByParticipant.put("defaultRetailer", rewardsByParticipant.getObject(RetailerUdk))
            }
            rewardTypeBalance.put("rewardsByParticipant", rewardsByParticipant)
            return rewardTypeBalance
        }

        /**
         * Apply currency conversion calculations to reward objects.
         */
        private fun applyCurrencyConversion(reward: JsonData): JsonData {
            try {
                // Missing redeemableRewards counts as 0. Example: 2350 redeemable,
                // sourceCurrencyValue 1000, sourceCurrencyLimit 2000 and destination value 5.0
                // give progress 350 and ratio min(2350, 2000) / 1000 = 2, so redeemableAmount is
                // 10.0.
                val nRedeemableRewards = reward.getInt("redeemableRewards", 0)
                val sourceCurrencyVal = reward.getPathValue("conversion.sourceCurrencyValue").toInt()
                val sourceCurrencyLimit = reward.getPathValue("conversion.sourceCurrencyLimit").toInt()
                // Without a destination value the reward is returned before any conversion field
                // is written.
                val destCurrencyValue = reward.getPathValue("conversion.destinationCurrencyValue") ?: return reward
                val baseValue = destCurrencyValue.toDouble()
                // A sourceCurrencyValue of 0 throws on this integer remainder; the catch below
                // leaves the reward without conversion fields.
                val nProgress = nRedeemableRewards % sourceCurrencyVal
                // whole conversion units only
                val ratio = Math.min(nRedeemableRewards, sourceCurrencyLimit) / sourceCurrencyVal

                reward.putInt("conversion.progress", nProgress)
                reward.putAmount("conversion.redeemableAmount", ratio * baseValue)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return reward
        }

        /**
         * Get participant UDK display names from static content (cached).
         */
        private fun getParticipantDisplayNames(): JsonData {
            val cached = LruDataCache.getInstance().get("session", "AppParticipantUDKDisplayName")
            // Results are cached per session under this key, so static content is parsed once per
            // session.
            if (cached is JsonData) {
                return cached
            }
            val result = UiUtils.parsePageData("|~ StaticContent.AppParticipantUDKDisplayName.Container.AppParticipantUDKDisplayNameContainer ~|") as JsonData
            // An empty result is not cached, so the next call parses the static content again.
            if (!result.isEmpty()) {
                LruDataCache.getInstance().put("session", "AppParticipantUDKDisplayName", result)
            }
            return result
        }

        /**
         * Apply attribution UDKs to a single reward item based on offer UDK matching.
         */
        private fun applyAttributionUdks(offer: JsonData, udkAttributes: JsonData): JsonData {
            // Setting default value for parameters attributionUdk and attribution
            // udkAttributes contains standard udk attribute mapping
            udkAttributes.putString("EBO443", "Goldinallitsforms")
            for (strKey in udkAttributes.keys()) {
                // Matching ignores case. An existing non-null attributionUdk is never overwritten,
                // so after the first match later matching keys change nothing.
                if (offer.has("offerUdk") && offer.getString("offerUdk").equals(strKey, ignoreCase = true)) {
                    if (!offer.has("attributionUdk")) {
                        offer.putString("attributionUdk", udkAttributes.getString(strKey))
                    }
                    if (offer.isNull("attributionUdk")) {
                        offer.putString("attributionUdk", udkAttributes.getString(strKey))
                    }
                }
            }

            // The value is read before any write. A missing value, a JSON null or the text "null"
            // all end as the text "null".
            val strAttributionUdk = offer.getString("attributionUdk")
            if (!offer.has("attributionUdk")) {
                offer.putString("attributionUdk", "null")
            }
            if (offer.has("attributionUdk") && strAttributionUdk == JSONObject.NULL) {
                offer.putString("attributionUdk", "null")
            }
            if (offer.has("attributionUdk") && strAttributionUdk == null) {
                offer.putString("attributionUdk", "null")
            } else if (offer.has("attributionUdk")) {
                if (strAttributionUdk!!.contentEquals("null")) {
                    offer.putString("attributionUdk", "null")
                }
            }
            // The attribution field goes through the same normalisation as attributionUdk above.
            val strAttribution = offer.getString("attribution")
            if (!offer.has("attribution")) {
                offer.putString("attribution", "null")
            }
            if (offer.has("attribution") && strAttribution == JSONObject.NULL) {
                offer.putString("attribution", "null")
            }
            if (offer.has("attribution") && strAttribution == null) {
                offer.putString("attribution", "null")
            } else if (offer.has("attribution")) {
                if (strAttribution!!.contentEquals("null")) {
                    offer.putString("attribution", "null")
                }
            }
            return offer
        }

        /**
         * Sort rewards by offer based on priority configuration.
         */
        private fun sortRewardsByOffer(rewards: DataList, priorities: JsonData): DataList {
            val sortedRewards = DataList()

            val map = hashMapOf<String, String>()
            // This entry has priority "0"; a priority table that lists the same UDK replaces that
            // value in the loop below.
            map.put("EBO443", "0")

            for (strKey in priorities.keys()) {
                val strValue = priorities.getString(strKey)
                map.put(strKey!!, strValue)
            }

            // order the offer UDKs by their priority value
            val sortedMap = map.toList().sortedWith(compareBy<Pair<String, String>>({ it.second.toDoubleOrNull() ?: Double.MAX_VALUE }, { it.second })).toMap()

            for ((key, _) in sortedMap) {
                // This matches a reward whose text contains the key in quotes, for example inside
                // its offerUdks list. At most one reward is taken per key, and it is removed from
                // the input so it is not added twice.
                val reward = rewards.findByText("\"$key\"")
                if (!reward.isEmpty()) {
                    sortedRewards.add(reward)
                    rewards.remove(reward)
                }
            }

            // Rewards with no priority match follow in the order they had on input.
            for (reward in rewards) {
                sortedRewards.add(reward)
            }
            return sortedRewards
        }

    }
}
