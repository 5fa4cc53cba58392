/*
 * Builds one configuration object from several sources in a fixed order and exposes the result as
 * properties, resolved files and directories, and loaded classes. All class and resource loading
 * goes through one static class loader over jars found in a plugins directory. The constructor
 * merges self-registered properties, command-line arguments, a config file and an optional custom
 * configurer, reapplying the command-line values so they win. It then derives typed members, class
 * references, loggers and preloaded beans from the merged properties. Any failure during
 * construction is logged and ends the process.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.graph.DefaultGraphBuildInterceptor;
import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.converter.joiner.DefaultJoinFilter;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.converter.parser.QuickNet;
import de.cm.osm2po.converter.tiler.DefaultNodeTagResolver;
import de.cm.osm2po.converter.tiler.DefaultRelationTagResolver;
import de.cm.osm2po.converter.tiler.DefaultWayTagResolver;
import de.cm.osm2po.converter.tiler.NodeTagResolver;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.converter.tiler.WayTagResolver;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.extensions.DbExtension;
import de.cm.osm2po.extensions.MlgExtension;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.extensions.SndExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.logging.LogConsoleWriter;
import de.cm.osm2po.logging.LogFileWriter;
import de.cm.osm2po.logging.LogWriter;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.DefaultRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.SingleTargetRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Config implements Iterable<String> {

    /**
     * Created as a locked stderr logger at the start of the constructor; its writers are replaced
     * later in overrideLoggersFromProperties, but the instance stays the same.
     */
    private Log log;
    /**
     * Reassigned by expandKeys and copyCase during construction, so a Props reference obtained
     * before that step may not be the one used afterwards.
     */
    private Props props;

    private File workDir;
    private String prefix;
    private String command;
    private String remoteFile;
    /**
     * The default 0x2000000 equals 32 × 0x100000, the factor applied to a reservedXmx property
     * value.
     */
    private long reservedXmx;

    private Class<? extends WayTagResolver> wayTagResolverClass;
    private Class<? extends NodeTagResolver> nodeTagResolverClass;
    private Class<? extends RelationTagResolver> relationTagResolverClass;
    private Class<? extends GraphBuildInterceptor> graphBuildInterceptorClass;
    private Class<? extends JoinFilter> joinFilterClass;
    /**
     * Index 0 starts as DefaultRouter; router.<i>.class entries add or replace classes for any
     * index in the byte range.
     */
    private Map<Integer, Class<? extends SingleTargetRouter>> routerClassMap;
    /**
     * A TreeMap, so iteration runs in ascending index order, e.g. postp.2 before postp.10,
     * whatever order the properties were defined in.
     */
    private Map<Integer, Class<? extends PostProcessor>> postProcessorClassMap;

    private List<File> files;
    private List<File> dirs;
    /**
     * Maps a lowercased file-name suffix to its parser class; it starts with osm mapped to
     * OsmXmlParser.
     */
    private Map<String, Class<? extends OsmParser>> osmParserClassMap;

    private Map<String, VarBean> beanMap;

    /**
     * Shared by all instances; its parent is the loader of Config, so classes and resources
     * outside the plugin jars still resolve through the parent.
     */
    private static ClassLoader classLoader;

    /**
     * Static initialisers run in textual order, so this array is finished before the static block
     * below uses it; an exception from findPluginJars makes Config itself fail to initialise.
     */
    private static URL[] jarUrls = findPluginJars();

    /**
     * Guard so that registerTypes, called from the static block and also public, registers the
     * fixed codes only once.
     */
    private static boolean typesRegistered;

    static {
        classLoader = URLClassLoader.newInstance(jarUrls, Config.class.getClassLoader());
        // Runs as soon as the class is loaded, before any constructor, so the varType.* properties
        // handled later in registerVarTypes come after these registrations.
        registerTypes();
    };

    /**
     * Logs one line per URL, which includes jars extracted from inside plugin jars.
     */
    public static void logInfoJarUrls(Log log) {
        for (URL plugin : jarUrls) {
            log.info("Plugin " + plugin.getFile() + " loaded");
        }
    }

    /**
     * Initialises the class on load; every configurable class name goes through here so plugin
     * jars are searched as well as the application class path.
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className, true, classLoader);
    }

    public static InputStream getResourceAsStream(String resourcePath) {
        return classLoader.getResourceAsStream(resourcePath);
    }

    public static void registerTypes() {

        if (typesRegistered)
            return;

        // Codes are negative and run down to -34 here; registerVarTypes later accepts codes from
        // the whole byte range through varType.<n> properties.
        VarTypeDesk.registerType((byte) -11, LatLon.class);
        VarTypeDesk.registerType((byte) -12, OsmNode.class);
        VarTypeDesk.registerType((byte) -13, OsmWay.class);
        VarTypeDesk.registerType((byte) -14, OsmRelation.class);
        VarTypeDesk.registerType((byte) -15, Node.class);
        VarTypeDesk.registerType((byte) -16, Way.class);
        VarTypeDesk.registerType((byte) -17, Vertex.class);
        VarTypeDesk.registerType((byte) -18, SegmentedWay.class);
        VarTypeDesk.registerType((byte) -19, LatLons.class);
        VarTypeDesk.registerType((byte) -20, Edge.class);
        VarTypeDesk.registerType((byte) -21, RoutingResultSegment.class);
        VarTypeDesk.registerType((byte) -22, Tile.class);
        VarTypeDesk.registerType((byte) -23, TileManager.class);
        VarTypeDesk.registerType((byte) -24, OverlayNode.class);
        VarTypeDesk.registerType((byte) -25, OverlayEdge.class);
        VarTypeDesk.registerType((byte) -26, Membership.class);
        VarTypeDesk.registerType((byte) -27, OsmPolygon.class);
        VarTypeDesk.registerType((byte) -28, Restriction.class);

        VarTypeDesk.registerType((byte) -29, MlgExtension.class);
        VarTypeDesk.registerType((byte) -30, SndExtension.class);
        VarTypeDesk.registerType((byte) -31, BndExtension.class);
        VarTypeDesk.registerType((byte) -32, PoiExtension.class);
        VarTypeDesk.registerType((byte) -33, DbExtension.class);

        VarTypeDesk.registerType((byte) -34, QuickNet.class);

        typesRegistered = true;
    }

    @Override
    public final Iterator<String> iterator() {
        // Iteration yields property keys, which the loops in checkDeprecatedProps, loadBeans and
        // openDbConnection rely on.
        return props.iterator();
    }

    /**
     * Builds the post-processor key prefix, e.g. POSTP(3) gives postp.3, to which .class is
     * appended in overrideClassesFromProperties.
     */
    public static final String POSTP(int num) {
        return "postp" + "." + num;
    }

    public Config(String... params) {

        try {

            // 1. Fill Config with plain logger
            this.log = Log.stderr(6).lock();
            this.props = new Props();
            this.files = new ArrayList<File>();
            this.dirs = new ArrayList<File>();
            this.osmParserClassMap = new HashMap<String, Class<? extends OsmParser>>();
            this.routerClassMap = new HashMap<Integer, Class<? extends SingleTargetRouter>>();
            this.postProcessorClassMap = new TreeMap<Integer, Class<? extends PostProcessor>>();
            // Defaults are set before any property is read, so each override step below only
            // replaces what a property names.
            initMemberDefaults();
            // 2. self registred components
            readSelfRegistriesIntoProperties();
            // 3. main args
            Properties cliProps = mainArgsToProps(params);
            // Command-line values are merged before the config file is looked up, so config,
            // config.<case> and case given on the command line decide which file is read.
            props.putAll(cliProps);
            // 4. config file
            readConfigFileIntoProperties();
            // Applied again so that command-line values beat the same keys from the config file.
            props.putAll(cliProps);
            // 5. case definition
            props.setProperty("case", getProperty("case", "default"));
            // A case such as car-fast splits into car and fast, each trimmed, and copyCase
            // receives them in that order.
            String[] cases = getProperty("case").split("-");
            for (int i = 0; i < cases.length; i++) {
                cases[i] = cases[i].trim();
            }
            props = props.expandKeys();
            props = props.copyCase(cases);
            // 6. custom configurer
            callCustomConfigurer();
            // 7. main args (again)
            props.putAll(cliProps);
            // The removal runs after the merge, so a jobs value given on the command line itself
            // is removed as well.
            if (cliProps.containsKey("case"))
                props.remove("jobs");
            // core props
            addCoreProps();
            // Logger setup comes last among these steps, so until then messages still go to the
            // initial stderr logger.
            overrideFilesAndDirsFromProperties();
            overrideSimpleMembersFromProperties();
            overrideClassesFromProperties();
            overrideLoggersFromProperties();

            // Runs after the final merge, so deprecated names from every source are reported.
            checkDeprecatedProps();
            registerVarTypes();

            // setup / load beans
            this.beanMap = new HashMap<String, VarBean>();
            // Beans are loaded after registerVarTypes, so typed loadbean entries can use codes
            // registered from varType properties.
            this.beanMap = loadBeans("loadbean.");

        } catch (Throwable t) {
            // Any Throwable from the steps above, such as a ClassNotFoundException from a class
            // override or a bad number, is logged, the writers are closed and the JVM exits with
            // -1, so callers never receive a partly built Config.
            log.unlock().fatal(t);
            log.closeAllWriters();
            System.exit(-1);
        }
    }

    /**
     * Clears the contents of each bean, leaving their names in the map, and then closes the log
     * writers.
     */
    public final void close() {
        log.progress("Closing Config");
        clearBeans();
        log.info("Config closed at " + Utils.TS());
        log.closeAllWriters();
    }

    @Override
    public final String toString() {
        return props.toString();
    }

    public final String getRawProperty(String key) {
        return props.getRawProperty(key);
    }

    public final String getProperty(String key) {
        return props.getProperty(key);
    }

    public final Props getProps() {
        return props;
    }

    public final Log getLog() {
        return log;
    }

    public final String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    /**
     * Returns the live list, so a caller's changes are seen by findGraphFile and every other user.
     */
    public final List<File> getFiles() {
        return files;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<File> getDirs() {
        return dirs;
    }

    public final String getPrefix() {
        return prefix;
    }

    public final String getCommand() {
        return command;
    }

    public final String getRemoteFile() {
        return remoteFile;
    }

    /**
     * Already multiplied by the 0x100000 factor, not the raw property text.
     */
    public final long getReservedXmx() {
        return reservedXmx;
    }

    public final Map<Integer, Class<? extends SingleTargetRouter>> getRouterClasses() {
        return routerClassMap;
    }

    public final Class<? extends WayTagResolver> getWayTagResolverClass() {
        return wayTagResolverClass;
    }

    public final Class<? extends NodeTagResolver> getNodeTagResolverClass() {
        return nodeTagResolverClass;
    }

    public final Class<? extends RelationTagResolver> getRelationTagResolverClass() {
        return relationTagResolverClass;
    }

    public final Class<? extends GraphBuildInterceptor> getGraphBuildInterceptorClass() {
        return graphBuildInterceptorClass;
    }

    public final Class<? extends JoinFilter> getJoinFilterClass() {
        return joinFilterClass;
    }

    public final Map<Integer, Class<? extends PostProcessor>> getPostProcessorClassMap() {
        return postProcessorClassMap;
    }

    /**
     * Classifies each argument: an existing path is collected as a file or directory, one starting
     * with http becomes remoteFile, and anything else is key=value or a bare key set to true. For
     * example, prefix=at gives prefix=at and debug gives debug=true; only an equals sign after the
     * first character splits, so =x is stored as key =x with value true. A later duplicate key
     * overwrites an earlier one.
     */
    public static Properties mainArgsToProps(String[] args) {

        Properties props = new Properties();
        String files = null, dirs = null;

        if (null != args) {
            for (int i = 0; i < args.length; i++) {

                String key = args[i].trim();
                String val = "true";

                File file = new File(key);
                // Existence is checked before the http test, so a local file whose name starts
                // with http counts as a file.
                if (file.exists()) {

                    if (file.isFile()) {
                        if (null == files) {
                            files = "";
                        } else {
                            files += ",";
                        }
                        files += file.getAbsolutePath();
                    } else {
                        if (null == dirs) {
                            dirs = "";
                        } else {
                            dirs += ",";
                        }
                        dirs += file.getAbsolutePath();
                    }
                } else if (key.startsWith("http")) {

                    props.setProperty("remoteFile", key);

                } else {

                    int equalsSignPos = key.indexOf('=');

                    if (equalsSignPos > 0) {
                        val = key.substring(equalsSignPos + 1);
                        key = key.substring(0, equalsSignPos);
                    }

                    props.setProperty(key.trim(), val.trim());
                }
            }
        }

        // Collected paths are used only when no file or files argument was given; an explicit
        // argument wins over positional paths.
        if (null == props.getProperty("file") && null == props.getProperty("files") && null != files) {
            props.setProperty("files", files);
        }

        // Same rule for directories: an explicit dirs argument wins.
        if (null == props.getProperty("dirs") && null != dirs) {
            props.setProperty("dirs", dirs);
        }

        return props;
    }

    /**
     * Warns about each current key that matches an entry of deprecated.properties, loaded from the
     * Config package. A .X. in the entry key stands for any numeric index, so log.X.class becomes
     * the pattern log\.\d+\.class and matches log.3.class. Any failure, including a missing
     * resource reaching Properties.load as null, is only logged and does not stop construction.
     */
    private void checkDeprecatedProps() {
        try {
            InputStream is = getClass().getResourceAsStream("deprecated.properties");
            Properties dps = new Properties();
            dps.load(is);
            is.close();
            for (Map.Entry<Object, Object> p : dps.entrySet()) {
                String key = (String) p.getKey();
                String val = (String) p.getValue();
                String regex = key.replace(".X.", "\\.\\d+\\.");
                for (String prop : this) {
                    if (Pattern.matches(regex, prop)) {
                        String msg = null;
                        // A value of at least three characters is treated as the replacement name;
                        // a shorter one means the parameter is simply gone.
                        if (null != val && val.length() >= 3) {
                            msg = "Parameter '" + prop + "' replaced by '" + val + "'";
                        } else {
                            msg = "Parameter '" + prop + "' not used anymore";
                        }
                        log.warn(msg);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Baseline values that the override methods keep unless a property replaces them; workDir is
     * tied to the default prefix here and computed again later.
     */
    private void initMemberDefaults() {
        nodeTagResolverClass = DefaultNodeTagResolver.class;
        relationTagResolverClass = DefaultRelationTagResolver.class;
        wayTagResolverClass = DefaultWayTagResolver.class;
        graphBuildInterceptorClass = DefaultGraphBuildInterceptor.class;
        joinFilterClass = DefaultJoinFilter.class;
        osmParserClassMap.put("osm", OsmXmlParser.class);
        prefix = "osm";
        workDir = new File(prefix);
        remoteFile = null;
        reservedXmx = 0x2000000;
        command = null;
        routerClassMap.put(0, DefaultRouter.class);
    }

    /**
     * Each jar directly in the plugins directory contributes itself first, then the jars extracted
     * from it, so the outer jar comes first in the search order. Non-jar files and subdirectories
     * are ignored; without a plugins directory the array is empty and the loader only delegates to
     * its parent.
     */
    private static URL[] findPluginJars() {
        Vector<URL> urls = new Vector<URL>();
        File pluginsDir = Utils.findFileOrDir("osm2po-plugins", false);
        if (pluginsDir != null) {
            File[] libDirFiles = pluginsDir.listFiles();
            try {
                for (int i = 0; i < libDirFiles.length; i++) {
                    File file = libDirFiles[i];
                    if (file.isFile() && file.getName().endsWith(".jar")) {
                        List<File> jarFiles = extractJarsInJar(file);
                        jarFiles.add(0, file);
                        for (File jarFile : jarFiles) {
                            urls.add(new URL("file:" + jarFile.getAbsolutePath()));
                        }
                    }
                }
            } catch (Exception e) {
                // Wrapped as unchecked because this runs from a static initialiser, which cannot
                // throw checked exceptions.
                throw new RuntimeException(e);
            }
        }
        URL[] urlArr = new URL[urls.size()];
        for (int i = 0; i < urls.size(); i++) {
            urlArr[i] = urls.get(i);
        }
        return urlArr;
    }

    /**
     * Copies every entry ending in .jar, at any depth, into the outer jar's directory under its
     * bare file name, e.g. lib/a.jar becomes a.jar next to the plugin. An entry whose target file
     * already exists is neither rewritten nor returned, and of two entries with the same bare name
     * only the first is written.
     */
    private static List<File> extractJarsInJar(File jarFile) throws Exception {
        List<File> jarList = new ArrayList<File>();
        ZipInputStream zipIs = new ZipInputStream(new FileInputStream(jarFile));
        ZipEntry entry = zipIs.getNextEntry();
        while (entry != null) {
            String name = entry.getName();
            if (name.endsWith(".jar")) {
                name = name.substring(name.lastIndexOf("/") + 1);
                File extJarFile = new File(jarFile.getParentFile(), name);
                if (!extJarFile.exists()) {
                    byte[] buf = new byte[4096];
                    FileOutputStream fos = new FileOutputStream(extJarFile);
                    // Reading the zip stream yields only the current entry's bytes, with -1
                    // marking its end.
                    int n = zipIs.read(buf);
                    while (n != -1) {
                        fos.write(buf, 0, n);
                        n = zipIs.read(buf);
                    }
                    fos.close();
                    jarList.add(extJarFile);
                }
            }
            entry = zipIs.getNextEntry();
        }
        zipIs.close();
        return jarList;
    }

    /**
     * Merges every osm2po.selfreg resource visible to the plugin loader, parents included, in the
     * order getResources returns them, so later resources overwrite earlier keys. This runs before
     * the command-line and config-file values, which therefore override it. Errors are logged and
     * keep whatever was merged so far.
     */
    private void readSelfRegistriesIntoProperties() {
        final String REG = "osm2po.selfreg";
        try {
            Enumeration<URL> resources = classLoader.getResources(REG);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                InputStream is = url.openStream();
                Props regProps = new Props();
                regProps.load(is);
                is.close();
                log.debug("Registered Properties in\n" + url + ":\n" + regProps);
                props.putAll(regProps);
            }
        } catch (Throwable t) {
            log.error(t);
        }
    }

    /**
     * Looks for the config file in a fixed order: config.<case>, else config, when either is set;
     * then catalina.base/conf/osm2po.config; then a file found by Utils.findFileOrDir; then a
     * resource of the plugin loader; then a resource beside Config. Only the first hit is loaded
     * into props.
     */
    private void readConfigFileIntoProperties() throws Throwable {
        final String CONFIG = "osm2po.config";
        URL url = null;
        String extConf = getProperty("config." + getProperty("case"), getProperty("config"));
        if (extConf != null) {
            // An explicit blank value turns the config file off completely and skips every
            // fallback below.
            if ("".equals(extConf.trim())) {
                log.warn("Config file disabled");
                return;
            }
            try {
                // An explicit name is tried as a URL, then as an existing path, then through
                // findFileOrDir, then as a class path resource.
                url = new URL(extConf);
            } catch (MalformedURLException e) {
                File file = new File(extConf);
                if (file.exists()) {
                    url = file.toURI().toURL();
                } else {
                    File localFile = Utils.findFileOrDir(extConf, true);
                    if (localFile != null)
                        url = localFile.toURI().toURL();
                    else
                        url = classLoader.getResource(extConf);
                }
            }
            // When an explicit name cannot be resolved, no default location is tried; the file is
            // only reported as missing.
            if (null == url) {
                log.error("config=" + extConf + " not found");
                return;
            }
        }
        if (null == url) {
            String catalina = System.getProperty("catalina.base");
            if (null != catalina) {
                File catalinaConf = new File(catalina + "/conf/" + CONFIG);
                if (catalinaConf.exists()) {
                    url = catalinaConf.toURI().toURL();
                }
            }
        }
        if (null == url) {
            File localFile = Utils.findFileOrDir(CONFIG, true);
            if (localFile != null) {
                url = localFile.toURI().toURL();
            }
        }
        if (null == url) {
            url = classLoader.getResource(CONFIG);
        }
        if (null == url) {
            url = Config.class.getResource(CONFIG);
        }
        if (null == url) {
            log.error("No configruation file found!");
        } else {
            try {
                log.info("Reading Configuration from\n" + url);
                InputStream is = url.openStream();
                props.load(is);
                is.close();
            } catch (Throwable t) {
                // Read errors are logged but not rethrown, so construction continues with the
                // values merged so far.
                log.fatal(t);
            }
        }
    }

    /**
     * configurer.class must name a Configurer with a public no-argument constructor; it receives
     * the live props after case handling and may change any of them, though command-line values
     * are merged over its result afterwards.
     */
    private void callCustomConfigurer() throws Exception {
        Configurer configurer = null;
        String configClass = getProperty("configurer.class");
        if (configClass != null) {
            configurer = (Configurer) Config.loadClass(configClass).newInstance();
        }
        if (configurer != null) {
            log.info("Using additional config from " + configurer.getClass().getSimpleName());
            configurer.configure(props);
        }
    }

    /**
     * Replaces the initial stderr output with the configured writers. Slots log.0.class to
     * log.99.class are scanned and each class is opened with this Config and its slot index; a
     * blank value disables a slot, and a failing class is logged and skipped.
     */
    private void overrideLoggersFromProperties() {

        log.closeAllWriters();

        // Level and thread flag are set before the writers are added; an unset level means debug
        // and an unset flag means false.
        int    logLevel    = Log.translateLogLevel(getProperty("log.level", "debug"));
        boolean logThread  = Boolean.valueOf(getProperty("log.thread", "false"));

        log.setLogLevel(logLevel);
        log.setLogThread(logThread);

        boolean writerExists = false;

        // Gaps are allowed, so log.5.class works without log.0.class.
        for (int i = 0; i < 100; i++) {
            String logClassKey = "log." + i + ".class";
            String writerClass = props.getProperty(logClassKey);
            if (null == writerClass)
                continue;
            writerClass = writerClass.trim();
            try {
                if ("".equals(writerClass)) {
                    log.warn(logClassKey + " disabled");
                } else {
                    @SuppressWarnings("unchecked")
                    Class<? extends LogWriter> lwClazz = (Class<? extends LogWriter>) Config.loadClass(writerClass);
                    log.addLogWriter(lwClazz.newInstance().open(this, i));
                    writerExists = true;
                }
            } catch (Throwable t) {
                log.fatal(t);
            }
        }
        // The defaults apply whenever no writer was added, including when every configured slot
        // was blank or failed; the console writer takes slot 0 and the file writer slot 1.
        if (!writerExists) {
            // log to console
            log.addLogWriter(new LogConsoleWriter().open(this, 0));
            // log to file
            log.addLogWriter(new LogFileWriter().open(this, 1));
        }
    }

    private void overrideFilesAndDirsFromProperties() throws Throwable {

        // Stays null unless an http argument or a remoteFile property set it.
        remoteFile = props.getProperty("remoteFile");

        // DIRS
        String strDirs = props.getProperty("dirs");
        if (null != strDirs) {
            String baseDir = null;
            String[] paths = strDirs.split(",");
            for (int i = 0; i < paths.length; i++) {
                String strDir = paths[i].trim();
                if (strDir.startsWith("*")) {
                    baseDir = strDir.substring(1).trim();
                } else {
                    File dir = new File(baseDir, strDir);
                    if (dir.isDirectory()) {
                        dirs.add(dir);
                    } else {
                        log.warn(dir.getAbsolutePath() + " not found");
                    }
                }
            }
        }

        // FILES
        String strFiles = props.getProperty("file");
        // file takes precedence over files; the two are never combined.
        if (null == strFiles)
            strFiles = props.getProperty("files");
        if (null != strFiles) {
            String baseDir = null;
            String[] paths = strFiles.split(",");
            for (int i = 0; i < paths.length; i++) {
                String strFile = paths[i].trim();
                if (strFile.startsWith("*")) {
                    baseDir = strFile.substring(1);
                } else {
                    File file = new File(baseDir, strFile);
                    if (file.isFile()) {
                        files.add(file);
                    } else {
                        log.warn(file.getAbsolutePath() + " not found");
                    }
                }
            }
        }
    }

    private void overrideSimpleMembersFromProperties() throws Throwable {
        String strPrefix = props.getProperty("prefix");
        if (null != strPrefix) {
            prefix = strPrefix.trim();
        } else {
            // A missing prefix is written back, so later readers of props see the default osm.
            props.setProperty("prefix", prefix);
        }
        String strCommand = props.getProperty("cmd");
        if (null != strCommand)
            command = strCommand.trim();
        String strDir = props.getProperty("workDir");
        if (null == strDir) {
            // workDir falls back to the final prefix, e.g. prefix=at gives the directory at,
            // relative to the current directory.
            strDir = prefix;
        }
        workDir = new File(strDir.trim());
        String strReservedXmx = props.getProperty("reservedXmx");
        if (null != strReservedXmx) {
            // The value counts units of 0x100000: reservedXmx=64 gives 64 × 1048576 = 67108864; a
            // non-numeric value throws and ends construction.
            reservedXmx = 0x100000 * Long.valueOf(strReservedXmx);
        }
    }

    /**
     * Creates the directory on first request; the result of mkdirs is not checked, so the returned
     * File may still not exist.
     */
    public File getWorkDir() {
        if (!workDir.exists())
            workDir.mkdirs();
        return workDir;
    }

    /**
     * Returns the class of the first suffix key that uri ends with, in HashMap order, so with
     * overlapping keys such as pbf and o.pbf either may win; a uri with no matching key gets
     * OsmXmlParser.
     */
    public Class<? extends OsmParser> getOsmParserClass(String uri) {

        Class<? extends OsmParser> osmParserClass = OsmXmlParser.class;

        for (Map.Entry<String, Class<? extends OsmParser>> entry : osmParserClassMap.entrySet()) {
            String key = entry.getKey();
            if (uri.endsWith(key)) {
                return entry.getValue();
            }
        }

        return osmParserClass;
    }

    /**
     * Set after the case copy and the custom configurer, so these core.* values replace any keys
     * of the same name; date and time use the default time zone, and core.domain is empty when the
     * jar directory is unknown.
     */
    private void addCoreProps() {

        Date now = new Date();
        DateFormat fd = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat ft = new SimpleDateFormat("HH:mm");

        props.setProperty("core.timestamp",  "" + System.currentTimeMillis());
        props.setProperty("core.date", fd.format(now));
        props.setProperty("core.time", ft.format(now));
        props.setProperty("core.version", Version.getVersion());

        File domainDir = Utils.getJarDir();
        String coreDomain = null == domainDir ? "" : domainDir.getAbsolutePath();

        props.setProperty("core.domain", coreDomain);
    }

    /**
     * Each varType.<n> value is a class name registered under code n through the plugin loader,
     * for n from -128 to 127; a bad entry is logged and the others still register.
     */
    private void registerVarTypes() {
        for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {
            String key = "varType." + i;
            String val = props.getProperty(key);
            if (null == val)
                continue;
            try {
                VarTypeDesk.registerType((byte) i, val, classLoader);
            } catch (Throwable t) {
                log.error(t);
            }
        }
    }

    /**
     * Prefers the first .gph entry of files that Graph.isGraphFile accepts; otherwise it falls
     * back to GraphBuilder.GRAPH_FILE for this configuration and returns null if that file also
     * fails the check.
     */
    public File findGraphFile() {
        File graphFile = null;
        for (File file : getFiles()) {
            if (file.getName().endsWith(".gph")) {
                if (Graph.isGraphFile(file)) {
                    graphFile = file;
                    break;
                }
            }
        }
        if (null == graphFile) {
            graphFile = GraphBuilder.GRAPH_FILE(this);
            if (!Graph.isGraphFile(graphFile)) {
                if (null != log) {
                    log.error("Graphfile not found. Expected default is: "
                            + graphFile.getAbsoluteFile());
                }
                graphFile = null;
            }
        }
        return graphFile;
    }

    /**
     * Never replaces: returns false when the name is already present, even if it maps to null.
     */
    public boolean putBean(String name, VarBean bean) {
        if (beanMap.containsKey(name))
            return false;
        beanMap.put(name, bean);
        return true;
    }

    public VarBean getBean(String name) {
        return beanMap.get(name);
    }

    /**
     * Removes the bean and clears its contents; unknown names are ignored.
     */
    public void deleteBean(String name) {
        VarBean varBean = beanMap.remove(name);
        if (null != varBean) {
            varBean.clear();
        }
    }

    /**
     * Clears the contents of each bean but keeps every entry, so getBean still returns the emptied
     * beans.
     */
    public void clearBeans() {
        for (Map.Entry<String, VarBean> entry : beanMap.entrySet()) {
            VarBean bean = entry.getValue();
            if (null != bean) {
                bean.clear();
            }
        }
    }

    /**
     * Reads beans from keys of the form <prefix><name>[.<type>] whose value is a file path.
     * Without a type the file is read as a whole VarBean; with one, e.g. loadbean.roads.7, the
     * type is parsed as a byte, and an instance of that registered code is read and wrapped. Paths
     * that are not files are skipped without a message, and for a repeated name the first bean
     * loaded stays.
     */
    public final Map<String, VarBean> loadBeans(String prefixWithDot) {
        Map<String, VarBean> map = new HashMap<String, VarBean>();
        for (String key : this) {
            if (key.startsWith(prefixWithDot)) {
                String payload = key.substring(prefixWithDot.length());
                // Splits on dots and uses only the first two parts, so loadbean.a.7.x still gives
                // name a and type 7.
                String[] parts = payload.split("\\.");
                String name = parts[0].trim();
                String type = parts.length > 1 ? parts[1].trim() : null;
                File file = new File(getProperty(key));
                if (file.isFile()) {
                    InStream inStream = new InStreamDisk(file);
                    VarBean varBean = null;
                    if (null == type) {
                        varBean = new VarBean().readFromStream(inStream);
                    } else {
                        @SuppressWarnings("rawtypes")
                        Var variable = VarTypeDesk.newInstanceOf(Byte.valueOf(type));
                        variable.readFromStream(inStream);
                        varBean = new VarBean(variable);
                    }
                    inStream.close();
                    if (map.containsKey(name)) {
                        log.info("Bean '" + name + "' already exists");
                    } else {
                        map.put(name, varBean);
                        log.info("Bean '" + name + "' loaded from\n" + file.getPath());
                    }
                }
            }
        }
        return map;
    }

    /**
     * The single-class overrides load strictly, so an unknown name throws and ends construction,
     * while post-processor, router and parser entries only log a warning and are skipped. The
     * casts are unchecked, so a class of the wrong kind is not detected here.
     */
    private void overrideClassesFromProperties() throws Throwable {

        String strWayTagResolverClass = props.getProperty("wayTagResolver.class");
        if (null != strWayTagResolverClass)
            wayTagResolverClass = (Class<? extends WayTagResolver>) Config.loadClass(strWayTagResolverClass.trim());

        String strNodeTagResolverClass = props.getProperty("nodeTagResolver.class");
        if (null != strNodeTagResolverClass)
            nodeTagResolverClass = (Class<? extends NodeTagResolver>) Config.loadClass(strNodeTagResolverClass.trim());

        String strRelationTagResolverClass = props.getProperty("relationTagResolver.class");
        if (null != strRelationTagResolverClass)
            relationTagResolverClass = (Class<? extends RelationTagResolver>) Config
                    .loadClass(strRelationTagResolverClass.trim());

        String strGraphBuildInterceptorClass = props.getProperty("graph.build.interceptor.class");
        if (null != strGraphBuildInterceptorClass)
            graphBuildInterceptorClass = (Class<? extends GraphBuildInterceptor>) Config.loadClass(strGraphBuildInterceptorClass.trim());

        String strJoinFilterClass = props.getProperty("joinFilter.class");
        if (null != strJoinFilterClass)
            joinFilterClass = (Class<? extends JoinFilter>) Config.loadClass(strJoinFilterClass.trim());

        // Indices cover the whole byte range, so postp.-1.class and router.127.class are both
        // picked up; a router entry with index 0 replaces DefaultRouter.
        for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {

            String key = POSTP(i) + ".class";
            String val = props.getProperty(key);

            if (null != val) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends PostProcessor> clazz = (Class<? extends PostProcessor>) Config.loadClass(val.trim());
                    postProcessorClassMap.put(i, clazz);
                } catch (Exception e) {
                    log.warn(val + " not found");
                }
            }

            key = "router."+i+".class";
            val = props.getProperty(key);

            if (null != val) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends SingleTargetRouter> clazz = (Class<? extends SingleTargetRouter>) Config.loadClass(val.trim());
                    routerClassMap.put(i, clazz);
                } catch (Exception e) {
                    log.warn(val + " not found");
                }
            }
        }

        // osmParser.<ext> registers a parser for a lowercased suffix: osmParser.PBF maps pbf, and
        // osmParser.osm replaces the built-in OsmXmlParser entry.
        for (Map.Entry<Object, Object> entry: props.entrySet()) {

            String key = (String) entry.getKey();
            String val = (String) entry.getValue();
            String prefix = "osmParser.";

            if (key.startsWith("osmParser.")) {
                String extension = key.substring(prefix.length()).trim().toLowerCase();
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends OsmParser> clazz = (Class<? extends OsmParser>) Config.loadClass(val.trim());
                    osmParserClassMap.put(extension, clazz);
                } catch (Exception e) {
                    log.warn(val + " not found");
                }
            }
        }
    }

    /**
     * Opens a JDBC connection from <prefix>.driver and <prefix>.connect, using db when prefix is
     * null and falling back to a local PostgreSQL driver and URL. Connection properties start with
     * user and password defaults, then each <prefix>.property.<name> sets <name>, e.g.
     * db.property.user=osm sets user to osm. The driver is created through the plugin loader and
     * called directly rather than through DriverManager; under JDBC, connect returns null when the
     * driver does not accept the URL.
     */
    public final Connection openDbConnection(String prefix) throws Exception {

        // set prefix
        String pfx = null == prefix ? "db" : prefix;

        // read given Props
        String drv = getProperty(pfx+".driver", "org.postgresql.Driver");
        String con = getProperty(pfx+".connect", "jdbc:postgresql://localhost:5432/osm2po");
        Properties dbprops = new Properties();
        dbprops.setProperty("user", "postgres");
        dbprops.setProperty("password", "postgres");
        for (String key: this) {
            if (key.startsWith(pfx+ ".property.")) {
                String val = getProperty(key);
                String prop = key.substring((pfx + ".property.").length());
                dbprops.setProperty(prop, val);
            }
        }
        Class<?> driverClazz = Config.loadClass(drv);
        Driver driver = (Driver) driverClazz.newInstance();
        return driver.connect(con, dbprops);
    }
}
