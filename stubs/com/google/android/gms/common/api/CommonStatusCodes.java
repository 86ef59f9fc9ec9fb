// Stand-in for Google Play services' status codes (com.google.android.gms:play-services-base), not served here.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
