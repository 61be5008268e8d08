/*
 * Stand-in for the ad service's native banner (Google Mobile Ads is not served here); it never
 * fills.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
