/*
 * Prints nodes, ways and relations to standard output as a parser reports them: one header line
 * per element, then indented lines for its tags, members or node references. The completion,
 * phase-closing, open/close, typed-object and action callbacks do nothing, and the handler keeps
 * no state, so the output shows exactly what arrives and in which order.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

/**
 * Example of a basic OSM parser handler which prints the parsed elements to stdout.
 */
public class OsmDebugParserHandler implements OsmParserHandler {

    @Override
    public void closeNodeProcessing() {

    }

    @Override
    public void closeRelationProcessing() {

    }

    @Override
    public void closeWayProcessing() {

    }

    @Override
    public void onNode(final long id, final double lat, final double lon) {
        // Latitude is printed before longitude, following the parameter order, e.g. "NODE 7 52.5
        // 13.4".
        System.out.println("NODE " + id + " " + lat + " " + lon);

    }

    @Override
    public void onNodeComplete() {

    }

    @Override
    public void onNodeTag(final String key, final String value) {
        System.out.println("    TAG " + key + " = " + value);
    }

    @Override
    public void onRelation(final long id) {
        System.out.println("RELATION " + id);

    }

    @Override
    public void onRelationComplete() {

    }

    @Override
    public void onRelationMember(final String type, final long ref, final String role) {
        // The role is printed before the ref, unlike the parameter order, e.g. "MEMBER way outer
        // 42".
        System.out.println("    MEMBER " + type + " " + role + " " + ref);

    }

    @Override
    public void onRelationTag(final String key, final String value) {
        System.out.println("    TAG " + key + " = " + value);

    }

    @Override
    public void onWay(final long id) {
        System.out.println("WAY " + id);
    }

    @Override
    public void onWayComplete() {

    }

    @Override
    public void onWayNdRef(final long ndRefId) {
        System.out.println("    REF " + ndRefId);

    }

    @Override
    public void onWayTag(final String key, final String value) {
        System.out.println("    TAG " + key + " = " + value);
    }

    @Override
    public void close() {

    }

    @Override
    public void open(final Config config) {

    }

    /**
     * Typed values are not printed; SimpleDbNetParser sends each of them right after an onWayTag
     * call carrying its string form, which is printed.
     */
    @Override
    public void onWayObj(final String key, final Object value) {

    }

    @Override
    public void onNodeObj(final String key, final Object value) {

    }

    @Override
    public void onNodeAction(final String action) {

    }
}
