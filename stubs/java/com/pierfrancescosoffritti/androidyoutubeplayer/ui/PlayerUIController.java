// Stand-in for the embedded video player library (android-youtube-player): the player's controls the app can set.
package com.pierfrancescosoffritti.androidyoutubeplayer.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Unlike the library's interface, declares only the custom-action setters and none of its show or
 * listener methods.
 */
public interface PlayerUIController {
    void setCustomAction1(Drawable icon, View.OnClickListener clickListener);

    void setCustomAction2(Drawable icon, View.OnClickListener clickListener);
}
