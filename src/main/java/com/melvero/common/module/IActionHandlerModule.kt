package com.melvero.common.module

import com.melvero.common.action.IActionHandler

interface IActionHandlerModule {
    fun getActionHandler(): IActionHandler
}
