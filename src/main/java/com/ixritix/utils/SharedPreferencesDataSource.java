/*
 * Declares a keyed boolean store: savePreLoginShown writes a flag that isPreLoginShown reads back
 * by the same key.
 */
package com.ixritix.utils;

public interface SharedPreferencesDataSource {
	void savePreLoginShown(String key, boolean prelogin);
	/**
	 * SharedPreferencesHelper returns false for a key that was never saved.
	 */
	boolean isPreLoginShown(String key);
}
