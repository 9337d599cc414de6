/*
 * Reads and writes the saved username, password, card id and session id in the app's default
 * shared preferences. Each write is committed synchronously before the method returns.
 */
package com.dorlevik.londonbus.oystercard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OysterPreference
{
	private final SharedPreferences mPreferences;
	private static final String USERNAME = "USERNAME";
	private static final String PASSWORD = "PASSWORD";
	private static final String CARDID = "CARDID";
	private static final String SESSION_ID = "SESSION_ID";
	
	public OysterPreference(Activity activity)
	{
		mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}
	
	public boolean hasCredentials()
	{
		// The card id is not checked, so a stored username and password are enough for this to
		// return true.
		return getUsername() != null && getPassword() != null;		
	}
	
	public String getUsername()
	{
		return mPreferences.getString(USERNAME, null);
	}
	
	public String getPassword()
	{
		return mPreferences.getString(PASSWORD, null);
	}
	
	public String getCardId()
	{
		return mPreferences.getString(CARDID, null);
	}	
	
	public String getSessionId()
	{
		return mPreferences.getString(SESSION_ID, null);
	}
	
	public void setSessionId(String session)
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(SESSION_ID, session);
		editor.commit();
	}
	
	public void clearSessionId()
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		// Putting null for a key removes it, so getSessionId returns null afterwards and
		// hasSessionId returns false.
		editor.putString(SESSION_ID, null);
		editor.commit();
	}
	
	public boolean hasSessionId()
	{
		return mPreferences.getString(SESSION_ID, null) != null;
	}

	public void clearCredentials()
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		// Each key is removed, so every getter returns null afterwards and hasCredentials becomes
		// false.
		editor.putString(USERNAME, null);
		editor.putString(PASSWORD, null);
		editor.putString(CARDID, null);
		editor.commit();
	}
	
	public void setCredentials(String username, String password, String cardId)
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		// All three values are written in one editor and committed together.
		editor.putString(USERNAME, username);
		editor.putString(PASSWORD, password);
		editor.putString(CARDID, cardId);
		editor.commit();
	}
}
