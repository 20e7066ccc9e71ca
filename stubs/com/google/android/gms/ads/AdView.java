// Stand-in for a Mobile Ads banner (see MobileAds): a plain grey box, the banner's size, marked "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends TextView {

    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new LinearLayout.LayoutParams((int) (size.width * density), (int) (size.height * density)));
    }

    /**
     * Only labels the box "Ad"; the public AdView fetches an ad for its unit id.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
