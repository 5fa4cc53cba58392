/*
 * Serves routing requests over the JDK HttpServer and a SOAP endpoint that share one loaded graph.
 * startService reads the config, loads the graph and registers configured filters and handler
 * classes in a proxy. It then sends every non-SOAP path to serve and adds a shutdown hook that
 * calls stopService. serve merges query and form parameters, picks the command, runs the filters
 * and then tries the proxy and the built-in handlers in turn, turning any failure into a text
 * answer. checkResources and resourcesReleased share a counter and a per-thread flag that cap how
 * many heavy requests run at once.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.LangEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.handlers.DebugHandler;
import de.cm.osm2po.service.handlers.GeoHandler;
import de.cm.osm2po.service.handlers.PositionHandler;
import de.cm.osm2po.service.handlers.RouteHandler;
import de.cm.osm2po.service.handlers.StateHandler;
import de.cm.osm2po.service.handlers.TspHandler;
import de.cm.osm2po.service.soap.Osm2poSoapService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.ws.Endpoint;

/**
 * HTTP and SOAP routing service on the JDK's HttpServer.
 * Keys: <code>service.port</code> (8888), <code>service.maxHeavyRequests</code>
 * (number of processors), <code>service.filter.&lt;i&gt;.class</code>,
 * <code>service.handler.&lt;i&gt;.class</code>.
 */
public class Osm2poService implements ServiceResourcesChecker {

	/**
	 * A longer prefix than "/", so HttpServer routes SOAP calls to the endpoint instead of serve.
	 */
	private static final String SOAP_PATH = "/Osm2poSoapService";

	private static final int GRAPH_SUPPORTS = Graph.SUPPORT_LATLON | Graph.SUPPORT_EDGEFLAGS
			| Graph.SUPPORT_INMEMORY | Graph.SUPPORT_REVERSE | Graph.SUPPORT_RASTER_EDGE
			| Graph.SUPPORT_RASTER_VERTEX | Graph.SUPPORT_EXTENSIONS;

	private Config config;
	private Log log;
	private Graph graph;
	private HttpServer server;
	private ExecutorService executor;
	private Endpoint soapEndpoint;
	private ServiceHandlerProxy proxy;
	private final List<ServiceFilter> filters = new ArrayList<ServiceFilter>();
	/**
	 * Tried in this array order only after the proxy returns null; the first non-null response
	 * wins.
	 */
	private final ServiceHandler[] handlers = {new RouteHandler(), new PositionHandler(),
			new GeoHandler(), new TspHandler(), new StateHandler(), new DebugHandler()};

	/**
	 * nHeavyRequests counts threads holding a slot; heavyRequest marks the current thread as a
	 * holder so release decrements once.
	 */
	private int maxHeavyRequests;
	private final AtomicInteger nHeavyRequests = new AtomicInteger();
	private final ThreadLocal<Boolean> heavyRequest = new ThreadLocal<Boolean>();

