package com.ixritix.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper implements SharedPreferencesDataSource {
	
	public static String PRE_LOGIN_SHOWN = "pre_login_shown";
	
	private SharedPreferences sharedPreferences;
	private Context context;
		
	public SharedPreferencesHelper(Context context){
		super();
		this.context = context;
		this.sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Stores whether the prelogin has been shown
	 * @param key - A string to store the preference
	 * @param prelogin - A boolean representing whether the prelogin is shown or not
	 */
	public void savePreLoginShown(String key, boolean prelogin){
		SharedPreferences.Editor editor = this.sharedPreferences.edit();
		editor.putBoolean(key, prelogin);
		editor.commit();
	}
	
	/**
	 * Gets whether the prelogin has been shown
	 * @param key - The string to retrive the preference
	 * @return true if the prelogin has been shown and false otherwise
	 */
	public boolean isPreLoginShown(String key){
		return this.sharedPreferences.getBoolean(key, false);
	}

}
