/*
 * Static shortcuts to Glide. get returns the Glide instance shared by the process. The two
 * getRequestManager overloads cast Glide.with's result for a fragment or a view to
 * OptionsRequestManager, which works only when Glide is set up to create that request manager
 * type.
 */
package com.dortemex.app.ytmusic.support;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bumptech.glide.Glide;

public final class GlideHelper {

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static OptionsRequestManager getRequestManager(Fragment fragment) {
        return (OptionsRequestManager) Glide.with(fragment);
    }

    public static OptionsRequestManager getRequestManager(View view) {
        return (OptionsRequestManager) Glide.with(view);
    }
}
