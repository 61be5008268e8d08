/*
 * Stand-in for the ad service's banner (Google Mobile Ads is not served here); it never fills.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
