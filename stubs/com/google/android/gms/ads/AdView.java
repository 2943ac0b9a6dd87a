// Stand-in for Google Mobile Ads' AdView (an ad service, not served here): a plain View that a
// layout can inflate and whose loadAd accepts a request and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
