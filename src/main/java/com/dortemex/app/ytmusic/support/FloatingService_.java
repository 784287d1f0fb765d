/*
 * Fills FloatingService's system-service fields and listens for screen-off broadcasts while the
 * service exists. onCreate runs initServices before super.onCreate, because the parent's onCreate
 * uses wifiManager and powerManager at once. The screen-off receiver is registered after setup and
 * unregistered in onDestroy before the parent's teardown, so onScreenOff only runs while the
 * service is alive. newIntentBuilder builds the intent that starts this class.
 */
package com.dortemex.app.ytmusic.support;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class FloatingService_ extends FloatingService {

	private final IntentFilter actionFilter = new IntentFilter();
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onScreenOff(context, intent);
		}
	};

	private void initServices() {

		notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
		// WifiManager is taken from the application context, since getting it from another context
		// can keep that context alive on older Android versions.
		wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
		powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));

        // SCREEN_OFF is delivered only to receivers registered at runtime, not to ones declared in
        // the manifest, so it is registered here.
        actionFilter.addAction(Intent.ACTION_SCREEN_OFF);

		// Call-state listening starts only after telephonyManager has been assigned above.
		registerPhoneListener();
	}

	@Override
	public void onCreate() {
		this.initServices();
		super.onCreate();

		registerReceiver(this.screenReceiver, this.actionFilter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(this.screenReceiver);

		super.onDestroy();
	}

	public static FloatingService_.IntentBuilder newIntentBuilder(Context context) {
		return new FloatingService_.IntentBuilder(context);
	}

	public static class IntentBuilder extends ServiceIntentBuilder<FloatingService_.IntentBuilder> {

		public IntentBuilder(Context context) {
			super(context, FloatingService_.class);
		}

	}

}
