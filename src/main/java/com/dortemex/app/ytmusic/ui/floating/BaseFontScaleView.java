/*
 * Radio-button view for choosing the font scale. updateSelection shows the stored scale, and
 * onSizeClicked stores the tapped button's value and posts RestartEvent so the new scale can take
 * effect. Both methods need sizeGroup and preferences set first, because the constructor leaves
 * them null.
 */
package com.dortemex.app.ytmusic.ui.floating;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.event.RestartEvent;
import com.dortemex.app.ytmusic.service.ServicePrefs;

import org.greenrobot.eventbus.EventBus;

public class BaseFontScaleView extends RelativeLayout {
  RadioGroup sizeGroup;
  ServicePrefs preferences;

  public BaseFontScaleView(Context context) {
    super(context);
  }

  // Checks the radio button matching the stored font scale; unknown values fall back to large.
  void updateSelection() {
    // Exact float comparison works when the stored value was parsed from text such as "0.85",
    // which gives the same float as the literal 0.85f.
    float size = preferences.getFontScale().getOr(0.85f);

    sizeGroup.clearCheck();
    if (size == 0.7f) {
      sizeGroup.check(R.id.tiny);
    } else if (size == 0.85f) {
      sizeGroup.check(R.id.small);
    } else if (size == 1.0f) {
      sizeGroup.check(R.id.normal);
    } else {
      // Any other stored value, for example 1.3, also checks large.
      sizeGroup.check(R.id.large);
    }
  }

  // The clicked view's tag holds the scale value as text.
  void onSizeClicked(View target) {
    // The tag must be numeric text: a null tag throws NullPointerException, and other text throws
    // NumberFormatException.
    preferences.getFontScale().put(Float.valueOf((String) target.getTag()));
    EventBus.getDefault().post(new RestartEvent());
  }
}
