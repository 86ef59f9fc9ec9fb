// Stand-in for the Salesforce Embedded Service Cases SDK (a support service that can't be had here).
package com.salesforce.android.cases.core;

import java.util.Map;

public interface CaseClientCallbacks {
    /** Values for the case form's hidden fields. */
    Map<String, ? extends CharSequence> hiddenFields();
}
