package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.io.InputStream;

/**
 * Interface for the OSM processor. This interface is implemented by parsers to parse OSM file formats.
 */
public interface OsmParser {
    /**
     * Gets an OSM file format stream, the {@link OsmParserHandler} to process the data and a configuration object.
     *
     * @param inputStream       The input stream to parse
     * @param osmParserHandler  A handler to process the parsed OSM objects
     * @param config            Configuration properties
     */
    void open(InputStream inputStream, OsmParserHandler osmParserHandler, Config config);

    /**
     * Parse the given OSM data
     */
    void parse();

    /**
     * Close parser and used resources.
     */
    void close();
}
