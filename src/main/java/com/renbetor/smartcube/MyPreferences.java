package com.renbetor.smartcube;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plug-in's switches, kept in the activity's SharedPreferences. A switch never set reads true.
 */
public class MyPreferences {
	private SharedPreferences mSharedPreferences;

	public MyPreferences(Activity pActivity) {
		mSharedPreferences = pActivity.getPreferences(Context.MODE_PRIVATE);
	}

	public boolean getBooleanPreference(String pKey) {
		return mSharedPreferences.getBoolean(pKey, true);
	}

	public void setPreference(String pKey, boolean pValue) {
		mSharedPreferences.edit().putBoolean(pKey, pValue).commit();
	}
}
