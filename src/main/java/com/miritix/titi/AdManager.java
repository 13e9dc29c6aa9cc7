// Stand-in for the ad network, which has no ads to show here.
package com.miritix.titi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad network, which has no ads to show here: the content ad layout is left
 * empty and hidden, and refresh does nothing.
 */
public class AdManager {

    /** Leaves layout (may be null) empty and gone. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        // A null layout is ignored. Otherwise every child view is removed and the layout is set
        // GONE, so it takes no space in its parent and nothing is left drawn in it.
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** Would reload the ads; there are none. */
    public static void refresh() {
    }
}
