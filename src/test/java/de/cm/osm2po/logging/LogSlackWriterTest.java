/*
 * Checks that LogSlackWriter posts its collected entries as JSON over HTTPS. The test swaps the
 * default ProxySelector so every connection goes to a local server socket, and swaps the default
 * HttpsURLConnection socket factory for one built from the test keystore. receive() acts as the
 * proxy, accepts the CONNECT and then serves the tunnelled TLS request. Both defaults are global
 * and are put back in finally.
 */
package de.cm.osm2po.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class LogSlackWriterTest {

	/**
	 * Reads one byte at a time up to the blank line that ends an HTTP head, so none of the body is
	 * consumed. Bytes are cast to char, which fits ASCII headers.
	 */
	private static String head(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (sb.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			if (c < 0) throw new EOFException(sb.toString());
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Takes the writer's connection as its proxy (so hooks.slack.com is neither looked up nor reached),
	 * answers the tunnel itself as hooks.slack.com and returns {CONNECT request, POST head, body}.
	 */
	private static String[] receive(ServerSocket server, SSLContext tls) throws Exception {
		try (Socket s = server.accept()) {
			String connect = head(s.getInputStream());
			// After the 200 the client starts TLS on the same socket, so the reply must go out
			// before the SSL socket wraps it.
			s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			// autoClose is false, so closing the SSL layer leaves the closing of s to the outer
			// try.
			try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), false)) {
				ssl.setUseClientMode(false);
				String post = head(ssl.getInputStream());
				// Pulls Content-Length out of the head case-insensitively; the trailing \r\n
				// always exists because the head ends with a blank line.
				int len = Integer.parseInt(post.replaceAll("(?is).*\r\ncontent-length: *(\\d+)\r\n.*", "$1"));
				String body = new String(ssl.getInputStream().readNBytes(len), StandardCharsets.UTF_8);
				// A complete response with its length lets the writer's connection finish and
				// config.close return.
				ssl.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
				ssl.getOutputStream().flush();
				return new String[] {connect, post, body};
			}
		}
	}

	@Test
	public void postsTheEntriesAtOrAboveItsLevelAsJson() throws Exception {
		SSLContext tls = LogMailWriterTest.tls();
		ProxySelector proxySelector = ProxySelector.getDefault();
		SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// The HTTP proxy points at the test server, so the writer's request arrives there as a
			// CONNECT.
			final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress());
			ProxySelector.setDefault(new ProxySelector() {
				@Override public List<Proxy> select(URI uri) { return Collections.singletonList(proxy); }
				@Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
			});
			// Makes HttpsURLConnection trust the test certificate, which the server presents as
			// hooks.slack.com.
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
			final List<String[]> received = new ArrayList<String[]>();
			Thread receiver = new Thread(() -> {
				try { received.add(receive(server, tls)); } catch (Exception e) { e.printStackTrace(); }
			});
			receiver.start();

			// The channel becomes the path after /services/ in the POST.
			Config config = new Config("log.5.class=de.cm.osm2po.logging.LogSlackWriter", "log.5.level=error",
					"log.5.channel=T000/B000/XXXX");
			Log log = config.getLog().unlock();
			log.warn("below");
			log.error("above \"quoted\"");
			config.close(); // posts the collected entries

			receiver.join(10000);
			assertEquals(1, received.size());
			String[] got = received.get(0);
			assertTrue(got[0], got[0].startsWith("CONNECT hooks.slack.com:443 "));
			assertTrue(got[1], got[1].startsWith("POST /services/T000/B000/XXXX HTTP/1.1\r\n"));
			// The quotes in the entry are escaped in the JSON, and the entry ends with an escaped
			// newline.
			assertEquals("{\"text\":\"ERROR above \\\"quoted\\\"\\n\"}", got[2]);
		} finally {
			ProxySelector.setDefault(proxySelector);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
		}
	}

}
