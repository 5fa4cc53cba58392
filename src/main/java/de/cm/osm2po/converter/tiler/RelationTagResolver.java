/*
 * Adds byte class codes for relations to the tag resolver contract: restriction, route and
 * boundary kinds, plus a polygon category.
 */
package de.cm.osm2po.converter.tiler;

public interface RelationTagResolver extends TagResolver {
    // oberes Nibble: Kategorie (siehe CLAZZ_MASK), unteres Nibble: Untertyp

    public static final byte CLAZZ_MASK = (byte) 0xF0;
    /**
     * Category codes have a zero low nibble, so value & CLAZZ_MASK of any subtype equals its
     * category. For example, 0x85 & 0xF0 gives 0x80, which is CLAZZ_RESTRICTION. CLAZZ_POLYGON has
     * no subtypes in this interface.
     */
    public static final byte CLAZZ_RESTRICTION = (byte) 0x80;
    public static final byte CLAZZ_ROUTE = (byte) 0x90;
    public static final byte CLAZZ_BOUNDARY = (byte) 0xC0;
    public static final byte CLAZZ_POLYGON = (byte) 0xD0;

    /**
     * All these values exceed 0x7F, so the byte cast makes them negative; for example, (byte) 0x81
     * is -127. Comparisons must therefore use byte values, not int literals such as 0x81.
     */
    public static final byte CLAZZ_RESTRICTION_NO_LEFT_TURN = (byte) 0x81;
    public static final byte CLAZZ_RESTRICTION_ONLY_LEFT_TURN = (byte) 0x82;
    public static final byte CLAZZ_RESTRICTION_NO_RIGHT_TURN = (byte) 0x83;
    public static final byte CLAZZ_RESTRICTION_ONLY_RIGHT_TURN = (byte) 0x84;
    public static final byte CLAZZ_RESTRICTION_NO_STRAIGHT_ON = (byte) 0x85;
    public static final byte CLAZZ_RESTRICTION_ONLY_STRAIGHT_ON = (byte) 0x86;
    public static final byte CLAZZ_RESTRICTION_NO_U_TURN = (byte) 0x87;
    public static final byte CLAZZ_RESTRICTION_NO_ENTRY = (byte) 0x89;
    public static final byte CLAZZ_RESTRICTION_NO_EXIT = (byte) 0x8b;

    /**
     * Route subtypes lie in the 0x9_ range, from 0x91 to 0x9d, and masking any of them yields
     * CLAZZ_ROUTE.
     */
    public static final byte CLAZZ_ROUTE_ROAD = (byte) 0x91;
    public static final byte CLAZZ_ROUTE_HIKING = (byte) 0x92;
    public static final byte CLAZZ_ROUTE_BICYCLE = (byte) 0x93;
    public static final byte CLAZZ_ROUTE_MTB = (byte) 0x94;
    public static final byte CLAZZ_ROUTE_SKI = (byte) 0x95;
    public static final byte CLAZZ_ROUTE_HORSE = (byte) 0x96;
    public static final byte CLAZZ_ROUTE_BUS = (byte) 0x97;
    public static final byte CLAZZ_ROUTE_TRAIN = (byte) 0x98;
    public static final byte CLAZZ_ROUTE_RAILWAY = (byte) 0x99;
    public static final byte CLAZZ_ROUTE_SUBWAY = (byte) 0x9a;
    public static final byte CLAZZ_ROUTE_TRAM = (byte) 0x9b;
    public static final byte CLAZZ_ROUTE_FERRY = (byte) 0x9c;
    public static final byte CLAZZ_ROUTE_SHUTTLETRAIN = (byte) 0x9d;

    /**
     * Boundary subtypes lie in the 0xC_ range, from 0xC1 to 0xCC; the mixed upper and lower case
     * hex digits do not change the values.
     */
    public static final byte CLAZZ_BOUNDARY_LANDAREA_COUNTRY = (byte) 0xC1;
    public static final byte CLAZZ_BOUNDARY_LANDAREA_STATE = (byte) 0xC2;
    public static final byte CLAZZ_BOUNDARY_ADMIN_COUNTRY_LANDAREA = (byte) 0xC3;
    public static final byte CLAZZ_BOUNDARY_ADMIN_COUNTRY = (byte) 0xC4;
    public static final byte CLAZZ_BOUNDARY_ADMIN_STATE_LANDAREA = (byte) 0xc5;
    public static final byte CLAZZ_BOUNDARY_ADMIN_STATE = (byte) 0xc6;
    public static final byte CLAZZ_BOUNDARY_ADMIN_DISTRICT = (byte) 0xC7;
    public static final byte CLAZZ_BOUNDARY_ADMIN_METROPOLE = (byte) 0xC8;
    public static final byte CLAZZ_BOUNDARY_POSTAL = (byte) 0xc9;
    public static final byte CLAZZ_BOUNDARY_ADMIN_TOWN = (byte) 0xCA;
    public static final byte CLAZZ_BOUNDARY_ADMIN_TOWN_POSTAL = (byte) 0xCB;
    public static final byte CLAZZ_BOUNDARY_ADMIN_SUBURB = (byte) 0xCC;

}
