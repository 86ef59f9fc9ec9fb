package app.crypto

import java.util.Collections

/**
 * App-wide string values, such as the last status of each named action and GOTOINPROGRESS.
 */
class ConfigManager {
    private val values: MutableMap<String?, String?> = Collections.synchronizedMap(HashMap())

    fun getValue(key: String?): String? = values[key]

    fun setValue(key: String?, value: String?) {
        values[key] = value
    }

    fun put(key: String?, value: String?) = setValue(key, value)

    fun updateStatus(actionName: String?, status: String?) = setValue(actionName, status)

    class ConfigManagerHolder {
        val config = ConfigManager()
    }

    companion object {
        @JvmField
        val holder = ConfigManagerHolder()

        fun getInstance(): ConfigManager = holder.config
    }
}
