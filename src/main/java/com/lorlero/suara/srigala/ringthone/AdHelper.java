package com.lorlero.suara.srigala.ringthone;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the ad area stays empty.
 */
public class AdHelper {

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
    }

    static void onActivityRestart() {
    }
}
