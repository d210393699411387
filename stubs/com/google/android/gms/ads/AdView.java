// Stand-in for the ad service's banner view, which is not rebuilt here: an empty view of banner
// size that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Fills the banner space that its container is given, and shows nothing in it. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /** Loads nothing: the banner space stays empty. */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
