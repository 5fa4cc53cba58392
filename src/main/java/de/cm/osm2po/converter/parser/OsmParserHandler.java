package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

/**
 * Interface for OSM parser handlers.
 */
public interface OsmParserHandler {
    /**
     * Initialization with the configuration object.
     *
     * @param config Parse configuration
     */
    void open(Config config);

    /**
     * Close handler and used resources.
     */
    void close();

    /**
     * A new OSM node.
     *
     * @param id    the OSM node id to parse
     * @param lat   latitude of the node
     * @param lon   longitude of the node
     */
    void onNode(long id, double lat, double lon);

    /**
     * OSM action.
     *
     * @param action  the action
     */
    void onNodeAction(String action);

    /**
     *
     * @param key  attribute key
     * @param value attribute value
     */
    void onNodeTag(String key, String value);

    /**
     *
     * @param key   The key attribute
     * @param value The value attribute
     */
    void onNodeObj(String key, Object value);

    /**
     * Finalize current node data.
     */
    void onNodeComplete();

    /**
     * Switch parsing mode.
     */
    void closeNodeProcessing();

    /**
     * Start parsing current way.
     *
     * @param id  OSM way id
     */
    void onWay(long id);

    /**
     *
     * @param ndRefId the way node id
     */
    void onWayNdRef(long ndRefId);

    /**
     *
     * @param key   The key attribute
     * @param value The value attribute
     */
    void onWayTag(String key, String value);

    /**
     *
     * @param key   The key attribute
     * @param value The value attribute
     */
    void onWayObj(String key, Object value);

    /**
     * Finalize current way data.
     */
    void onWayComplete();

    /**
     * Switch parsing mode.
     */
    void closeWayProcessing();

    /**
     * Start parsing current relation.
     *
     * @param id OSM relation id
     */
    void onRelation(long id);

    /**
     *
     * @param type  the member type
     * @param ref   the member reference
     * @param role  the member role
     */
    void onRelationMember(String type, long ref, String role);

    /**
     *
     * @param key   The key attribute
     * @param value The value attribute
     */
    void onRelationTag(String key, String value);

    /**
     * Finalize current relation data.
     */
    void onRelationComplete();

    /**
     * Switch parsing mode.
     */
    void closeRelationProcessing();

}
