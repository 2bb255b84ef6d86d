package com.pelberix.soundeffects;

/**
 * Stand-in for the ad service that fills the screens' ad slot (R.id.contentAdLayout). The ad
 * service is not rebuilt here: its calls do nothing visible.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Loads ads into the current screen's ad slot. */
    public static void loadAds() {
    }

    /** Reloads ads when a screen comes back. */
    public static void resume() {
    }
}
