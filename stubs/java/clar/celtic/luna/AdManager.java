// Stand-in for the ad service: it loads no ads. The real ad network's library is not part of
// this project; this class only keeps the screen's ad slot empty and out of sight.
package clar.celtic.luna;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** The ad service's stand-in (see the comment above): no banner is ever loaded. */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into container; here it hides the empty slot instead. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Would resume paused ads; there are none. */
    public static void resume() {
    }
}
