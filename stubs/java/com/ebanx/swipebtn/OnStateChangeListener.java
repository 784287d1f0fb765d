// Stand-in for the swipe button widget (com.ebanx.swipebtn): told when the button's state changes.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
