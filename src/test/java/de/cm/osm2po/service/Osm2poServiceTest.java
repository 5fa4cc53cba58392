package de.cm.osm2po.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.TestGraphs;
import de.cm.osm2po.annotations.HandlerMethod;
import de.cm.osm2po.service.filters.OncePerIpFilter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The service in-process on demo.osm (3x2 grid): vertices 1 (50,10), 4 (50.01,10), 6 (50.01,10.01). */
public class Osm2poServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Osm2poService service;
	private static String base;

	private static final CountDownLatch entered = new CountDownLatch(1);
	private static final CountDownLatch release = new CountDownLatch(1);

	/** Registered by service.handler.0.class; blocks until released. */
	public static class BlockHandler {
		@HandlerMethod(heavy = true)
		public ServiceResponse block(ServiceRequest sr) throws Exception {
			entered.countDown();
			release.await();
			return new ServiceResponse(200, ServiceHandler.MIME_TEXT, "done".getBytes());
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		File dir = tmp.getRoot();
		TestGraphs.build(dir, "demo.osm");
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		base = "http://localhost:" + port;
		service = new Osm2poService();
		service.startService(new Config("cmd=r", "prefix=test", "workDir=" + new File(dir, "test"),
				"service.port=" + port,
				"service.filter.0.class=" + OncePerIpFilter.class.getName(), "service.filter.0.endpoints=block",
				"service.handler.0.class=" + BlockHandler.class.getName()));
	}

	@AfterClass
	public static void stop() {
		if (service != null) {
			service.stopService();
		}
	}

	/** @return "httpCode body" */
	private static String call(String path, String contentType, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setReadTimeout(5000);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = con.getResponseCode();
		try (InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream()) {
			return code + " " + new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void routeFromQueryAndForm() throws Exception {
		assertEquals("200 50.0,10.0,50.01,10.0,50.01,10.0,50.01,10.01",
				call("/?cmd=fr", "application/x-www-form-urlencoded", "source=50.0%2C10.0&target=6"));
	}

	@Test
	public void errorAnswersWithServiceExceptionCode() throws Exception {
		assertEquals("400 100: Invalid parameter maxCost='abc'", call("/?cmd=fr&source=1&target=6&maxCost=abc", null, null));
		assertEquals("404 200: No data found: cmd=nix", call("/?cmd=nix", null, null));
		assertEquals("404 2: No tour found", call("/?cmd=ft&tsp=1,3,5&maxCost=0.0001", null, null));
	}

	/** A concurrent second request is refused; the refusal must not free the first request's slot. */
	@Test
	public void oncePerIpFilterRefusesConcurrentRequest() throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			Future<String> first = ex.submit(() -> call("/?cmd=block", null, null));
			entered.await();
			assertTrue(call("/?cmd=block", null, null).startsWith("509 401:"));
			assertTrue(call("/?cmd=block", null, null).startsWith("509 401:"));
			release.countDown();
			assertEquals("200 done", first.get());
			assertEquals("200 done", call("/?cmd=block", null, null));
		} finally {
			release.countDown();
			ex.shutdown();
		}
	}

	@Test
	public void soapFindRoute() throws Exception {
		String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ "<ns:findRoute xmlns:ns=\"soap.osm2po.de\"><source>1</source><target>6</target>"
				+ "<params>routerId=0</params></ns:findRoute></S:Body></S:Envelope>";
		String answer = call("/Osm2poSoapService", "text/xml; charset=utf-8", envelope);
		assertTrue(answer, answer.startsWith("200 ") && answer.contains("<errorLevel>0</errorLevel>"));
		assertTrue(answer, answer.contains("<sourceId>1</sourceId><targetId>4</targetId>")
				&& answer.contains("<sourceId>4</sourceId><targetId>6</targetId>"));
	}
}
