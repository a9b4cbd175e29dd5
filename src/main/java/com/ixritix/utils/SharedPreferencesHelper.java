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
	 * @param code - A string to store the preference
	 * @param prelogin - A boolean representing whether the prelogin is shown or not
	 */
	public void savePreLoginShown(String code, boolean prelogin){
		SharedPreferences.Editor editor = this.sharedPreferences.edit();
		editor.putBoolean(code, prelogin);
		editor.commit();
	}
	
	/**
	 * Gets whether the prelogin has been shown
	 * @param code - The string to retrive the preference
	 * @return true if the prelogin has been shown and false otherwise
	 */
	public boolean isPreLoginShown(String code){
		return this.sharedPreferences.getBoolean(code, false);
	}

}
