/*
 * Checks how getInitials handles two-word, one-word, empty and null names, and that the pre-login
 * flag is saved and read back through the application's shared preferences.
 */
package com.ixritix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void initialsOfFirstAndLastName() {
		// Lower-case input still gives upper-case initials.
		assertEquals("AL", Utils.getInitials("ada lovelace"));
	}

	@Test
	public void singleWordEmptyAndNullNames() {
		assertEquals("A", Utils.getInitials("ada"));
		// "-" stands in when there is no name.
		assertEquals("-", Utils.getInitials(""));
		assertEquals("-", Utils.getInitials(null));
	}

	@Test
	public void preLoginFlagIsSavedAndReadAgain() {
		SharedPreferencesDataSource prefs = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
		String key = SharedPreferencesHelper.PRE_LOGIN_SHOWN;
		// A key never saved reads as false.
		assertFalse(prefs.isPreLoginShown(key));
		prefs.savePreLoginShown(key, true);
		assertTrue(prefs.isPreLoginShown(key));
		// A second helper sees the saved value, so the flag lives in the application's preferences
		// rather than in the helper.
		assertTrue(new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).isPreLoginShown(key));
		prefs.savePreLoginShown(key, false);
		assertFalse(prefs.isPreLoginShown(key));
	}
}
