/*
 * Tests LogMailWriter and Smtp against a scripted SMTP server that a background thread runs on a
 * loopback port chosen by the system. receive() plays the server side of one session and records
 * the decoded AUTH string, the MAIL and RCPT lines, the message lines and an "early" marker for
 * any command sent before its reply. The TLS tests load the localhost keystore through tls() and
 * point the JVM trust store properties at it, putting the previous values back in finally.
 */
package de.cm.osm2po.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.service.Smtp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class LogMailWriterTest {

	/**
	 * Classpath resource next to this class and its password, used both as key store and as trust
	 * store.
	 */
	static final String KEYSTORE = "localhost.p12", PASS = "changeit";

	/** TLS of the test's receivers: the self-signed key of localhost and hooks.slack.com, also trusted. */
	static SSLContext tls() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = LogMailWriterTest.class.getResourceAsStream(KEYSTORE)) {
			ks.load(is, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initialising trust from the same keystore makes the self-signed certificate trusted by
		// the receiving side as well.
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	/**
	 * One SMTP session as a server takes it (RFC 5321: EHLO needs a domain, AUTH needs EHLO, no command before the
	 * last one's reply); answers the final dot with dotReply; returns what it got ("early" for a command sent too soon).
	 */
	private static List<String> receive(ServerSocket server, String dotReply) throws Exception {
		List<String> got = new ArrayList<String>();
		try (Socket s = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintStream out = new PrintStream(s.getOutputStream(), true, "UTF-8");
			out.print("220 test\r\n");
			// ehlo records a successful EHLO with a domain; data switches the loop into message
			// mode after a 354 reply.
			boolean ehlo = false, data = false;
			for (String line; (line = in.readLine()) != null; ) {
				if (data) {
					// Only a lone dot ends the data; it alone gets dotReply, and every message
					// line, the dot included, is recorded.
					data = !".".equals(line);
					out.print(data ? "" : dotReply + "\r\n");
					got.add(line);
					continue;
				}
				String cmd = line.toUpperCase();
				// Holding back the reply for 50 ms means in.ready() is true only if the client
				// already sent its next line without waiting.
				Thread.sleep(50); // takes its time to answer
				if (in.ready()) got.add("early");
				// A trimmed length over 5 means that text follows "EHLO ", that is, a domain was
				// given.
				if (cmd.startsWith("EHLO ") && line.trim().length() > 5) {
					ehlo = true;
					out.print("250-test\r\n250 AUTH PLAIN\r\n");
				} else if (cmd.startsWith("EHLO")) {
					out.print("501 Syntax: EHLO hostname\r\n");
				} else if (cmd.startsWith("AUTH PLAIN ") && ehlo) {
					// substring(11) strips "AUTH PLAIN " and the decoded string is recorded, e.g.
					// "\0user\0secret".
					got.add(new String(Base64.getDecoder().decode(line.substring(11)), StandardCharsets.UTF_8));
					out.print("235 ok\r\n");
				} else if (cmd.startsWith("MAIL") || cmd.startsWith("RCPT")) {
					got.add(line);
					out.print(ehlo ? "250 ok\r\n" : "503 EHLO first\r\n");
				} else if (cmd.equals("DATA")) {
					// DATA opens message mode only after EHLO; otherwise the client gets 503 and
					// stays in command mode.
					data = ehlo;
					out.print(ehlo ? "354 go\r\n" : "503 EHLO first\r\n");
				} else if (cmd.equals("QUIT")) {
					out.print("221 bye\r\n");
					break;
				} else {
					out.print("503 bad sequence\r\n");
				}
			}
		}
		return got;
	}

	@Test
	public void mailsTheEntriesAtOrAboveItsLevelOverSmtps() throws Exception {
		SSLContext tls = tls();
		// The previous trust store properties are saved so finally can put them back or clear
		// them.
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		String trustPass = System.getProperty("javax.net.ssl.trustStorePassword");
		// Smtp trusts the JVM's trust store
		System.setProperty("javax.net.ssl.trustStore", new File(LogMailWriterTest.class.getResource(KEYSTORE).toURI()).getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		// Port 0 picks a free port, backlog 5, bound to loopback only.
		try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			final List<List<String>> received = new ArrayList<List<String>>();
			Thread receiver = new Thread(() -> {
				try { received.add(receive(server, "250 queued")); } catch (Exception e) { e.printStackTrace(); }
			});
			receiver.start();

			// Level error drops the warn entry, so only "above" may appear in the mail.
			Config config = new Config("log.5.class=de.cm.osm2po.logging.LogMailWriter", "log.5.level=error",
					"log.5.host=localhost", "log.5.port=" + server.getLocalPort(), "log.5.from=<osm2po@localhost>",
					"log.5.to=<admin@localhost>", "log.5.user=user", "log.5.pass=secret", "log.5.prefix=TEST");
			Log log = config.getLog().unlock();
			log.warn("below");
			log.error("above");
			config.close(); // sends the collected entries

			// Waits at most 10 s; a receiver that hangs leaves the list empty and the size check
			// fails.
			receiver.join(10000);
			assertEquals(1, received.size());
			List<String> got = received.get(0);
			// The AUTH string is recorded before any MAIL or RCPT line, so it is the first entry.
			assertEquals("\0user\0secret", got.get(0));
			assertTrue(got.contains("MAIL From: <osm2po@localhost>"));
			assertTrue(got.contains("RCPT To: <admin@localhost>"));
			assertTrue(got.contains("Subject:TEST-LOG[1]-ERROR"));
			assertTrue(got.contains("ERROR above"));
			assertFalse(got.toString().contains("below"));
			// The mail must end with the terminating dot that the server answered with dotReply.
			assertEquals(".", got.get(got.size() - 1));
		} finally {
			restore("javax.net.ssl.trustStore", trustStore);
			restore("javax.net.ssl.trustStorePassword", trustPass);
		}
	}

	/** Each command and the data await their own reply (the data 354), so a rejected mail is not taken as sent. */
	@Test
	public void smtpAwaitsEachReply() throws Exception {
		// A plain socket with no TLS; Smtp gets false for its fifth argument here and true against
		// the TLS server below.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			final List<List<String>> received = new ArrayList<List<String>>();
			Thread receiver = new Thread(() -> {
				try { received.add(receive(server, "554 rejected")); } catch (Exception e) { e.printStackTrace(); }
			});
			receiver.start();
			Smtp smtp = new Smtp(null, "<osm2po@localhost>", "localhost", server.getLocalPort(), false, "user", "secret");
			// The server answers the final dot with 554, so send must report failure instead of
			// success.
			assertFalse(smtp.send("TEST", "text", "<admin@localhost>", null, null));
			receiver.join(10000);
			assertEquals(1, received.size());
			assertFalse(received.get(0).contains("early"));
		}
	}

	/** Smtp checks that the certificate names the host: one for localhost and 127.0.0.1 gets nothing at 127.0.0.2. */
	@Test
	public void smtpsRefusesACertificateOfAnotherHost() throws Exception {
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		String trustPass = System.getProperty("javax.net.ssl.trustStorePassword");
		System.setProperty("javax.net.ssl.trustStore", new File(LogMailWriterTest.class.getResource(KEYSTORE).toURI()).getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		try (ServerSocket server = tls().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.2"))) {
			final List<List<String>> received = new ArrayList<List<String>>();
			Thread receiver = new Thread(() -> {
				// The failed handshake throws inside receive, so nothing is added and the list
				// stays empty.
				try { received.add(receive(server, "250 queued")); } catch (Exception e) { /* the handshake fails */ }
			});
			receiver.start();
			Smtp smtp = new Smtp(null, "<osm2po@localhost>", "127.0.0.2", server.getLocalPort(), true, "user", "secret");
			assertFalse(smtp.send("TEST", "text", "<admin@localhost>", null, null));
			receiver.join(10000);
			assertTrue(received.isEmpty());
		} finally {
			restore("javax.net.ssl.trustStore", trustStore);
			restore("javax.net.ssl.trustStorePassword", trustPass);
		}
	}

	private static void restore(String key, String value) {
		// A property that had no value before is cleared, because setProperty cannot hold null.
		if (null == value) System.clearProperty(key);
		else System.setProperty(key, value);
	}

}
