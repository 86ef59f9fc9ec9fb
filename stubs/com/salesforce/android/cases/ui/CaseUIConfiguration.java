// Stand-in for the Salesforce Embedded Service Cases SDK (a support service that can't be had here).
package com.salesforce.android.cases.ui;

import com.salesforce.android.cases.core.CaseConfiguration;

public class CaseUIConfiguration {
    public final CaseConfiguration configuration;

    private CaseUIConfiguration(CaseConfiguration configuration) {
        this.configuration = configuration;
    }

    public static CaseUIConfiguration create(CaseConfiguration configuration) {
        return new CaseUIConfiguration(configuration);
    }
}
