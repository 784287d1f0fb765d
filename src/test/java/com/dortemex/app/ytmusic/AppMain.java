/*
 * Starts the main activity under Robolectric and waits until its section container holds four
 * children and the sections' visible text passes 200 characters. It then prints the text of every
 * visible, non-empty TextView in the whole window, one per line, in depth-first view order.
 */
package com.dortemex.app.ytmusic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start here: runs MainApplication_ and MainActivity_ in Robolectric against the stand-in
 * servers and prints what the main screen shows. Run with `mvn -q test -Dtest=AppMain`.
 */
public class AppMain extends AppTestBase {

    @Test
    public void run() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        View sections = activity.findViewById(R.id.container);
        // Both parts must hold in the same pass after the looper has idled, and waitFor fails the
        // test if they are not met within 10 s.
        waitFor(() -> ((ViewGroup) sections).getChildCount() == 4 && print(sections, new StringBuilder()).length() > 200);
        System.out.println(print(activity.getWindow().getDecorView(), new StringBuilder()));
    }

    /**
     * A depth-first walk in which a view that is not VISIBLE returns at once, so none of its
     * children are visited, even ones that are themselves visible.
     */
    private static StringBuilder print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
