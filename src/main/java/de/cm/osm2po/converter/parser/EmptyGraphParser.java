/*
 * Ignores its input stream and configuration, and on parse feeds the handler one node (id 1 at
 * 0,0), one way and one relation, all with id 1. The way and relation have no tags or members, and
 * each element is followed by its complete and close call.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.io.InputStream;

/**
 * Dummy parser which ignores its input and emits a single empty node, way and relation.
 */
public class EmptyGraphParser implements OsmParser {

    private OsmParserHandler handler;

    @Override
    public void open(final InputStream inputStream, final OsmParserHandler osmParserHandler, final Config config) {
        handler = osmParserHandler;
    }

    @Override
    public void parse() {
        // open must run before parse, since the handler field stays null until then.
        handler.onNode(1, 0, 0);
        handler.onNodeComplete();
        handler.closeNodeProcessing();

        handler.onWay(1);
        handler.onWayComplete();
        handler.closeWayProcessing();

        handler.onRelation(1);
        handler.onRelationComplete();
        handler.closeRelationProcessing();
    }

    @Override
    public void close() {

    }

}
