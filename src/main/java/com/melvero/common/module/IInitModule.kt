package com.melvero.common.module

import android.content.Context

interface IInitModule {
    suspend fun init(context: Context)
}