	/** Loads the graph, filters and handlers and starts serving; returns at once. */
	public void startService(Config config) throws Exception {
		this.config = config;
		log = config.getLog();
		// Defaults to the processor count, e.g. 8 cores allow 8 heavy requests at once; a
		// non-numeric value makes startService throw.
		maxHeavyRequests = Integer.parseInt(config.getProperty("service.maxHeavyRequests",
				String.valueOf(Runtime.getRuntime().availableProcessors())));
		int port = Integer.parseInt(config.getProperty("service.port", "8888"));

		File graphFile = config.findGraphFile();
		if (null == graphFile) {
			throw new IllegalStateException("No graph file to serve");
		}
		// Must be loaded before the proxy and the SOAP service, which both receive it.
		graph = new Graph(graphFile, log, GRAPH_SUPPORTS, false, config.getProps());

		proxy = new ServiceHandlerProxy(this, config, graph);
		// Scans indices -128 to 127, so filters are kept in ascending index order and run that
		// way; gaps are allowed.
		for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {
			String filterClass = config.getProperty("service.filter." + i + ".class");
			if (filterClass != null) {
				ServiceFilter filter = (ServiceFilter) Config.loadClass(filterClass.trim()).newInstance();
				filter.init(config, i);
				filters.add(filter);
			}
			String handlerClass = config.getProperty("service.handler." + i + ".class");
			// A class without handler methods only logs a warning, but a class that fails to load
			// aborts startService.
			if (handlerClass != null && !proxy.registerHandlerClass(Config.loadClass(handlerClass.trim()))) {
				log.warn("No handler method in " + handlerClass);
			}
		}
		String handlerTable = proxy.toString();
		if (handlerTable != null) {
			log.info("Handler methods:\n" + handlerTable);
		}

		// A backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		// Each exchange is wrapped so that filters get attributes private to this request.
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange htx) {
				serve(new RequestExchange(htx));
			}
		});
		soapEndpoint = Endpoint.create(new Osm2poSoapService(graph, config, this));
		soapEndpoint.publish(server.createContext(SOAP_PATH));
		server.start();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				stopService();
			}
		});
		// Reads the bound port back, which differs from the configured one when it was 0.
		port = server.getAddress().getPort();
		log.info(getClass().getSimpleName() + " listening on port " + port
				+ ", SOAP at http://localhost:" + port + SOAP_PATH + "?wsdl");
	}

	/** Stops the server and closes filters, handler proxy, graph and config. */
	public synchronized void stopService() {
		// A second call returns here, because server is cleared just below.
		if (null == server) {
			return;
		}
		log.info("Stopping " + getClass().getSimpleName());
		// Zero delay: open exchanges are not waited for.
		server.stop(0);
		server = null;
		soapEndpoint.stop();
		executor.shutdown();
		for (ServiceFilter filter : filters) {
			filter.shutDown();
		}
		proxy.shutDown();
		graph.close();
		config.close();
	}

	/** @return the first value of the header or null. */
	public static String getHeaderValue(Headers headers, String name) {
		return headers.getFirst(name);
	}

	/** Admits one heavy request per thread until {@link #resourcesReleased()}. */
	@Override
	public void checkResources() throws Exception {
		// Re-entrant per thread: a repeated check while holding a slot passes without counting
		// again or rechecking memory.
		if (heavyRequest.get() != null) {
			return;
		}
		if (Utils.getMemoryAvailable() < config.getReservedXmx()) {
			throw new ServiceException(ErrorEnum.ERR_OUT_OF_MEMORY, "reservedXmx");
		}
		// Increment first, then test: with max 2, three racing threads reach 1, 2 and 3; the third
		// decrements back to 2 and is refused, with no lock.
		if (nHeavyRequests.incrementAndGet() > maxHeavyRequests) {
			nHeavyRequests.decrementAndGet();
			throw new ServiceException(ErrorEnum.ERR_TOO_MANY_HEAVY_REQUESTS);
		}
		heavyRequest.set(Boolean.TRUE);
	}

	@Override
	public void resourcesReleased() {
		// Only a thread holding a slot decrements, so serve may call this unconditionally, even
		// for requests that never checked.
		if (heavyRequest.get() != null) {
			heavyRequest.remove();
			nHeavyRequests.decrementAndGet();
		}
	}

	private void serve(HttpExchange htx) {
		Properties params = new Properties();
		ServiceRequest sr = null;
		ServiceResponse resp = null;
		boolean sent = false;
		try {
			// The body is parsed after the query, so a POST value replaces a query value with the
			// same key.
			readForm(htx.getRequestURI().getRawQuery(), params);
			String method = htx.getRequestMethod();
			if ("POST".equals(method)) {
				readForm(new String(htx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			}
			String cmd = params.getProperty("cmd");
			if (null == cmd) {
				// Without a cmd parameter the path is looked up in the proxy's command table; cmd
				// may stay null.
				cmd = proxy.getCmdMapping().get(htx.getRequestURI().getPath());
			}
			sr = new ServiceRequest(cmd, params, htx);
			for (ServiceFilter filter : filters) {
				// A filter that answered sets sent, so finally sends nothing but still calls
				// postHandle with resp null.
				if (filter.preHandle(sr)) {
					sent = true;
					return;
				}
			}
			// Checked after the filters, so filters also see methods other than GET and POST.
			if (!"GET".equals(method) && !"POST".equals(method)) {
				throw new ServiceException(ErrorEnum.ERR_HTTP_METHOD_NOT_ALLLOWED);
			}
			resp = proxy.invokeHandler(sr);
			for (int i = 0; null == resp && i < handlers.length; i++) {
				resp = handlers[i].handle(cmd, config, graph, params, this);
			}
			if (null == resp) {
				throw new ServiceException(ErrorEnum.ERR_NO_DATA_FOUND, "cmd=" + cmd);
			}
		} catch (Throwable t) {
			// ServiceExceptions are expected errors and are not logged; other failures are logged
			// and then wrapped.
			if (!(t instanceof ServiceException)) {
				log.error(t);
			}
			ServiceException sx = new ServiceException(t);
			// The lang parameter picks the message language; the body reads "number: message".
			String msg = sx.getNumber() + ": " + sx.getLocalizedMessage(LangEnum.findByCode(params.getProperty("lang")));
			resp = new ServiceResponse(sx.getHttpCode(), ServiceHandler.MIME_TEXT, msg.getBytes(StandardCharsets.UTF_8));
		} finally {
			// Released before writing, so the slot is freed even when sending fails.
			resourcesReleased();
			try {
				if (!sent) {
					htx.getResponseHeaders().set("Content-Type", resp.mimeType);
					// For HttpExchange, -1 means no body, so an empty body must not pass 0 (which
					// would mean chunked).
					htx.sendResponseHeaders(resp.httpCode, resp.responseBody.length > 0 ? resp.responseBody.length : -1);
					OutputStream os = htx.getResponseBody();
					os.write(resp.responseBody);
					os.close();
					sent = true;
				}
			} catch (IOException e) {
				log.warn("Response not sent: " + e);
			}
			// sr is null when parsing failed before the request was built; filters are then
			// skipped.
			if (sr != null) {
				for (ServiceFilter filter : filters) {
					filter.postHandle(sr, resp, sent);
				}
			}
			htx.close();
		}
	}

	/**
	 * Pairs without '=' or with an empty key are dropped, e.g. "a=1&b&=2" yields only a; "c="
	 * stores an empty value, and a repeated key keeps its last value.
	 */
	private static void readForm(String form, Properties params) throws IOException {
		if (form != null) {
			for (String kv : form.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					params.setProperty(URLDecoder.decode(kv.substring(0, i), "UTF-8"),
							URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
	}

	/** Keeps attributes per request; the JDK shares them per context (filters store request state there). */
	private static class RequestExchange extends HttpExchange {

		private final HttpExchange htx;
		/**
		 * A private map per wrapped exchange; every other call is passed to htx.
		 */
		private final Map<String, Object> attributes = new HashMap<String, Object>();

		private RequestExchange(HttpExchange htx) {
			this.htx = htx;
		}

		@Override public Object getAttribute(String name) { return attributes.get(name); }
		@Override public void setAttribute(String name, Object value) { attributes.put(name, value); }
		@Override public Headers getRequestHeaders() { return htx.getRequestHeaders(); }
		@Override public Headers getResponseHeaders() { return htx.getResponseHeaders(); }
		@Override public URI getRequestURI() { return htx.getRequestURI(); }
		@Override public String getRequestMethod() { return htx.getRequestMethod(); }
		@Override public HttpContext getHttpContext() { return htx.getHttpContext(); }
		@Override public void close() { htx.close(); }
		@Override public InputStream getRequestBody() { return htx.getRequestBody(); }
		@Override public OutputStream getResponseBody() { return htx.getResponseBody(); }
		@Override public void sendResponseHeaders(int code, long len) throws IOException { htx.sendResponseHeaders(code, len); }
		@Override public InetSocketAddress getRemoteAddress() { return htx.getRemoteAddress(); }
		@Override public int getResponseCode() { return htx.getResponseCode(); }
		@Override public InetSocketAddress getLocalAddress() { return htx.getLocalAddress(); }
		@Override public String getProtocol() { return htx.getProtocol(); }
		@Override public void setStreams(InputStream in, OutputStream out) { htx.setStreams(in, out); }
		@Override public HttpPrincipal getPrincipal() { return htx.getPrincipal(); }
	}
}
