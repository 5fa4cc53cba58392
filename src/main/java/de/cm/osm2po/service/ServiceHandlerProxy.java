/*
 * Registers handler objects by reflection and dispatches requests to their methods by command
 * name. registerHandlerClass creates one instance per class, using the public constructor with the
 * most parameters it can fill from config, graph, log and service. It then records each public
 * non-static declared method returning ServiceResponse under its name or its annotated command,
 * plus any annotated path mappings. invokeHandler looks up the request's command, runs the
 * resource check for heavy handlers, and calls the method either with the request itself or with
 * arguments matched by type. Both maps are plain HashMaps filled by registration, and shutDown
 * empties them.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.HttpExchange;

import de.cm.osm2po.Config;
import de.cm.osm2po.annotations.HandlerMethod;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

public class ServiceHandlerProxy {

	/**
	 * Binds a handler instance to one of its methods; heavy requests a resource check before each
	 * call, and perfectMatch marks a method taking exactly one ServiceRequest.
	 */
	private static class HandlerMethodProxy {

		private final Object instance;
		private final Method method;
		private final boolean heavy;
		private final boolean perfectMatch;

		private HandlerMethodProxy(Object instance, Method method, boolean heavy, boolean perfectMatch) {
			this.instance = instance;
			this.method = method;
			this.heavy = heavy;
			this.perfectMatch = perfectMatch;
		}
	}

	private final Osm2poService service;
	private final Config config;
	private final Graph graph;
	private final Log log;
	/**
	 * Command name to handler; registering the same command again replaces the earlier entry.
	 */
	private Map<String, HandlerMethodProxy> handlerMethodMap;
	/**
	 * Path, always with a leading "/", to command name, filled from annotation mappings.
	 */
	private Map<String, String> cmdMappingMap;

	public ServiceHandlerProxy(Osm2poService service, Config config, Graph graph) {
		this.service = service;
		this.config = config;
		this.graph = graph;
		log = config.getLog();
		handlerMethodMap = new HashMap<String, HandlerMethodProxy>();
		cmdMappingMap = new HashMap<String, String>();
	}

	public final void shutDown() {
		cmdMappingMap.clear();
		handlerMethodMap.clear();
	}

	/**
	 * Returns the live map rather than a copy, so callers see later registrations and shutDown.
	 */
	public final Map<String, String> getCmdMapping() {
		return cmdMappingMap;
	}

	public final boolean registerHandlerClass(Class<?> clazz) throws Exception {
		boolean registered = false;
		Constructor<?> constructor = null;
		Object[] constructorParams = null;
		// Starting at -1 lets even a constructor with no fillable parameters, such as a no-arg
		// one, beat the initial value.
		int nMaxAssignableParams = -1;
		for (Constructor<?> ctor : clazz.getConstructors()) {
			Class<?>[] clazzes = ctor.getParameterTypes();
			Object[] params = new Object[clazzes.length];
			int nAssignableParams = 0;
			for (int i = 0; i < clazzes.length; i++) {
				nAssignableParams++;
				if (Config.class.isAssignableFrom(clazzes[i])) {
					params[i] = config;
				} else if (Graph.class.isAssignableFrom(clazzes[i])) {
					params[i] = graph;
				} else if (Log.class.isAssignableFrom(clazzes[i])) {
					params[i] = log;
				} else if (Osm2poService.class.isAssignableFrom(clazzes[i])) {
					params[i] = service;
				} else {
					params[i] = null;
					nAssignableParams--;
				}
			}
			// Strict comparison keeps the earlier constructor on a tie, in getConstructors order;
			// e.g. (Config, String) scores 1 and loses to (Config, Graph) scoring 2.
			if (nAssignableParams > nMaxAssignableParams) {
				nMaxAssignableParams = nAssignableParams;
				constructor = ctor;
				constructorParams = params;
			}
		}
		// Only reached when the class has no public constructor at all.
		if (null == constructor) {
			log.error("No public constructor found in " + clazz.getName());
			return false;
		}
		Object instance = constructor.newInstance(constructorParams);
		// getDeclaredMethods skips inherited methods, so handler methods of superclasses are not
		// registered.
		for (Method method : clazz.getDeclaredMethods()) {
			if (ServiceResponse.class.isAssignableFrom(method.getReturnType())) {
				int modifiers = method.getModifiers();
				if (0 != (Modifier.STATIC & modifiers)) {
					continue;
				}
				if (0 == (Modifier.PUBLIC & modifiers)) {
					continue;
				}
				String cmd = method.getName();
				boolean heavy = false;

				boolean perfectMatch = false;
				Class<?>[] paramTypes = method.getParameterTypes();
				// Any other signature is filled by parameter type at call time in invokeHandler.
				if (paramTypes.length == 1) {
					if (ServiceRequest.class.isAssignableFrom(paramTypes[0])) {
						perfectMatch = true;
					}
				}

				HandlerMethod handlerMethod = method.getAnnotation(HandlerMethod.class);
				if (handlerMethod != null) {
					if (handlerMethod.ignore()) {
						continue;
					}
					// An empty cmd keeps the method name as the command.
					if (!"".equals(handlerMethod.cmd())) {
						cmd = handlerMethod.cmd();
					}
					heavy = handlerMethod.heavy();
					for (String mapping : handlerMethod.mapping()) {
						// E.g. mapping "route" is stored as "/route".
						if (!mapping.startsWith("/")) mapping = "/" + mapping;
						cmdMappingMap.put(mapping, cmd);
					}
				}
				// Only warns; the new proxy still replaces the old one below.
				if (handlerMethodMap.containsKey(cmd)) {
					log.warn("Overwriting Handler for '" + cmd + "' with "
							+ clazz.getSimpleName() + "." + method.getName() + "()");
				}
				HandlerMethodProxy proxy = new HandlerMethodProxy(instance, method, heavy, perfectMatch);
				handlerMethodMap.put(cmd, proxy);
				registered = true;
			}
		}
		return registered;
	}

	public final ServiceResponse invokeHandler(ServiceRequest serviceRequest) throws Exception {
		try {
			// A null result tells the caller that no handler is registered for this command.
			HandlerMethodProxy proxy = handlerMethodMap.get(serviceRequest.cmd);
			if (proxy == null) {
				return null;
			}

			if (proxy.heavy) {
				// If this throws, the handler is not called and the exception propagates.
				service.checkResources();
			}

			if (proxy.perfectMatch) {
				return (ServiceResponse) proxy.method.invoke(proxy.instance, serviceRequest);
			} else {
				Class<?>[] clazzes = proxy.method.getParameterTypes();
				Object[] params = new Object[clazzes.length];
				// String receives the command, Properties the request parameters, HttpExchange the
				// exchange; any other parameter type gets null.
				for (int i = 0; i < clazzes.length; i++) {
					if (String.class.isAssignableFrom(clazzes[i])) {
						params[i] = serviceRequest.cmd;
					} else if (Properties.class.isAssignableFrom(clazzes[i])) {
						params[i] = serviceRequest.params;
					} else if (HttpExchange.class.isAssignableFrom(clazzes[i])) {
						params[i] = serviceRequest.htx;
					} else {
						params[i] = null;
					}
				}
				return (ServiceResponse) proxy.method.invoke(proxy.instance, params);
			}
		} catch (InvocationTargetException itx) {
			if (itx.getCause() instanceof Exception) {
				throw (Exception) itx.getCause();
			} else {
				log.fatal(itx);
				throw itx;
			}
		}
	}

	@Override
	public String toString() {
		// Starts null so the first entry adds no leading newline; with no handlers and no mappings
		// the result stays null.
		String s = null;
		for (Entry<String, HandlerMethodProxy> entry : handlerMethodMap.entrySet()) {
			if (null == s) {
				s = "";
			} else {
				s += '\n';
			}
			String className = entry.getValue().instance.getClass().getName();
			String methodName = entry.getValue().method.getName();
			s += entry.getKey() + " : " + className + "." + methodName + "()";
		}

		if (!cmdMappingMap.isEmpty()) {
			s += "\nMappings:";
			for (Entry<String, String> entry : cmdMappingMap.entrySet()) {
				s += '\n' + entry.getKey() + " : " + entry.getValue();
			}
		}
		return s;
	}
}
