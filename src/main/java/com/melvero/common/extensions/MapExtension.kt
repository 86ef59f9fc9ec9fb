package com.melvero.common.extensions

/** Typed reads from the loose maps that modules exchange with the host. */
object MapExtension {
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, Any?>?, key: String): MutableMap<String, Any?>? = map?.get(key) as? MutableMap<String, Any?>

    fun getString(map: Map<String, Any?>?, key: String): String? = map?.get(key)?.toString()

    fun getBoolean(map: Map<String, Any?>?, key: String, default: Boolean = false): Boolean =
        map?.get(key)?.toString()?.toBooleanStrictOrNull() ?: default

    fun getInt(map: Map<String, Any?>?, key: String, default: Int = 0): Int {
        val value = map?.get(key)
        return if (value is Number) value.toInt() else value?.toString()?.toIntOrNull() ?: default
    }

    @JvmName("mapOf")
    fun Map<String, Any?>?.getMap(key: String): MutableMap<String, Any?>? = getMap(this, key)

    @JvmName("stringOf")
    fun Map<String, Any?>?.getString(key: String, default: String? = null): String? = getString(this, key) ?: default

    @JvmName("booleanOf")
    fun Map<String, Any?>?.getBoolean(key: String, default: Boolean = false): Boolean = getBoolean(this, key, default)

    @JvmName("intOf")
    fun Map<String, Any?>?.getInt(key: String, default: Int = 0): Int = getInt(this, key, default)
}
