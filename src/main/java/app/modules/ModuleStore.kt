package app.modules

import app.actiondata.AppDataStore
import app.actiondata.JsonData

/** The modules' data manager: AppDataStore entries seen as maps. */
class ModuleStore {
    fun get(key: String): Map<String, Any?> = JsonMapper.toMap(AppDataStore.getInstance().getData(key)) ?: HashMap()

    @JvmOverloads
    fun put(key: String, value: Map<String, *>?, mode: String = "no") {
        AppDataStore.getInstance().putData(key, JsonMapper.toJsonData(value), mode)
    }

    fun remove(key: String) = AppDataStore.getInstance().remove(key)

    fun removePersistentData(key: String) = AppDataStore.getInstance().removeFromPreferences(key)

    fun getSystemData(): Map<String, Any?> = JsonMapper.toMap(AppDataStore.getInstance().getSystemData())

    /** Modules write SystemData from their init threads too: one writer at a time. */
    fun updateSystemData(key: String, value: Any?) = synchronized(systemDataLock) {
        val systemData = AppDataStore.getInstance().getData("SystemData") ?: JsonData()
        systemData.put(key, value)
        AppDataStore.getInstance().putData("SystemData", systemData, "persist")
    }

    private companion object {
        val systemDataLock = Any()
    }
}
