/*
 * Starts a two-step load of ZipLine stores and location records, then marks locations that have a
 * matching ZipLine store once location data is available. sync builds one SYNC action holding a
 * ZipLineGetStores sub-action and a GETLOCATIONS sub-action, dispatches it, and registers
 * ZipLineMergeTask on the "LocationsDataAvailable" event. The task reads both datasets from
 * AppDataStore, matches store StoreCode to location udk, and writes the enriched locations back
 * under the container named by the original result data. fetchStores runs the store load on its
 * own.
 */
package app.payment

import app.action.ActionDispatcher
import app.actiondata.ApiActionsLoader
import app.actiondata.AppDataStore
import app.actiondata.DataList
import app.actiondata.JsonData
import app.actiondata.VariableRegistry
import app.rewards.ActionHandler
import com.quaridor.ccmd.ui.CcmdActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import session.ui.ZipLineDataLoadHelper

/**
 * ZipLineSync action handler.
 * 
 * Synchronizes ZipLine stores and merges them into the locations data.
 */
class ZipLineSync : ActionHandler() {
    
    fun sync(action: CcmdActionHandler): JsonData {

        val apiActionsLoader = ApiActionsLoader.getInstance()
        apiActionsLoader.clearCacheOnLoad(action.getResultData())

        val containerName =
            ApiActionsLoader.getInstance().getDataContainerName(action.getResultData())
        ApiActionsLoader.getInstance().registerDataManagerActions(
            containerName,
            action.getResultData()
        )

        val jsonObject = JsonData()
        jsonObject.putString("cmd", "SYNC")

        val apiActionZipLineStoreData = JsonData()

        apiActionZipLineStoreData.putString("cmd", "ZipLineGetStores")
        // The same postParams object goes into both sub-actions, so both loads run with the
        // caller's parameters; when it is absent, the sub-action has no postParams key.
        if (action.getResultData().getObject("actionsData").getObject("postParams") != null) {
            apiActionZipLineStoreData.putObject(
                "postParams",
                action.getResultData().getObject("actionsData").getObject("postParams")
            )
        }
        // Only the store sub-action is given apiActionsFileName.
        apiActionZipLineStoreData.putString(
            "apiActionsFileName",
            action.getResultData().getString("apiActionsFileName")
        )

        val apiActionLocations = JsonData()

        apiActionLocations.putString("cmd", "GETLOCATIONS")
        if (action.getResultData().getObject("actionsData").getObject("postParams") != null) {
            apiActionLocations.putObject(
                "postParams",
                action.getResultData().getObject("actionsData").getObject("postParams")
            )
        }

        // Sub-actions are listed with the store load first and the locations load second.
        jsonObject.putList("syncActions", listOf(apiActionZipLineStoreData, apiActionLocations))

        ActionDispatcher.runActionData(action.getCurrentPage(), jsonObject, action.getActivity())

        // The task keeps the original result data so it can later find the container name, the
        // cache type and the actionsData whose status it reports.
        EventManager.addEventTask(
            "LocationsDataAvailable",
            ZipLineMergeTask(action.getResultData())
        )

        // Returns right after dispatch, so the merge has not happened yet when the caller gets
        // this data.
        return action.getResultData()
    }

    /**
     * Loads ZipLine stores.
     * 
     * Uses ZipLineDataLoadHelper for the "ZipLineGetStores" load.
     */
    fun fetchStores(action: CcmdActionHandler): JsonData {
        val activity = action.getActivity()

        runAction(
            activity,
            "ZipLineGetStores",
            action.getResultData(),
            ZipLineDataLoadHelper()
        )

        return action.getResultData()
    }


    /**
     * Runs when the "LocationsDataAvailable" event fires, and merges ZipLine store records into
     * the stored locations.
     */
    class ZipLineMergeTask(private val loadData: JsonData): EventTask {
        override fun onEvent() {
            val zipLineStoresData = AppDataStore.getInstance().getData("ZipLineStoresData")
            // If either dataset is missing or empty, the task returns without storing anything or
            // reporting a status.
            if (zipLineStoresData == null || zipLineStoresData.isEmpty()) return

            val locationsData = AppDataStore.getInstance().getData("LocationsData")
            if (locationsData == null || locationsData.isEmpty()) return

            // Merge zipLineStores data with locations.
            val zipLineStores = zipLineStoresData.getArray("Stores")

            // toMap keeps the last entry for a repeated key, so two stores with the same StoreCode
            // leave only the later one; locations keyed by udk behave the same way.
            val zipLineStoresMap =
                zipLineStores!!.map { Pair(it.getString("StoreCode"), it) }.toMap()

            val locations = locationsData.getArray("locations");

            val locationsStoresMap = locations!!.map { Pair(it.getString("udk"), it) }.toMap()

            val zipLineDataList = DataList();

            // With stores A and B and locations B and C, only location B is tagged, and the list
            // holds just B.
            for ((storeCode, zipLineData) in zipLineStoresMap) {
                if (locationsStoresMap.containsKey(storeCode)) {
                    val store = locationsStoresMap[storeCode]

                    store?.putString("zipLinePay", "true")

                    // An existing derivedData object is reused, so its other keys survive
                    // alongside the added zipLine entry.
                    var storeDerivedData = store?.getObject("derivedData");
                    if (storeDerivedData == null)
                        storeDerivedData = JsonData()
                    storeDerivedData.putObject("zipLine", zipLineData);

                    store?.putObject("derivedData", storeDerivedData);
                    if (store != null)
                        zipLineDataList.add(store)
                }
            }

            var derivedDataNode = locationsData.getObject("derivedData");
            // The zipLineStores list is replaced on every run rather than appended to.
            if (derivedDataNode == null || derivedDataNode.isEmpty())
                derivedDataNode = JsonData()
            derivedDataNode.putList("zipLineStores", zipLineDataList.toList())

            locationsData.putObject("derivedData", derivedDataNode)

            val locationsDataContainer = ApiActionsLoader.getInstance()
                .getDataContainerName(loadData);

            val cacheType = loadData.getString("cacheType")

            // The data is read from "LocationsData" but written to the container named by
            // loadData, with loadData's cacheType.
            AppDataStore.getInstance().putData(locationsDataContainer, locationsData, cacheType);

            VariableRegistry.getInstance().removeMatching(locationsDataContainer);

            //clear the zipline data
            val clearZipLineSession = ZipLinePayment()
            clearZipLineSession.clearSession()

            // Success is reported only on this path, after the merge and the session clear.
            ActionDispatcher.updateActionStatus(loadData.getObject("actionsData"), "success");
        }
    }

}
