/*
 * Feeds a node-and-edge network read from a database into the same handler callbacks used for OSM
 * files, so each edge reaches the handler as a way with two node references. open reads the SQL
 * queries, the fixed tag lists and the connection prefix from parser.* properties, then opens a
 * connection with auto-commit off. parse runs the node query, closes node processing, runs the
 * edge query and closes way processing; close releases the connection. The input stream argument
 * is never read, and no relations are produced.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.WkbUtils;
import de.cm.osm2po.model.LatLon;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser which reads nodes and edges from database tables. By default the parser uses the "nodes" table to parse
 * OSM nodes and the "edges" table to parse OSM ways.
 */
public class SimpleDbNetParser implements OsmParser {

    /**
     * Prefix of every property this parser reads, e.g. "parser.sql.nodes".
     */
    public static final String PROP = "parser.";

    private Log log;
    private OsmParserHandler handler;
    private Connection dbCon;
    private String sqlNodes;
    private String sqlEdges;
    /**
     * Constant tags added to every edge or node, filled in open from comma-separated key/value
     * lists.
     */
    private Map<String, String> edgeTagsMap;
    private Map<String, String> nodeTagsMap;

    @Override
    public void open(final InputStream inputStream, final OsmParserHandler osmParserHandler, final Config config) {
        log = config.getLog();
        handler = osmParserHandler;

        nodeTagsMap = new HashMap<>();
        edgeTagsMap = new HashMap<>();

        sqlNodes = config.getProperty(PROP + "sql.nodes", "SELECT id, geom FROM nodes");
        sqlEdges = config.getProperty(PROP + "sql.edges", "SELECT id, source, target FROM edges");

        // Example: "highway/residential, oneway/no" gives two entries, with keys and values
        // trimmed. An entry that does not split into exactly two parts is skipped with a warning,
        // and a repeated key keeps the last value.
        final String edgeTags = config.getProperty(PROP + "tag.edges");
        if (edgeTags != null) {
            for (final String tag : edgeTags.split(",")) {
                final String[] kv = tag.split("/");
                if (kv.length == 2) {
                    edgeTagsMap.put(kv[0].trim(), kv[1].trim());
                } else {
                    log.warn("Use '/' to separate key and value of '" + tag + "'");
                }
            }
        }

        final String nodeTags = config.getProperty(PROP + "tag.nodes");
        if (nodeTags != null) {
            for (final String tag : nodeTags.split(",")) {
                final String[] kv = tag.split("/");
                if (kv.length == 2) {
                    nodeTagsMap.put(kv[0].trim(), kv[1].trim());
                } else {
                    log.warn("Use '/' to separate key and value of '" + tag + "'");
                }
            }
        }

        try {
            // The prefix, "db" by default, is handed to Config.openDbConnection to choose the
            // connection settings.
            final String dbPrefix = config.getProperty(PROP + "db", "db");
            dbCon = config.openDbConnection(dbPrefix);
            // With the PostgreSQL driver, setFetchSize only fetches rows in batches when
            // auto-commit is off, which keeps large tables from being loaded at once.
            dbCon.setAutoCommit(false);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        try {
            dbCon.close();
        } catch (final Throwable t) {
            // Failures here, including a null connection left by a failed open, are logged as
            // fatal instead of being thrown.
            log.fatal(t);
        }
    }

    @Override
    public void parse() {
        try {
            // Every node is reported before any edge, so the handler can finish node processing
            // first; closeRelationProcessing is never called.
            parseNodes();
            handler.closeNodeProcessing();
            parseEdges();
            handler.closeWayProcessing();
        } catch (final Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Column 1 must hold a numeric id and column 2 a point geometry as hex-encoded WKB text.
     */
    private void parseNodes() throws Exception {
        final Statement stm = dbCon.createStatement();
        stm.setFetchSize(1024);
        final ResultSet rst = stm.executeQuery(sqlNodes);
        final int nCols = rst.getMetaData().getColumnCount();

        log.debug("Parsing '" + sqlNodes + "'");

        while (rst.next()) {
            final long id = rst.getLong(1);
            final String geomHex = rst.getString(2);
            final LatLon point = WkbUtils.fromWkbPoint(Utils.hexToBytes(geomHex));

            handler.onNode(id, point.getLat(), point.getLon());
            // JDBC columns are 1-based, so 3 is the first column after id and geom. Each non-null
            // column becomes a tag named after the column, sent once as a string and once as the
            // raw object; SQL NULL produces no tag.
            for (int col = 3; col <= nCols; col++) {
                final Object colVal = rst.getObject(col);
                if (colVal != null) {
                    final String colName = rst.getMetaData().getColumnName(col);
                    handler.onNodeTag(colName, colVal.toString());
                    handler.onNodeObj(colName, colVal);
                }
            }
            // Fixed tags follow the column tags, so a handler that keeps the last value per key
            // ends up with the configured value.
            for (final Map.Entry<String, String> tag : nodeTagsMap.entrySet()) {
                handler.onNodeTag(tag.getKey(), tag.getValue());
            }
            handler.onNodeComplete();
        }

        rst.close();
        stm.close();
    }

    /**
     * Column 1 is the way id, and columns 2 and 3 hold the source and target node ids, sent in
     * that order as the way's only two node references.
     */
    private void parseEdges() throws Exception {
        final Statement stm = dbCon.createStatement();
        stm.setFetchSize(1024);
        final ResultSet rst = stm.executeQuery(sqlEdges);
        final int nCols = rst.getMetaData().getColumnCount();

        log.debug("Parsing '" + sqlEdges + "'");

        while (rst.next()) {
            handler.onWay(rst.getLong(1));
            handler.onWayNdRef(rst.getLong(2));
            handler.onWayNdRef(rst.getLong(3));
            // Columns from 4 on become way tags in the same way as node columns; the fixed edge
            // tags follow them.
            for (int col = 4; col <= nCols; col++) {
                final Object colVal = rst.getObject(col);
                if (colVal != null) {
                    final String colName = rst.getMetaData().getColumnName(col);
                    handler.onWayTag(colName, colVal.toString());
                    handler.onWayObj(colName, colVal);
                }
            }
            for (final Map.Entry<String, String> tag : edgeTagsMap.entrySet()) {
                handler.onWayTag(tag.getKey(), tag.getValue());
            }
            handler.onWayComplete();
        }

        rst.close();
        stm.close();

    }
}
