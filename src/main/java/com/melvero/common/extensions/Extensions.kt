package com.melvero.common.extensions

import app.actiondata.JsonData
import app.modules.JsonMapper

fun Map<String, Any?>?.getMap(key: String): Map<String, Any?>? = MapExtension.getMap(this, key)

fun Map<String, Any?>?.getString(key: String, default: String? = null): String? = MapExtension.getString(this, key) ?: default

fun Map<String, Any?>?.getBoolean(key: String, default: Boolean = false): Boolean = MapExtension.getBoolean(this, key, default)

fun String.toMap(): Map<String, Any?>? = JsonMapper.toMap(JsonData(this))

fun Boolean.toStringConst(): String = if (this) "true" else "false"
