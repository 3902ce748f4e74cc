package com.dalrinor.ringtonemotorola;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it loads no ad and leaves the ad layout empty,
 * so that the screens that call it run.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the layout; shows nothing. */
    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume ad loading when the screen comes back; does nothing. */
    public static void resume() {
    }
}
