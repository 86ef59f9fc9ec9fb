// Stand-in for the Salesforce Marketing Cloud SDK (a push and inbox service that can't be had here).
package com.salesforce.marketingcloud.sfmcsdk

import android.content.Context
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface

class InitializationStatus(val status: Int)

class SFMCSdkModuleConfig(val pushModuleConfig: MarketingCloudConfig?) {
    class Builder {
        private var push: MarketingCloudConfig? = null

        fun setPushModuleConfig(config: MarketingCloudConfig): Builder {
            push = config
            return this
        }

        fun build() = SFMCSdkModuleConfig(push)
    }
}

class SFMCSdk private constructor() {
    fun mp(block: (PushModuleInterface) -> Unit) {
        MarketingCloudSdk.requestSdk { block(it) }
    }

    companion object {
        private val sdk = SFMCSdk()

        /** Configured with a push module that names an application id: status 1, else -1. */
        fun configure(context: Context, config: SFMCSdkModuleConfig, listener: (InitializationStatus) -> Unit) {
            val ok = !config.pushModuleConfig?.applicationId.isNullOrEmpty()
            if (ok) MarketingCloudSdk.setReady(config.pushModuleConfig!!)
            listener(InitializationStatus(if (ok) 1 else -1))
        }

        fun requestSdk(block: (SFMCSdk) -> Unit) = block(sdk)
    }
}
