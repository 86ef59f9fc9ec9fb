package com.melvero.common.module

import com.melvero.common.CommonInit

/** Base of the modules ModuleLoader loads; each reports what it offers. */
open class Module {
    open fun writeModuleVersion() {}

    protected fun writeModuleVersion(name: String, version: String) {
        CommonInit.dataManager.updateSystemData(name + "Version", version)
    }

    open fun hasInit(): Boolean = false

    open fun hasActionHandler(): Boolean = false

    open fun isPermission(): Boolean = false

    open fun clearDataOnLogout() {}
}
