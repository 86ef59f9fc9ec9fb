// Stand-in for the Salesforce Marketing Cloud SDK (a push and inbox service that can't be had here).
package com.salesforce.marketingcloud.sfmcsdk.modules.push;

public interface PushModuleInterface {
}
