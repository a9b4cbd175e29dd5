/*
 * Runs each library job in turn on a name and URL from system properties, printing each result, or
 * the exception a step raised, under its label. Both URL steps open connections through
 * CustomCipherSSLSocketFactory. The preferences step reads, sets and reads again the same key on a
 * helper bound to the Robolectric application.
 */
package com.ixritix;

import com.ixritix.net.CustomCipherSSLSocketFactory;
import com.ixritix.utils.SharedPreferencesHelper;
import com.ixritix.utils.Utils;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Shows each job of the library on a name and a URL of your own, with Robolectric as the Android host:
 * mvn -q test -Dtest=Example -Dname="Ada Lovelace" -Durl=https://localhost:8443/
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Example {

	@Test
	public void run() {
		// Both values are null when the matching -D option is missing, and getInitials(null) gives
		// "-".
		String name = System.getProperty("name");
		String url = System.getProperty("url");
		String key = SharedPreferencesHelper.PRE_LOGIN_SHOWN;
		SharedPreferencesHelper prefs = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
		show("initials", () -> Utils.getInitials(name));
		show("pre-login shown before / after saving it", () -> {
			boolean before = prefs.isPreLoginShown(key);
			prefs.savePreLoginShown(key, true);
			// On a fresh store this prints "false / true".
			return before + " / " + prefs.isPreLoginShown(key);
		});
		show("enabled protocols / cipher suites", () -> {
			URL target = new URL(url);
			int port = target.getPort() < 0 ? target.getDefaultPort() : target.getPort();
			try (SSLSocket socket = (SSLSocket) new CustomCipherSSLSocketFactory().createSocket(target.getHost(), port)) {
				return Arrays.toString(socket.getEnabledProtocols()) + " / "
						+ Arrays.toString(socket.getEnabledCipherSuites());
			}
		});
		show("GET body / redirect", () -> {
			URLConnection con = CustomCipherSSLSocketFactory.getConnection(url);
			return CustomCipherSSLSocketFactory.readData(con) + " / " + CustomCipherSSLSocketFactory.getRedirectionUrl(con);
		});
		show("POST reply", () -> {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "text/plain");
			URLConnection con = CustomCipherSSLSocketFactory.getPost(url, headers);
			// The body is written and the stream closed by the try block before readData asks for
			// the reply.
			try (OutputStream out = con.getOutputStream()) {
				out.write(("hello from " + name).getBytes());
			}
			return CustomCipherSSLSocketFactory.readData(con);
		});
	}

	/**
	 * Any Exception from a step, checked or not, is printed with its label, so a failing step does
	 * not stop the later ones.
	 */
	private static void show(String label, Callable<Object> step) {
		try {
			System.out.println(label + ": " + step.call());
		} catch (Exception e) {
			System.out.println(label + " failed: " + e);
		}
	}
}
