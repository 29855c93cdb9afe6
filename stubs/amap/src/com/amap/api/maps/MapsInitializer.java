// Stand-in for the AMap SDK (com.amap.api.maps.MapsInitializer): records the privacy consent flags.
package com.amap.api.maps;

import android.content.Context;

/**
 * Keeps the privacy consent the app gives before it creates a MapView.
 */
public class MapsInitializer {

    private static boolean privacyContains;
    private static boolean privacyShow;
    private static boolean privacyAgree;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShow = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgree = isAgree;
    }

    public static boolean isPrivacyContains() {
        return privacyContains;
    }

    public static boolean isPrivacyShow() {
        return privacyShow;
    }

    public static boolean isPrivacyAgree() {
        return privacyAgree;
    }
}
