/*
 * Starts an Osm2poService in-process on a free port, over a graph built from demo.osm with the Mlg
 * and Snd post-processors, and drives it over HTTP, checking each answer as "status body". The
 * helper call sends a GET, or a POST when a body is given, and returns the status and the body;
 * edges reduces GeoJSON answers to their source-target pairs. The latches entered and release
 * couple BlockHandler with the concurrency test, so one request is held inside the handler while
 * others arrive. All tests share one running service and its configured filters.
 */
package de.cm.osm2po.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.TestGraphs;
import de.cm.osm2po.annotations.HandlerMethod;
import de.cm.osm2po.postp.MlgExtensionBuilder;
import de.cm.osm2po.postp.SndExtensionBuilder;
import de.cm.osm2po.routing.OvlRouter;
import de.cm.osm2po.service.filters.CorsFilter;
import de.cm.osm2po.service.filters.OncePerIpFilter;
import de.cm.osm2po.service.filters.RateLimitFilter;
import de.cm.osm2po.service.security.SecurityHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service in-process on demo.osm (3x2 grid): vertices 1 (50,10), 2 (50,10.01), 3 (50,10.02), 4 (50.01,10),
 * 5 (50.01,10.02), 6 (50.01,10.01); oneway 2-6, no left turn 1-2-6.
 */
public class Osm2poServiceTest {

	/**
	 * As a class rule the folder exists before start() builds the graph into it, and it is deleted
	 * after stop().
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Osm2poService service;
	private static String base;

	/**
	 * Both latches count only once, so only one test can block and release the handler per run.
	 */
	private static final CountDownLatch entered = new CountDownLatch(1);
	private static final CountDownLatch release = new CountDownLatch(1);

	/** Registered by service.handler.0.class; blocks until released. */
	public static class BlockHandler {
		@HandlerMethod(heavy = true)
		public ServiceResponse block(ServiceRequest sr) throws Exception {
			// Tells the test that the request has reached the handler; its answer is sent only
			// after release is counted down.
			entered.countDown();
			release.await();
			return new ServiceResponse(200, ServiceHandler.MIME_TEXT, "done".getBytes());
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		File dir = tmp.getRoot();
		TestGraphs.build(dir, "demo.osm", "cmd=tjsgp", "postp.0.class=" + MlgExtensionBuilder.class.getName(),
				"postp.1.class=" + SndExtensionBuilder.class.getName());
		int port;
		// Binding port 0 lets the OS choose a free port; the socket is closed again so the service
		// can bind that port.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		base = "http://localhost:" + port;
		service = new Osm2poService();
		// Filter 0 guards only the block endpoint, filter 2 allows 1000 calls per 60 and click
		// only 2, and router 1 is the overlay router used by routerId=1.
		service.startService(new Config("cmd=r", "prefix=test", "workDir=" + new File(dir, "test"),
				"service.port=" + port, "service.maxHeavyRequests=1",
				"service.filter.0.class=" + OncePerIpFilter.class.getName(), "service.filter.0.endpoints=block",
				"service.handler.0.class=" + BlockHandler.class.getName(),
				"service.filter.1.class=" + CorsFilter.class.getName(),
				"service.filter.2.class=" + RateLimitFilter.class.getName(), "service.filter.2.limit=1000,60",
				"service.filter.2.limit.click=2,60", "router.1.class=" + OvlRouter.class.getName()));
	}

	@AfterClass
	public static void stop() {
		// Null when startService was never reached, so cleanup must not throw.
		if (service != null) {
			service.stopService();
		}
	}

