package com.dortemex.app.ytmusic.support;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.a.a.e_2;

public final class GlideHelper {

    public static e_2 getRequestManager(Context context) {
        return e_2.a(context);
    }

    /**
     * The result is cast to OptionsRequestManager. A ClassCastException follows if the returned
     * object is of another type.
     */
    public static OptionsRequestManager getRequestManager(Fragment fragment) {
        return (OptionsRequestManager) e_2.a(fragment);
    }

    /**
     * Same cast rule as the fragment overload.
     */
    public static OptionsRequestManager getRequestManager(View view) {
        return (OptionsRequestManager) e_2.a(view);
    }
}
