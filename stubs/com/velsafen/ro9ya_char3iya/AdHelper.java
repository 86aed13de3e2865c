// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
package com.velsafen.ro9ya_char3iya;

import android.content.Context;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Context context, LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }
}
