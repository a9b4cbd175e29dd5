/*
 * Starts an HTTPS server on a free localhost port before each test and stops it after. The PKCS12
 * store serves as the server's key and as the JVM's trust store. The tests check three things
 * about CustomCipherSSLSocketFactory: sockets from each constructor enable only the preferred
 * protocols and suites the platform supports, and they complete a handshake; the GET and POST
 * helpers send through the factory; readData and getRedirectionUrl handle error and redirect
 * statuses. The server echoes the method, the X-Test header and the body, so replies show exactly
 * what was sent.
 */
package com.ixritix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the JVM's own TLS, which trusts the test key store, against an HTTPS server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CustomCipherSSLSocketFactoryTest {

	/**
	 * The path is relative to the working directory, and this one file holds both the server key
	 * and the trusted certificate.
	 */
	private static final String STORE = "src/test/resources/localhost.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();
	/**
	 * Order matters, because the expected lists keep this order and assertEquals compares lists in
	 * order.
	 */
	private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.3", "TLSv1.2");
	private static final List<String> CIPHERS = Arrays.asList("TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384",
			"TLS_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
			"TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");

	/**
	 * Each test gets a new server, and m_url has no trailing slash, so tests add the path.
	 */
	private HttpsServer m_server;
	private String m_url;

	/**
	 * Serves every path: "/missing" answers 404, "/moved" redirects to http, others echo the request.
	 */
	@Before
	public void startServer() throws Exception {
		// The JVM's default SSLContext reads these properties, so the no-argument constructor and
		// the URL helpers trust the server; they take effect only if set before that context is
		// first built.
		System.setProperty("javax.net.ssl.trustStore", STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// No trust managers are given, so the server only presents its key and asks for no client
		// certificate.
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
		m_server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		m_server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		m_server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int status = path.equals("/missing") ? 404 : path.equals("/moved") ? 302 : 200;
			// Location is sent on every reply, so a null redirect URL for "/" comes from the 200
			// status, not from a missing header.
			exchange.getResponseHeaders().set("Location", "http://localhost/new");
			// A missing header gives null, which concatenates as "null", so a GET with no X-Test
			// header and no body echoes "GET:null:".
			byte[] reply = (exchange.getRequestMethod() + ":" + exchange.getRequestHeaders().getFirst("X-Test") + ":"
					+ new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		m_server.start();
		m_url = "https://localhost:" + m_server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	/**
	 * The store is loaded from the file again on each call.
	 */
	private static KeyStore keyStore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(STORE)) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	/**
	 * Keeps the preferred entries the platform offers, in preferred order: [TLSv1.3, TLSv1.2]
	 * against [TLSv1.2, TLSv1.1] gives [TLSv1.2].
	 */
	private static List<String> supported(List<String> preferred, String[] available) {
		List<String> kept = new ArrayList<String>(preferred);
		kept.retainAll(Arrays.asList(available));
		return kept;
	}

	/**
	 * The expected lists come from a default TLS context's supported values, so the test holds on
	 * platforms lacking TLSv1.3 or some suites.
	 */
	private void assertPreferredSocketHandshakes(SSLSocketFactory factory) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, null, null);
		try (SSLSocket socket = (SSLSocket) factory.createSocket("localhost", m_server.getAddress().getPort())) {
			assertEquals(supported(PROTOCOLS, ctx.getSupportedSSLParameters().getProtocols()),
					Arrays.asList(socket.getEnabledProtocols()));
			assertEquals(supported(CIPHERS, ctx.getSocketFactory().getSupportedCipherSuites()),
					Arrays.asList(socket.getEnabledCipherSuites()));
			// The handshake fails if the certificate is not trusted or no suite is shared, and the
			// negotiated suite must be one of CIPHERS.
			socket.startHandshake();
			assertTrue(CIPHERS.contains(socket.getSession().getCipherSuite()));
		}
	}

	@Test
	public void socketsFromEachConstructorUsePreferredSuitesAndHandshake() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		// The no-argument constructor relies on the trust store set in startServer, while the
		// other two get trust managers built from the same store.
		assertPreferredSocketHandshakes(new CustomCipherSSLSocketFactory());
		assertPreferredSocketHandshakes(new CustomCipherSSLSocketFactory(null, tmf.getTrustManagers(), null));
		assertPreferredSocketHandshakes(new CustomCipherSSLSocketFactory(ctx));
	}

	@Test
	public void getReadsTheBodyThroughTheFactory() throws Exception {
		URLConnection con = CustomCipherSSLSocketFactory.getConnection(m_url + "/");
		assertTrue(((HttpsURLConnection) con).getSSLSocketFactory() instanceof CustomCipherSSLSocketFactory);
		assertEquals("GET:null:", CustomCipherSSLSocketFactory.readData(con));
		// An unparsable URL yields null instead of an exception.
		assertNull(CustomCipherSSLSocketFactory.getConnection("not a url"));
	}

	@Test
	public void postSendsMethodHeadersAndBody() throws Exception {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Test", "yes");
		URLConnection con = CustomCipherSSLSocketFactory.getPost(m_url + "/", headers);
		try (OutputStream out = con.getOutputStream()) {
			out.write("hello".getBytes());
		}
		assertEquals("POST:yes:hello", CustomCipherSSLSocketFactory.readData(con));
		// Null headers are accepted, and closing the stream without writing sends an empty body.
		con = CustomCipherSSLSocketFactory.getPost(m_url + "/", null);
		con.getOutputStream().close();
		assertEquals("POST:null:", CustomCipherSSLSocketFactory.readData(con));
	}

	@Test
	public void readDataLogsTheErrorStatusAndThrows() {
		try {
			CustomCipherSSLSocketFactory.readData(CustomCipherSSLSocketFactory.getConnection(m_url + "/missing"));
			fail("404 read as data");
		} catch (IOException expected) {
			// ShadowLog records android.util.Log calls, and the first entry under this tag must
			// carry the status.
			assertEquals("Got status code 404", ShadowLog.getLogsForTag("CustomCipherSSLSocketFactory").get(0).msg);
		}
	}

	@Test
	public void redirectionUrlOnlyForAnUnfollowedRedirect() throws Exception {
		// HttpURLConnection does not follow a redirect from https to http, so the 302 reply and
		// its Location header stay visible.
		assertEquals("http://localhost/new",
				CustomCipherSSLSocketFactory.getRedirectionUrl(CustomCipherSSLSocketFactory.getConnection(m_url + "/moved")));
		assertNull(CustomCipherSSLSocketFactory.getRedirectionUrl(CustomCipherSSLSocketFactory.getConnection(m_url + "/")));
	}
}
