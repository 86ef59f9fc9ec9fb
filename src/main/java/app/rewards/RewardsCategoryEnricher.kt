/*
 * Adds derived category data to a rewards-in-progress JSON object. Each offer detail is copied and
 * tagged with its first category, plus that category's image name and display name taken from two
 * static-content tables, with "OTHER" as the fallback. It is then passed through
 * RewardDisplayTable.transformer. Both tables are parsed from page data and kept in the session
 * cache only when non-empty, so an empty result is parsed again on the next call. The result goes
 * under "derivedData" in the same input object, which is also returned.
 */
package app.rewards

import app.action.UiUtils
import app.actiondata.JsonData
import app.actiondata.DataList
import app.actiondata.LruDataCache
import app.actiondata.RewardDisplayTable

abstract class RewardsCategoryEnricher : ActionHandler() {
    companion object {
        private fun loadDisplayNames(): JsonData {
            val cache = LruDataCache.getInstance()
            val cached = cache.get("session", "AppOfferCategoryDisplayName")
            // A table cached earlier in the session is reused without parsing it again.
            if (cached is JsonData) return cached
            val content = UiUtils.parsePageData("|~ StaticContent.AppOfferCategoryDisplayName.Container.AppOfferCategoryDisplayNameContainer ~|") as JsonData
            // Empty content is not cached, so a later call retries the parse.
            if (!content.isEmpty) cache.put("session", "AppOfferCategoryDisplayName", content)
            return content
        }

        private fun loadImageMap(): JsonData {
            val cache = LruDataCache.getInstance()
            val cached = cache.get("session", "AppOfferCategoryImageMap")
            if (cached is JsonData) return cached
            val content = UiUtils.parsePageData("|~ StaticContent.AppOfferCategoryImageMap.Container.AppOfferCategoryImageMapContainer ~|") as JsonData
            if (!content.isEmpty) cache.put("session", "AppOfferCategoryImageMap", content)
            return content
        }

        fun enrichRewards(rewardsInProgressData: JsonData): JsonData {
            val categories = JsonData()
            val derivedData = JsonData()
            val enrichedDetails = DataList()
            val details = DataList(rewardsInProgressData.getDataList("offerRewardDetails"))
            // With no details, the input is returned unchanged and gets no "derivedData" key.
            if (details.isEmpty()) return rewardsInProgressData

            val imageMap = loadImageMap()
            val displayNames = loadDisplayNames()
            // If either table is unavailable, no detail is enriched and the input comes back
            // unchanged.
            if (imageMap.isEmpty || displayNames.isEmpty) return rewardsInProgressData
            for (obj in details) {
                val detail = obj as JsonData
                // The detail is copied through its string form, so the entries stored in the
                // input's own list stay untouched.
                val transformedDetail = JsonData(detail.toString())
                val categoriesDataList = detail.getList("offerCategories")
                if (!categoriesDataList.isEmpty()) {
                    // Only the first category counts: for ["DINING","TRAVEL"] the primary category
                    // is DINING, and if the image map has no DINING but does have OTHER, the OTHER
                    // image is used.
                    val category = categoriesDataList[0] as String
                    transformedDetail.putString("primaryCategory", category)
                    if (imageMap.containsKey(category)) {
                        transformedDetail.putString("primaryCategoryImageName", imageMap.getString(category))
                    } else if (imageMap.containsKey("OTHER")) {
                        transformedDetail.putString("primaryCategoryImageName", imageMap.getString("OTHER"))
                    }

                    if (displayNames.containsKey(category)) {
                        transformedDetail.putString("primaryCategoryDisplayName", displayNames.getString(category))
                    } else if (displayNames.containsKey("OTHER")) {
                        transformedDetail.putString("primaryCategoryDisplayName", displayNames.getString("OTHER"))
                    }
                }

                val mappedTransformedDetail = RewardDisplayTable.transformer.deriveOfferData(transformedDetail)
                enrichedDetails.add(mappedTransformedDetail)
                // Details are keyed by primary category, so a later detail with the same category
                // replaces an earlier one and each key holds the last match.
                categories.putObject(mappedTransformedDetail.getString("primaryCategory"), mappedTransformedDetail)
            }
            derivedData.putObject("categories", categories)
            derivedData.putList("offerRewardDetails", enrichedDetails.toList())
            // The input object itself is modified in place, as well as being returned.
            rewardsInProgressData.putObject("derivedData", derivedData)

            return rewardsInProgressData
        }
    }
}
