/*
 * Main screen: a navigation drawer with a toolbar, a country spinner in the options menu, a
 * font-size dialog and a progress overlay. The collaborator and view fields are filled in by a
 * subclass before `initialize` runs, and `initialize` needs the drawer, navigation view and
 * toolbar to be non-null. The options menu asks `adManager` for an update. On success the app
 * opens the store page and closes, and on failure it fills the country spinner. Choosing a country
 * saves it and posts `CountryChangedEvent`. A `RestartEvent` recreates the activity, and a
 * `ProgressEvent` shows or hides the overlay.
 */
package com.dortemex.app.ytmusic;

import io.fabric.sdk.android.Fabric;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dortemex.app.ytmusic.event.CountryChangedEvent;
import com.dortemex.app.ytmusic.event.RestartEvent;
import com.dortemex.app.ytmusic.event.ProgressEvent;
import com.dortemex.app.ytmusic.service.AdManager;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.service.MusicRepository;
import com.dortemex.app.ytmusic.support.EventBusObserver;
import com.dortemex.app.ytmusic.support.FontScaleObserver;
import com.dortemex.app.ytmusic.support.AlarmScheduler;
import com.dortemex.app.ytmusic.ui.floating.FontScaleView;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener
{

    /**
     * The view and service fields are package-visible and left unset here, because the
     * `MainActivity_` subclass assigns them.
     */
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;
    View progressLayer;
    ServicePrefs settings;
    MusicRepository musicRepository;
    AdManager adManager;
    AlarmScheduler alarmScheduler;
    private AlertDialog fontSizeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // These observers are tied to this activity's lifecycle, so they handle event-bus
        // registration at create and destroy and font scaling at create.
        getLifecycle().addObserver(new FontScaleObserver.AtCreate(this));
        getLifecycle().addObserver(new EventBusObserver.AtCreateDestroy(this));
        FirebaseAnalytics.getInstance(this);
        Fabric.with(this, new Crashlytics());
    }

    void initialize()
    {
        // Ads are initialized, the drawer is wired and the launch time and alarm are recorded each
        // time this runs, which is every time the content view changes.
        adManager.initializeAds();
        setUpDrawer();
        // Stores the current time as epoch milliseconds through the `ServicePrefs` launched-time
        // entry.
        settings.getLaunchedTime().put(new Date().getTime());
        alarmScheduler.scheduleAlarm();
    }

    private void setUpDrawer()
    {
        navigationView.setNavigationItemSelectedListener(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        // Both content-description arguments use `app_name`. `syncState` below aligns the toggle
        // icon with the drawer's current open or closed state.
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        // Items other than the font-size and playlist entries fall to `default` and do nothing.
        // All items, handled or not, close the drawer and return true.
        switch(menuItem.getItemId()) {
        default:
            break;

        case R.id.fontScale:
            showFontSizeDialog();
            break;

        case R.id.playlist:
            PlaylistActivity_.intentBuilder(this).start();
            break;
        }
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.options, menu);
        // `item` is captured here so the failure callback can reach the spinner in the action view
        // later, after the update check finishes.
        MenuItem item = menu.findItem(R.id.countrySpinner);
        adManager.checkForUpdate(new AsyncCallbacks<Void>()
            .setSuccessCallback(result -> onUpdateAvailable(result))
            .setFailureCallback(error -> onNoUpdate(item, error))
        );
        return super.onCreateOptionsMenu(menu);
    }

    private void onUpdateAvailable(Void result)
    {
        openStorePage();
    }

    private void onNoUpdate(MenuItem item, Throwable error)
    {
        // Because of this path, the spinner is filled only when the update check fails. When an
        // update is found, the store page opens and the activity finishes instead.
        setUpCountrySpinner((Spinner)item.getActionView());
    }

    void setUpCountrySpinner(Spinner spinner)
    {
        ArrayAdapter arrayAdapter;
        // The spinner rows are `musicRepository.getValues()`, so position `i` in the spinner
        // corresponds to `musicRepository.getKey(i)`.
        arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_country, musicRepository.getValues());
        arrayAdapter.setDropDownViewResource(R.layout.spinner_country_item);
        spinner.setAdapter(arrayAdapter);
        // Uses the saved country id if there is one, and otherwise the code from
        // `AppUtils.getCountryCode`. `indexOfKey` maps that key to the row to preselect.
        spinner.setSelection(musicRepository.indexOfKey(settings.getCountryId().getOr(AppUtils.getCountryCode())));
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the key for the chosen row and then notifies subscribers through
                // `CountryChangedEvent`.
                settings.getCountryId().put(musicRepository.getKey(position));
                EventBus.getDefault().post(new CountryChangedEvent());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Subscribe
    public void onEvent(RestartEvent event)
    {
        // The dialog is closed before `finish`, so no dialog window stays attached to the activity
        // being torn down.
        if(fontSizeDialog != null && fontSizeDialog.isShowing())
            fontSizeDialog.dismiss();
        // Reusing the current intent restarts this same screen with the same extras, so it
        // rebuilds with the current settings.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    void showFontSizeDialog()
    {
        fontSizeDialog = (new AlertDialog.Builder(this))
            .setTitle(R.string.label_font_size)
            .setView(FontScaleView.build(this))
            .create();
        // Showing a dialog on an activity that is finishing would attach a window to a dying
        // activity, so in that case the dialog is built but not shown.
        if(!isFinishing())
            fontSizeDialog.show();
    }

    @Subscribe
    public void onEvent(ProgressEvent event)
    {
        // `true` shows the overlay and `false` removes it from layout with `GONE`.
        progressLayer.setVisibility(event.getValue() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer, and only a back press with the drawer closed leaves
        // the screen.
        if(drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            super.onBackPressed();
    }

    void hideProgress()
    {
    }

    void openStorePage()
    {
        // Tries the store-app URL first. If starting that activity throws, it falls back to the
        // web store URL. Both URLs are formatted with the package name.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(getString(R.string.url_store_app), getPackageName()))));
        } catch(Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(getString(R.string.url_store_web), getPackageName()))));
        } finally {
            // The activity finishes whether the first or the fallback launch is used. It also
            // finishes if the fallback throws, and in that case the exception still propagates.
            finish();
        }
    }

}
