/*
 * Streams an OSM XML document through a SAX parser and turns its elements into handler callbacks:
 * node, way and relation start tags open an element, their nested tag, nd and member children are
 * forwarded, and end tags fire the matching completion call. open must run before parse, because
 * it builds the SAX parser, stores the stream and handler, and reads the parser.arbitrary flag.
 * close drops the parser and resets the first-way and first-relation flags. Unless arbitrary is
 * set, the usual node, way, relation order is assumed, and each phase is closed when the first
 * element of the next kind starts and when the osm root ends.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * OSM-XML file format parser.
 */
public class OsmXmlParser extends DefaultHandler implements OsmParser {

    private SAXParser saxParser;
    private InputStream xmlInputStream;
    private OsmParserHandler osmParserHandler;
    /**
     * Each flag is set while inside the matching element so that its children are routed to it,
     * and is cleared again in endElement.
     */
    private boolean isWay = false;
    private boolean isNode = false;
    private boolean isRelation = false;

    /**
     * These make closeNodeProcessing and closeWayProcessing fire at most once, on the first way
     * and the first relation respectively.
     */
    private boolean isFirstWay = true;
    private boolean isFirstRelation = true;

    private Log log;

    /**
     * Counts start tags that no branch handles, such as the osm root itself; children of a node or
     * way other than tag and nd are dropped without being counted.
     */
    private long nSkippedTags;
    /**
     * When true, none of the three phase-closing callbacks are made by this parser.
     */
    private boolean arbitrary;

    public OsmXmlParser() {
    }

    @Override
    public void open(final InputStream xmlInputStream, final OsmParserHandler osmParserHandler, final Config config) {
        log = config.getLog();
        try {
            final SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setValidating(false);
            // Do not resolve external entities or DTDs
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            saxParser = saxFactory.newSAXParser();

            this.xmlInputStream = xmlInputStream;
            this.osmParserHandler = osmParserHandler;

            // Boolean.valueOf yields false for a missing property and for anything but "true",
            // case ignored.
            arbitrary = Boolean.valueOf(config.getProperty("parser.arbitrary"));

        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void parse() {
        try {
            // Blocks until the whole stream is read, with this object as the SAX callback target.
            // Parse and I/O errors, and runtime errors thrown by the handler, surface as a
            // RuntimeException.
            saxParser.parse(xmlInputStream, this);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        // The parser reference is dropped, so open has to run again before another parse.
        saxParser.reset();
        saxParser = null;
        isFirstWay = true;
        isFirstRelation = true;
    }

    @Override
    public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
        // Children of an open node or way are matched before any top-level name, so a tag inside a
        // node never reaches the relation branch.
        if (isNode) {
            if ("tag".equals(name)) {
                final String k = attributes.getValue("k");
                final String v = attributes.getValue("v");
                osmParserHandler.onNodeTag(k, v);
            }
        } else if (isWay) {
            if ("nd".equals(name)) {
                // A missing or non-numeric ref throws NumberFormatException, which aborts parsing
                // through the wrapper in parse.
                final long id = Long.parseLong(attributes.getValue("ref"));
                osmParserHandler.onWayNdRef(id);
            } else if ("tag".equals(name)) {
                final String k = attributes.getValue("k");
                final String v = attributes.getValue("v");
                osmParserHandler.onWayTag(k, v);
            }
        } else if ("node".equals(name)) {
            isNode = true;
            final long id = Long.parseLong(attributes.getValue("id"));
            // Attributes are read lon first, but onNode receives them as lat, lon.
            final double lon = Double.parseDouble(attributes.getValue("lon"));
            final double lat = Double.parseDouble(attributes.getValue("lat"));
            osmParserHandler.onNode(id, lat, lon);
            // getValue returns null when the element has no action attribute, and that null is
            // passed on unchanged.
            osmParserHandler.onNodeAction(attributes.getValue("action"));
        } else if ("way".equals(name)) {
            // In sorted input the first way means every node has been seen, so node processing is
            // closed before onWay is reported.
            if (isFirstWay) {
                isFirstWay = false;
                if (!arbitrary) {
                    osmParserHandler.closeNodeProcessing();
                }
            }
            isWay = true;
            final long id = Long.parseLong(attributes.getValue("id"));
            osmParserHandler.onWay(id);
        } else if (isRelation) {
            if ("member".equals(name)) {
                final String type = attributes.getValue("type");
                final long ref = Long.parseLong(attributes.getValue("ref"));
                final String role = attributes.getValue("role");
                osmParserHandler.onRelationMember(type, ref, role);
            } else if ("tag".equals(name)) {
                final String key = attributes.getValue("k");
                final String value = attributes.getValue("v");
                osmParserHandler.onRelationTag(key, value);
            }
        } else if ("relation".equals(name)) {
            if (isFirstRelation) {
                if (!arbitrary) {
                    osmParserHandler.closeWayProcessing();
                }
                isFirstRelation = false;
            }
            isRelation = true;
            final long id = Long.parseLong(attributes.getValue("id"));
            osmParserHandler.onRelation(id);
        } else {
            // Example: the 100000th and 200000th ignored elements each log one progress line
            // naming that element; the counter is not reset in close, so it keeps growing across
            // parses on the same instance.
            nSkippedTags++;
            if (nSkippedTags % 100000 == 0) {
                log.progress(Utils.DF(nSkippedTags) + " Tags ignored. (" + name + ")");
            }
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException {
        try {
            // End tags of child elements match no branch; only the three element ends clear the
            // state flags and report completion.
            if ("node".equals(name)) {
                isNode = false;
                osmParserHandler.onNodeComplete();
            } else if ("way".equals(name)) {
                isWay = false;
                osmParserHandler.onWayComplete();
            } else if ("relation".equals(name)) {
                isRelation = false;
                osmParserHandler.onRelationComplete();
            } else if ("osm".equals(name) && !arbitrary) {
                osmParserHandler.closeRelationProcessing();
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

}
