/*
 * Gives typed access to the app's private shared preferences file, one getter per stored key. Each
 * getter returns a field wrapper for a fixed key name and a default value, and callers read or
 * write through that wrapper.
 */
package com.dortemex.app.ytmusic.service;

import android.content.Context;

public final class ServicePrefs extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper
{
  public ServicePrefs(Context context)
  {
    // Every field below reads and writes the "PrefsService" file, so renaming a key leaves its
    // stored value behind.
    super(context.getSharedPreferences("PrefsService", Context.MODE_PRIVATE));
  }
  
  public org.androidannotations.api.sharedpreferences.LongPrefField getLaunchedTime()
  {
    // Returns 0 when the key was never written, which cannot be told apart from a stored 0.
    return longField("launchedTime", 0L);
  }
  
  public org.androidannotations.api.sharedpreferences.StringPrefField getCountryId()
  {
    // An empty string is returned when no country was stored.
    return stringField("countryId", "");
  }
  
  public org.androidannotations.api.sharedpreferences.FloatPrefField getFontScale()
  {
    // Falls back to 0.85 when unset, not to 1.0.
    return floatField("fontScale", 0.85F);
  }
  
  public org.androidannotations.api.sharedpreferences.IntPrefField getLockClockPosX()
  {
    // Both clock positions start at 0 until a value is saved.
    return intField("lockClockPosX", 0);
  }
  
  public org.androidannotations.api.sharedpreferences.IntPrefField getLockClockPosY()
  {
    return intField("lockClockPosY", 0);
  }
  
  public org.androidannotations.api.sharedpreferences.LongPrefField getLastUpdateCheckTime()
  {
    // Returns 0 when no check was stored.
    return longField("lastUpdateCheckTime", 0L);
  }
  
  public org.androidannotations.api.sharedpreferences.LongPrefField getLastPlaylistUid()
  {
    return longField("lastPlaylistUid", 0L);
  }
  
  public org.androidannotations.api.sharedpreferences.IntPrefField getEnabledPlayer()
  {
    // Stored as an int and 0 by default.
    return intField("enabledPlayer", 0);
  }
  
  public org.androidannotations.api.sharedpreferences.IntPrefField getNoticeCount()
  {
    return intField("noticeCount", 0);
  }
}
