package com.quaridor.ccmd.core.tools.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Barcode capture. The camera is a device not present here: the value handed in by
 * handValue stands for what the camera read; with none, the capture is cancelled.
 */
public class BarcodeCaptureActivity extends Activity {
    private static String pendingValue;

    public static void handValue(String value) {
        pendingValue = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pendingValue != null) {
            setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", new Barcode(pendingValue)));
            pendingValue = null;
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