	/** @return "httpCode body" */
	private static String call(String path, String contentType, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		// Bounds every read to 5 s, so a request left blocked fails the test instead of hanging
		// it.
		con.setReadTimeout(5000);
		if (body != null) {
			// Enabling output makes HttpURLConnection send a POST instead of a GET.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = con.getResponseCode();
		// Answers from 400 up carry their body in the error stream, where getInputStream would
		// throw, e.g. "404 200: No data found: cmd=nix".
		try (InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream()) {
			return code + " " + new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** @return "httpCode source-target ..." of the GeoJSON features answered to the query */
	private static String edges(String query) throws Exception {
		String answer = call("/?cmd=" + query, null, null);
		// The first three characters are the HTTP status code.
		StringBuilder sb = new StringBuilder(answer.substring(0, 3));
		// Each feature contributes its pair in answer order, e.g. route 1-4-6 gives "200 1-4 4-6".
		Matcher m = Pattern.compile("\"source\":(\\d+),\"target\":(\\d+)").matcher(answer);
		while (m.find()) {
			sb.append(' ').append(m.group(1)).append('-').append(m.group(2));
		}
		return sb.toString();
	}

	@Test
	public void routeFromQueryAndForm() throws Exception {
		// cmd comes from the query and the rest from the form body; source is given as "50.0,10.0"
		// (%2C is the comma) and target as vertex 6.
		assertEquals("200 50.0,10.0,50.01,10.0,50.01,10.0,50.01,10.01",
				call("/?cmd=fr", "application/x-www-form-urlencoded", "source=50.0%2C10.0&target=6"));
	}

	@Test
	public void errorAnswersWithServiceExceptionCode() throws Exception {
		// Each error body is "serviceCode: message" under the HTTP status the service chose for
		// it.
		assertEquals("400 100: Invalid parameter maxCost='abc'", call("/?cmd=fr&source=1&target=6&maxCost=abc", null, null));
		assertEquals("404 200: No data found: cmd=nix", call("/?cmd=nix", null, null));
		assertEquals("404 2: No tour found", call("/?cmd=ft&tsp=1,3,5&maxCost=0.0001", null, null));
	}

	/** A concurrent second request is refused; the refusal must not free the first request's slot. */
	@Test
	public void oncePerIpFilterRefusesConcurrentRequest() throws Exception {
		// The single worker sends the first request, so the test thread stays free to send the
		// competing ones.
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			Future<String> first = ex.submit(() -> call("/?cmd=block", null, null));
			// Waits until the first request is inside the handler, so the next ones are truly
			// concurrent.
			entered.await();
			assertTrue(call("/?cmd=block", null, null).startsWith("509 401:"));
			// A second refusal proves the first refusal did not free the slot still held by the
			// blocked request.
			assertTrue(call("/?cmd=block", null, null).startsWith("509 401:"));
			release.countDown();
			assertEquals("200 done", first.get());
			// the first request leaves its slot in postHandle, just after its answer was sent
			String again = call("/?cmd=block", null, null);
			// Retries up to 50 times, 20 ms apart, for about one second, since the slot is freed
			// only after the answer went out.
			for (int i = 0; i < 50 && again.startsWith("509"); i++) {
				Thread.sleep(20);
				again = call("/?cmd=block", null, null);
			}
			assertEquals("200 done", again);
		} finally {
			// Counting down again is harmless at zero and keeps the worker from blocking forever
			// when an assertion failed earlier.
			release.countDown();
			ex.shutdown();
		}
	}

	@Test
	public void soapFindRoute() throws Exception {
		// The SOAP body asks for a route from 1 to 6 on router 0.
		String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ "<ns:findRoute xmlns:ns=\"soap.osm2po.de\"><source>1</source><target>6</target>"
				+ "<params>routerId=0</params></ns:findRoute></S:Body></S:Envelope>";
		String answer = call("/Osm2poSoapService", "text/xml; charset=utf-8", envelope);
		assertTrue(answer, answer.startsWith("200 ") && answer.contains("<errorLevel>0</errorLevel>"));
		// The route runs over 1-4 and then 4-6, named North Street on its second edge.
		assertTrue(answer, answer.contains("<sourceId>1</sourceId><targetId>4</targetId>")
				&& answer.contains("<sourceId>4</sourceId><targetId>6</targetId>"));
		assertTrue(answer, answer.contains("<latLon><lat>50.01</lat><lon>10.0</lon></latLon>"
				+ "<latLon><lat>50.01</lat><lon>10.01</lon></latLon><name>North Street</name>"));
	}

	/** With service.maxHeavyRequests=1, a client's next request never finds its last slot still taken. */
	@Test
	public void sequentialHeavyRequestsPass() throws Exception {
		for (int i = 0; i < 300; i++) {
			HttpURLConnection con = (HttpURLConnection) new URL(base + "/?cmd=fr&source=1&target=6").openConnection();
			con.setRequestProperty("Connection", "close"); // a new connection, served by another thread
			assertEquals(200, con.getResponseCode());
			// Reads the whole body before the next request, so each request is complete before the
			// next one opens.
			con.getInputStream().readAllBytes();
		}
	}

	@Test
	public void plainCommands() throws Exception {
		// Each row holds the query after cmd= and the expected "status body".
		String[][] table = {
			{"fx&source=1&target=6", "200 50.0,10.0,50.0,10.01,50.0,10.02,50.01,10.0,50.01,10.01"}, // all but 5
			{"fh&source=1&target=6", "200 50.0,10.02,50.01,10.01,50.01,10.0,50.0,10.0"}, // 2 lies on the hull edge
			{"fv&lat=50.0099&lon=10.0101", "200 6,50.0099983,10.0100002"},
			{"ft&tsp=1,3,6,4", "200 50.0,10.0,50.0,10.01,50.0,10.01,50.0,10.02,50.0,10.02,50.0,10.01,50.0,10.01,"
					+ "50.01,10.01,50.01,10.01,50.01,10.0"}, // 1-2-3-2-6-4: first and last stay fixed
			{"ft&tsp=1,3,6,4&tsp.solver.class=nix", "200 50.0,10.0,50.0,10.01,50.0,10.01,50.0,10.02,50.0,10.02,50.0,10.01,"
					+ "50.0,10.01,50.01,10.01,50.01,10.01,50.01,10.0"}, // the solver is the server's, not the request's
			{"fg&geocode=~north,somewhere", "501 903: Unsupported operation: Graph does not contain BndExtension"},
			{"fr&source=1&target=1", "400 110: Source and target are equal"},
			{"fr&source=1&target=6&routerId=5", "400 10: Router 5 not found"},
			{"clickC&lat=50&lon=10&debugValue=1", "404 200: No data found: No street on level 1"}};
		for (String[] row : table) {
			// The query serves as the failure message, so a failing row names itself.
			assertEquals(row[0], row[1], call("/?cmd=" + row[0], null, null));
		}
		// gp is checked only at its end, where the six vertices' coordinates follow in id order.
		String gp = call("/?cmd=gp&clazz=0", null, null);
		assertTrue(gp, gp.startsWith("200 ") && gp.endsWith("50.0,10.0,50.0,10.01,50.0,10.02,50.01,10.0,50.01,10.02,50.01,10.01"));
	}

	@Test
	public void geoJsonCommands() throws Exception {
		assertEquals("200 1-4 4-6", edges("fr&source=1&target=6&format=geojson"));
		// Repeating 1 at the end closes the tour into a ring.
		assertEquals("200 1-2 2-3 3-2 2-6 6-4 4-1", edges("ft&tsp=1,3,6,4,1&format=geojson"));
		assertEquals("200 1-2 1-4", edges("clickCS&lat=50&lon=10")); // edges out of the closest vertex
		assertEquals("200 1-4 1-4", edges("clickAS&lat=50.005&lon=10.0001")); // 1-4 split at the snapped point
		assertEquals("200 1-2 1-4 2-3 2-6 3-5 4-6 6-5", edges("clickC&lat=50&lon=10&debugValue=0")); // Mlg: all level 0
	}

	/** fo snaps onto edge 1-4; with its code as source the overlay router (routerId=1) starts there. */
	@Test
	public void overlayNodeCodeAsRouteSource() throws Exception {
		String fo = call("/?cmd=fo&lat=50.005&lon=10.0001", null, null);
		// The answer is a quoted code beginning with A, followed by the snapped point 50.005,10.0.
		assertTrue(fo, fo.matches("200 \"A\\w+\",50\\.005,10\\.0"));
		assertEquals("200 50.0050011,10.0,50.01,10.0,50.01,10.0,50.01,10.01",
				call("/?cmd=fr&routerId=1&target=6&source=" + fo.split("\"")[1], null, null));
	}

	/** The state file lies beside the class dir or jar, so it outlives a run: the value is new each time. */
	@Test
	public void stateSavedAndRead() throws Exception {
		// nanoTime yields a value no earlier run can have saved.
		String val = String.valueOf(System.nanoTime());
		assertEquals("200 #'t' saved.", call("/?cmd=st&tspStateName=t&tspState=" + val, null, null));
		assertEquals("200 " + val, call("/?cmd=rt&tspStateName=t", null, null));
	}

	/** The JDK's HttpURLConnection drops Access-Control-Request-* headers, HttpClient sends them. */
	@Test
	public void corsFilterAnswersOptions() throws Exception {
		// A preflight OPTIONS request asking for POST with an x-api-key header; its body is
		// discarded.
		HttpResponse<Void> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/"))
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Access-Control-Request-Method", "POST")
				.header("Access-Control-Request-Headers", "x-api-key").build(), HttpResponse.BodyHandlers.discarding());
		HttpHeaders h = r.headers();
		assertEquals("200 * x-api-key POST", r.statusCode() + " " + h.firstValue("Access-Control-Allow-Origin").get() + " "
				+ h.firstValue("Access-Control-Allow-Headers").get() + " " + h.firstValue("Access-Control-Allow-Methods").get());
	}

	/** RSA and DESede give back the text they encrypted, and never encrypt it the same twice. */
	@Test
	public void securityHelpersEncryptAndDecrypt() throws Exception {
		// Umlauts and ß give multi-byte UTF-8, so bytes above 0x7f must pass through both ciphers
		// unchanged.
		byte[] text = "Übergabe am Straßenende".getBytes(StandardCharsets.UTF_8); // its first byte is above 0x7f
		KeyPair pair = SecurityHelpers.createKeyPairRSA();
		// The generated RSA key has a 2048-bit modulus.
		assertEquals(2048, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
		byte[] crypted = SecurityHelpers.cryptRSA(text, pair.getPublic());
		assertArrayEquals(text, SecurityHelpers.cryptRSA(crypted, pair.getPrivate()));
		assertFalse(Arrays.equals(crypted, SecurityHelpers.cryptRSA(text, pair.getPublic())));
		SecretKey key = SecurityHelpers.createSecretKeyDESede();
		crypted = SecurityHelpers.encryptDESede(key, text);
		assertArrayEquals(text, SecurityHelpers.decryptDESede(key, crypted));
		assertFalse(Arrays.equals(crypted, SecurityHelpers.encryptDESede(key, text)));
	}

	/** limit.click=2,60 counts click apart from the other cmds (limit=1000,60). */
	@Test
	public void rateLimitFilterRefusesThirdCall() throws Exception {
		// Allowed clicks answer 200 with an empty body.
		assertEquals("200 ", call("/?cmd=click", null, null));
		assertEquals("200 ", call("/?cmd=click", null, null));
		assertEquals("429 403: Rate limit exceeded", call("/?cmd=click", null, null));
	}

	/** 2 -> 1 visits only 1, 2 and 3, all on one line through the pivot 3: the hull is that line's two ends. */
	@Test
	public void hullOfVerticesOnOneLine() throws Exception {
		// Only the two end points 3 and 1 remain, in this order.
		assertEquals("200 50.0,10.02,50.0,10.0", call("/?cmd=fh&source=2&target=1", null, null));
	}
}
