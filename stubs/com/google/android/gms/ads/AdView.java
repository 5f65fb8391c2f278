/*
 * Stand-in for the Play-services ad banner, which no registry serves: a plain empty view that
 * loads and shows no ad. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad ever loads, so the banner takes no room.
        setMeasuredDimension(0, 0);
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
