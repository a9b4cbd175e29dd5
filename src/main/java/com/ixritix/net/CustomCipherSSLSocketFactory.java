package com.ixritix.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSL socket factory that allows providing a prioritized list of protocols and cipher suites to the SSLEngine.
 */
public class CustomCipherSSLSocketFactory extends SSLSocketFactory {

	/**
	 * To allow logging
	 */
	private static final String TAG = "CustomCipherSSLSocketFactory";

	/**
	 * List of enabled cipher suites, in preferred order.
	 */
	private static String[] m_ciphers;

	/**
	 * Holds the list of supported SSL protocols.
	 */
	private static String[] m_protocols;

	/**
	 * Preferred protocols to use
	 */
	private static String[] mPreferredProtocols = { "TLSv1.3", "TLSv1.2" };
	/**
	 * Preferred or known ciphers: the AEAD suites of TLS 1.3 and those of TLS 1.2 with forward secrecy.
	 */
	private static String[] mPreferredCiphers = { "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384",
			"TLS_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
			"TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
			// Fallbacks
			"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384" };

	/**
	 * Actual socket factory.
	 */
	private SSLContext m_ctx;

	/**
	 * Creates a custom SSLSocketFactory, with cipher suite list in preferred order and assuring fallback protocols
	 * are added.
	 */
	public CustomCipherSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
		initSSLSocketFactoryEx(null, null, null);
	}

	/**
	 * Creates a custom SSLSocketFactory, with cipher suite list in preferred order and assuring fallback protocols
	 * are added. Allows to pass different key managers and trust managers to the factory.
	 */
	public CustomCipherSSLSocketFactory(KeyManager[] km, TrustManager[] tm, SecureRandom random)
			throws NoSuchAlgorithmException, KeyManagementException {
		initSSLSocketFactoryEx(km, tm, random);
	}

	/**
	 * Allows to pass a preconfigured {@link SSLContext} to the factory.
	 * 
	 * @param ctx
	 *            chosen {@link SSLContext}.
	 */
	public CustomCipherSSLSocketFactory(SSLContext ctx) throws NoSuchAlgorithmException, KeyManagementException {
		initSSLSocketFactoryEx(ctx);
	}

	/**
	 * Opens a {@link URLConnection} that uses a {@link CustomCipherSSLSocketFactory} with default parameters.
	 * 
	 * @param urlString URL to connect to
	 * @return <code>null</code> if an error ocurred
	 */
	public static URLConnection getConnection(String urlString){
		URLConnection urlCon = null;
		try {
			urlCon = new URL(urlString).openConnection();
			// Set whether HTTP redirects (requests with response code 3xx) 
			// should be automatically followed by this HttpURLConnection instance.
			if(urlCon instanceof HttpURLConnection){
				((HttpURLConnection)urlCon).setInstanceFollowRedirects(true);
			}
			CustomCipherSSLSocketFactory sslf = new CustomCipherSSLSocketFactory();
			urlCon.setConnectTimeout(10000);
			urlCon.setRequestProperty( "charset", "utf-8");
			if(urlCon instanceof HttpsURLConnection){
				((HttpsURLConnection)urlCon).setSSLSocketFactory(sslf);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(TAG, "Malformed URL "+urlString);
			urlCon = null;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "IOException for "+urlString);
			urlCon = null;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			Log.e(TAG, "KeyManagement for "+urlString);
			urlCon = null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e(TAG, "No suck algorithm for "+urlString);
			urlCon = null;
		}
		return urlCon;
	}

	/**
	 * Opens a connection as in {@link #getConnection(String)}, set for POST request
	 * and header arguments.
	 * 
	 * @param urlString URL to connect to
	 * @param headerArgs request headers to set, may be <code>null</code>
	 * @return <code>null</code> if an error ocurred
	 * @throws ProtocolException if the POST method can't be set
	 */
	public static URLConnection getPost(String urlString, HashMap<String, String> headerArgs)
			throws ProtocolException {
		HttpURLConnection urlCon = (HttpURLConnection) getConnection(urlString);
		if(urlCon==null){
			return urlCon;
		}
		urlCon.setRequestMethod("POST");
		urlCon.setDoInput(true);
		urlCon.setDoOutput(true);
		if(headerArgs!=null){
			Iterator<String> it = headerArgs.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				urlCon.setRequestProperty(key, headerArgs.get(key));
			}
		}
		return urlCon;
	}

	/**
	 * Reads data from {@link URLConnection}.
	 * 
	 * @param urlCon provided by either {@link #getConnection(String)} or {@link #getPost(String, HashMap)}.
	 * @return {@link String} result 
	 * @throws IOException if reading fails
	 */
	public static String readData(URLConnection urlCon)
			throws IOException {
		try (InputStream in = urlCon.getInputStream()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

		    int bufferSize=1024*16;
		    byte[] bytes = new byte[bufferSize];

		    int read = 0;
		    while ( (read = in.read(bytes, 0, bufferSize))!=-1){
		        baos.write(bytes, 0, read);
		    }
		    baos.flush();
			return baos.toString();
		} catch (IOException e) {
			e.printStackTrace();
			if(urlCon instanceof HttpURLConnection){
				int status = ((HttpURLConnection)urlCon).getResponseCode();
				Log.e(TAG, "Got status code "+status);
			}
			throw e;
		}
	}

	/**
	 * Gets URL for redirection (HTTP status code 301 (Moved Permanently) and 302 (Found)).
	 *
	 * @param urlCon connection to inspect
	 * @return  <code>null</code> if no redirection had occurred
	 * @throws IOException if the response code can't be read
	 */
	public static String getRedirectionUrl(URLConnection urlCon) throws IOException{
		if(urlCon instanceof HttpURLConnection){
			HttpURLConnection con = (HttpURLConnection) urlCon;
			int status = con.getResponseCode();
			if(status==HttpURLConnection.HTTP_MOVED_PERM || 
					status==HttpURLConnection.HTTP_MOVED_TEMP){
				return urlCon.getHeaderField("Location");
			}
		}
		return null;
	}


	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		SSLSocket ss = (SSLSocket) m_ctx.getSocketFactory().createSocket(s, host, port, autoClose);
		ss.setEnabledProtocols(m_protocols);
		ss.setEnabledCipherSuites(m_ciphers);

		return ss;
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
		throws IOException {
		SSLSocket ss = (SSLSocket) m_ctx.getSocketFactory().createSocket(address, port, localAddress, localPort);
		ss.setEnabledProtocols(m_protocols);
		ss.setEnabledCipherSuites(m_ciphers);

		return ss;
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		SSLSocket ss = (SSLSocket) m_ctx.getSocketFactory().createSocket(host, port, localHost, localPort);
		ss.setEnabledProtocols(m_protocols);
		ss.setEnabledCipherSuites(m_ciphers);

		return ss;
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		SSLSocket ss = (SSLSocket) m_ctx.getSocketFactory().createSocket(host, port);
		ss.setEnabledProtocols(m_protocols);
		ss.setEnabledCipherSuites(m_ciphers);

		return ss;
	}

	public Socket createSocket(String host, int port) throws IOException {
		SSLSocket ss = (SSLSocket) m_ctx.getSocketFactory().createSocket(host, port);
		ss.setEnabledProtocols(m_protocols);
		ss.setEnabledCipherSuites(m_ciphers);

		return ss;
	}

	private void initSSLSocketFactoryEx(KeyManager[] km, TrustManager[] tm, SecureRandom random)
			throws NoSuchAlgorithmException, KeyManagementException {
		m_ctx = SSLContext.getInstance("TLS");
		m_ctx.init(km, tm, random);

		// get supported protocol and cipher lists.
		synchronized (CustomCipherSSLSocketFactory.class) {
			if (m_protocols == null) {
				m_protocols = GetProtocolList();
				m_ciphers = GetCipherList();
			}
		}
	}

	private void initSSLSocketFactoryEx(SSLContext ctx) throws NoSuchAlgorithmException, KeyManagementException {
		m_ctx = ctx;

		// get supported protocol and cipher lists.
		synchronized (CustomCipherSSLSocketFactory.class) {
			if (m_protocols == null) {
				m_protocols = GetProtocolList();
				m_ciphers = GetCipherList();
			}
		}
	}

	public String[] getDefaultCipherSuites() {
		return m_ciphers;
	}

	public String[] getSupportedCipherSuites() {
		return m_ciphers;
	}

	protected String[] GetProtocolList() {
		String[] preferredProtocols = null;

		SSLSocket socket = null;

		try {
			socket = (SSLSocket) m_ctx.getSocketFactory().createSocket();

			String[] available = socket.getSupportedProtocols();
			Arrays.sort(available);

			// Build up a list of available and preferred protocols
			List<String> enabled = new ArrayList<String>();
			for (int i = 0; i < mPreferredProtocols.length; i++) {
				// Use binary search
				if (Arrays.binarySearch(available, mPreferredProtocols[i]) >= 0) {
					enabled.add(mPreferredProtocols[i]);
				}
			}

			preferredProtocols = enabled.toArray(new String[0]);
		} catch (Exception e) {
			// Just in case - fallback to something known
			preferredProtocols = new String[] { "TLSv1.2" };
		}

		finally {
			// Clean up
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Final result
		return preferredProtocols;
	}

	protected String[] GetCipherList() {
		// Build up a list of cipher suites in order to support
		String[] ciphers = null;

		try {

			String[] available = m_ctx.getSocketFactory().getSupportedCipherSuites();
			Arrays.sort(available);

			// Build up a list of available and prefered ciphers
			ArrayList<String> enabled = new ArrayList<String>();
			for (int i = 0; i < mPreferredCiphers.length; i++) {
				// Use binary search
				if (Arrays.binarySearch(available, mPreferredCiphers[i]) >= 0) {
					enabled.add(mPreferredCiphers[i]);
				}
			}

			ciphers = enabled.toArray(new String[0]);

		} catch (Exception e) {
			ciphers = new String[] { "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
					"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
					"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
					"TLS_EMPTY_RENEGOTIATION_INFO_SCSV" };
		}

		return ciphers;
	}
}
