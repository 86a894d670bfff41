/*
 * Stand-in for the Google Mobile Ads SDK's banner view, which the registries here do not serve (ad
 * services are not rebuilt): it keeps the request it loads and shows a plain placeholder.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView whose loadAd only sets text, where the SDK's banner fetches and displays an ad.
 */
public final class AdView extends TextView {

    public AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        setText("Ad");
    }
}
