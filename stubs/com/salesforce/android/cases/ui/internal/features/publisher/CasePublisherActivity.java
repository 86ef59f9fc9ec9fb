// Stand-in for the Salesforce Embedded Service Cases SDK (a support service that can't be had here).
// The case form: lists the configured hidden fields.
package com.salesforce.android.cases.ui.internal.features.publisher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.salesforce.android.cases.ui.CaseUI;

public class CasePublisherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        if (CaseUI.getConfiguration() != null && CaseUI.getConfiguration().configuration.callbacks != null) {
            view.setText(String.valueOf(CaseUI.getConfiguration().configuration.callbacks.hiddenFields()));
        }
        setContentView(view);
    }
}
