/*
 * Classifies one relation at a time from its tags into a clazz byte, flags, a name and a validity
 * answer. open builds lookup tables from configuration: route and restriction classes, custom
 * polygon tag sets and the preferred name keys. Then, for each relation, onTags clears the
 * per-relation fields, onTag collects type, class, boundary and polygon evidence, and
 * onTagsComplete turns that evidence into a final clazz. isValid then accepts the clazz only when
 * its category agrees with the relation's type tag. All per-relation state lives in instance
 * fields, so these calls must run in that order for one relation before the next starts.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.primitives.Var;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default Handler for relations.
 */
public class DefaultRelationTagResolver implements RelationTagResolver {

    /**
     * Configuration keys with this prefix end in a number. That number becomes the flags of a
     * polygon whose tags match one of the listed tag sets.
     */
    public static final String PROP_POLYGON_PREFIX = "rtr.support.polygon.type.";

    private static final byte TYPE_NULL = 0;
    private static final byte TYPE_ROUTE = 1;
    private static final byte TYPE_RESTRICTION = 2;
    private static final byte TYPE_BOUNDARY = 3;
    private static final byte TYPE_POLYGON = 4;

    private static final byte SUBTYPE_BOUNDARY = 1;
    private static final byte SUBTYPE_LANDAREA = 2;
    private static final byte SUBTYPE_POSTAL = 4;

    private static final int VALUE_NULL = 0;

    // ---- per entity properties -----
    private byte relType;
    /**
     * Bit set of SUBTYPE_* values. Boundary and postal tags can both be present, which gives
     * combined values such as 3 or 5.
     */
    private byte subType;
    private byte clazz;
    private int flags;
    /**
     * Holds admin_level or postal_code_level, whichever came last, and is 0 if missing or not a
     * number.
     */
    private int value;
    private String name;
    private String code;
    /**
     * Set when an except tag names motorcar, which makes a restriction invalid.
     */
    private boolean excepted;

    // ---- config -----

    private Set<Byte> excludeClazzes = new HashSet<Byte>();

    /**
     * Name keys in rising priority: "name" first, then "name:<code>" for each preferred code in
     * configured order.
     */
    private String langNameKeys[] = null;

    // ---- derived from config -----
    private Map<String, Byte> mainTypeMap;
    private Map<String, Byte> routeClazzMap;
    private Map<String, Byte> restrictionClazzMap;
    /**
     * Holds two kinds of entries: a tag "key/value" mapped to its small index starting at 1, and a
     * key set built by makeKeySet mapped to the configured polygon number.
     */
    private Map<String, Integer> polygonTagMap;
    /**
     * Indexes of polygon tags seen on the current relation. Only the first nPolygonTags entries
     * are meaningful.
     */
    private int[] polygonTags;
    private int nPolygonTags;

    /**
     * Position in langNameKeys where the next name search starts, so only keys of higher priority
     * can replace the current name.
     */
    private int nextBetterNameKeyIndex;

    private boolean supportPolygons;
    private boolean supportBoundaries;
    private boolean supportRestrictions;
    private boolean supportRoutes;

    @Override
    public void onObj(String key, Object value) {
    }

    /**
     * Closes this Resolver.
     */
    @Override
    public void close() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    /**
     * Opens this Resolver using the given Configuration.
     */
    @Override
    public void open(Config config) {

        // Boolean.valueOf gives true only for "true" in any letter case, so any other text turns
        // the feature off.
        supportRestrictions = Boolean.valueOf(config.getProperty("rtr.support.restrictions", "true"));
        supportBoundaries = Boolean.valueOf(config.getProperty("rtr.support.boundaries", "false"));
        // With the default empty text, split yields a single empty entry that matches no route
        // type, so routes stay unsupported.
        String routeTypes[] = config.getProperty("rtr.support.route.types", "").split(",");
        for (int i = 0; i < routeTypes.length; i++) {
            routeTypes[i] = routeTypes[i].toLowerCase().trim();
        }
        Set<String> routeTypesSet = new HashSet<String>();
        for (String routeType : routeTypes) {
            routeTypesSet.add(routeType);
        }

        polygonTagMap = new HashMap<String, Integer>();
        polygonTags = new int[256];
        initCustomPolygonTags(config.getProps());
        // Polygon matching is active only if at least one prefixed polygon property produced a
        // tag.
        supportPolygons = !polygonTagMap.isEmpty();

        mainTypeMap = new HashMap<String, Byte>();
        mainTypeMap.put("route", TYPE_ROUTE);
        mainTypeMap.put("restriction", TYPE_RESTRICTION);
        mainTypeMap.put("restriction:motorcar", TYPE_RESTRICTION);
        mainTypeMap.put("boundary", TYPE_BOUNDARY);
        mainTypeMap.put("land_area", TYPE_BOUNDARY);
        mainTypeMap.put("multipolygon", TYPE_POLYGON);

        routeClazzMap = new HashMap<String, Byte>();
        if (routeTypesSet.contains("road")) {
            routeClazzMap.put("road", CLAZZ_ROUTE_ROAD);
        }
        if (routeTypesSet.contains("hiking")) {
            routeClazzMap.put("hiking", CLAZZ_ROUTE_HIKING);
        }
        if (routeTypesSet.contains("bicycle")) {
            routeClazzMap.put("bicycle", CLAZZ_ROUTE_BICYCLE);
        }
        if (routeTypesSet.contains("mtb")) {
            routeClazzMap.put("mtb", CLAZZ_ROUTE_MTB);
        }
        if (routeTypesSet.contains("ski")) {
            routeClazzMap.put("ski", CLAZZ_ROUTE_SKI);
        }
        if (routeTypesSet.contains("horse")) {
            routeClazzMap.put("horse", CLAZZ_ROUTE_HORSE);
        }
        if (routeTypesSet.contains("bus")) {
            routeClazzMap.put("bus", CLAZZ_ROUTE_BUS);
        }
        if (routeTypesSet.contains("train")) {
            routeClazzMap.put("train", CLAZZ_ROUTE_TRAIN);
        }
        if (routeTypesSet.contains("railway")) {
            routeClazzMap.put("railway", CLAZZ_ROUTE_RAILWAY);
        }
        if (routeTypesSet.contains("subway")) {
            routeClazzMap.put("subway", CLAZZ_ROUTE_SUBWAY);
        }
        if (routeTypesSet.contains("tram")) {
            routeClazzMap.put("tram", CLAZZ_ROUTE_TRAM);
        }
        if (routeTypesSet.contains("ferry")) {
            routeClazzMap.put("ferry", CLAZZ_ROUTE_FERRY);
        }
        if (routeTypesSet.contains("shuttle_train")) {
            routeClazzMap.put("shuttle_train", CLAZZ_ROUTE_SHUTTLETRAIN);
        }
        supportRoutes = !routeClazzMap.isEmpty();

        restrictionClazzMap = new HashMap<String, Byte>();
        if (supportRestrictions) {
            // RESTRICTION
            restrictionClazzMap.put("no_left_turn", CLAZZ_RESTRICTION_NO_LEFT_TURN);
            restrictionClazzMap.put("no_right_turn", CLAZZ_RESTRICTION_NO_RIGHT_TURN);
            restrictionClazzMap.put("no_straight_on", CLAZZ_RESTRICTION_NO_STRAIGHT_ON);
            restrictionClazzMap.put("no_u_turn", CLAZZ_RESTRICTION_NO_U_TURN);
            restrictionClazzMap.put("only_left_turn", CLAZZ_RESTRICTION_ONLY_LEFT_TURN);
            restrictionClazzMap.put("only_right_turn", CLAZZ_RESTRICTION_ONLY_RIGHT_TURN);
            restrictionClazzMap.put("only_straight_on", CLAZZ_RESTRICTION_ONLY_STRAIGHT_ON);
            restrictionClazzMap.put("no_entry", CLAZZ_RESTRICTION_NO_ENTRY);
            restrictionClazzMap.put("no_exit", CLAZZ_RESTRICTION_NO_EXIT);
        }

        // Entries are parsed with Byte.valueOf, so each must lie between -128 and 127. A class
        // with the high bit set, such as 0x80, must be written as its negative byte value, or a
        // NumberFormatException ends open.
        String strExcludeClazzes = config.getProperty("rtr.exclude.clazzes");
        if (strExcludeClazzes != null) {
            String[] clazzes = strExcludeClazzes.split(",");
            for (int i = 0; i < clazzes.length; i++) {
                excludeClazzes.add(Byte.valueOf(clazzes[i].trim()));
            }
        }

        String strLangCodes = config.getProperty("rtr.preferredLangCodes");
        int nLangNameKeys = 0;
        langNameKeys = new String[100];
        langNameKeys[nLangNameKeys++] = "name";
        if (strLangCodes != null) {
            for (String code : strLangCodes.split(",")) {
                code = code.trim().toLowerCase();
                if (!"".equals(code)) {
                    langNameKeys[nLangNameKeys++] = "name:" + code;
                }
            }
        }
        // Trims the buffer to the keys actually filled. With "de,en" the keys are name, name:de,
        // name:en.
        langNameKeys = Arrays.copyOf(langNameKeys, nLangNameKeys);
    }

    /**
     * Call this before parsing tags.
     */
    @Override
    public void onTags(long entityId) {
        clazz = VALUE_NULL;
        flags = VALUE_NULL;
        relType = TYPE_NULL;
        subType = TYPE_NULL;
        value = VALUE_NULL;
        name = null;
        // Starting at 0 lets any name key set the first name of each relation.
        nextBetterNameKeyIndex = 0;
        code = null;
        excepted = false;
        nPolygonTags = 0;
    }

    /**
     * Parse tags.
     */
    @Override
    public void onTag(String key, String value) {

        if (key.startsWith("name")) {
            // Example with keys name, name:de, name:en: name:en sets the index to 3, so a later
            // name:de is not found and cannot override it. The last configured language wins
            // whatever the tag order, and "name" is used only as a fallback. Other keys starting
            // with "name" match nothing and are dropped.
            for (int i = nextBetterNameKeyIndex; i < langNameKeys.length; i++) {
                if (key.equals(langNameKeys[i])) {
                    this.name = value;
                    nextBetterNameKeyIndex = i + 1;
                    break;
                }
            }
            return;
        }

        // Unknown type values leave relType unchanged, so the relation stays TYPE_NULL and later
        // fails isValid.
        if ("type".equals(key)) {
            Byte relType = mainTypeMap.get(value);
            if (relType != null) {
                this.relType = relType;
            }
            return;
        }

        if (supportRoutes && "route".equals(key)) {
            Byte routeType = routeClazzMap.get(value);
            if (routeType != null) {
                this.clazz = routeType;
            }
            return;
        }

        if (supportRestrictions) {
            if ("restriction".equals(key)) {
                Byte restrictionType = restrictionClazzMap.get(value);
                if (restrictionType != null) {
                    this.clazz = restrictionType;
                }
                return;
            }
            if ("except".equals(key)) {
                // Any except value containing motorcar, such as "psv;motorcar", marks the
                // restriction as not applying to cars.
                this.excepted = value.contains("motorcar");
                return;
            }
        }

        if (supportBoundaries) {
            if ("boundary".equals(key)) {
                if ("administrative".equals(value)) {
                    // OR-ing lets boundary=administrative and boundary=postal_code on one relation
                    // combine to 5.
                    this.subType |= SUBTYPE_BOUNDARY;
                } else if ("postal_code".equals(value)) {
                    this.subType |= SUBTYPE_POSTAL;
                }
            }

            else if ("land_area".equals(key)) {
                if ("administrative".equals(value)) {
                    this.subType |= SUBTYPE_LANDAREA;
                }
            } else if ("admin_level".equals(key)) {
                this.value = parseInt(value);
            } else if ("postal_code_level".equals(key)) {
                this.value = parseInt(value);
            } else if ("postal_code".equals(key)) {
                this.code = value;
            }
        }

        if (supportPolygons) {
            // This branch has no early return, so boundary tags also reach polygon matching. The
            // lookup key has the form "key/value", which is how the configured tags must be
            // written.
            Integer itag = polygonTagMap.get(key + "/" + value);
            if (itag != null) {
                this.polygonTags[this.nPolygonTags++] = itag;
            }
        }
    }

    /**
     * Any parse failure, including null, gives 0, and onTagsComplete treats 0 as a missing level.
     */
    private int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return VALUE_NULL;
        }
    }

    /**
     * Call this after parsing tags.
     */
    @Override
    public void onTagsComplete() {

        if (TYPE_RESTRICTION == this.relType) {
            this.name = null;
        } else if ((TYPE_BOUNDARY == this.relType) || (TYPE_POLYGON == this.relType)) {
            // subType is compared exactly, so an admin boundary also tagged as land area falls to
            // the combined case below, not this one. Levels without a case leave clazz at 0.
            if (SUBTYPE_BOUNDARY == this.subType) {
                switch (this.value) {
                    case 2:
                        this.clazz = CLAZZ_BOUNDARY_ADMIN_COUNTRY;
                        break;
                    case 4:
                        this.clazz = CLAZZ_BOUNDARY_ADMIN_STATE;
                        break;
                    case 5:
                        this.clazz = CLAZZ_BOUNDARY_ADMIN_DISTRICT;
                        break;
                    case 6:
                        this.clazz = CLAZZ_BOUNDARY_ADMIN_METROPOLE;
                        break;
                    case 8:
                        this.clazz = CLAZZ_BOUNDARY_ADMIN_TOWN;
                        break;
                    case 10:
                        this.clazz = CLAZZ_BOUNDARY_ADMIN_SUBURB;
                        break;
                }
            } else if (SUBTYPE_LANDAREA == this.subType) {
                switch (this.value) {
                    case 2:
                        this.clazz = CLAZZ_BOUNDARY_LANDAREA_COUNTRY;
                        break;
                    case 4:
                        this.clazz = CLAZZ_BOUNDARY_LANDAREA_STATE;
                        break;
                }
            } else if ((SUBTYPE_BOUNDARY + SUBTYPE_LANDAREA) == this.subType) {
                switch (this.value) {
                    case 2:
                        this.clazz = CLAZZ_BOUNDARY_ADMIN_COUNTRY_LANDAREA;
                        break;
                    case 4:
                        this.clazz = CLAZZ_BOUNDARY_ADMIN_STATE_LANDAREA;
                        break;
                }
            } else if (SUBTYPE_POSTAL == this.subType) {
                // A postal boundary counts only without a level or at level 8, and its name is
                // replaced by the postal code.
                if ((VALUE_NULL == this.value) || (8 == this.value)) {
                    this.clazz = CLAZZ_BOUNDARY_POSTAL;
                    this.name = this.code;
                }
            } else if ((SUBTYPE_BOUNDARY + SUBTYPE_POSTAL) == this.subType) {
                if ((VALUE_NULL == this.value) || (8 == this.value)) {
                    this.clazz = CLAZZ_BOUNDARY_ADMIN_TOWN_POSTAL;
                    // Example: postal_code=12345 and name=Foo give the name "12345 Foo".
                    this.name = this.code + " " + this.name;
                }
            } else if (TYPE_POLYGON == this.relType) {
                if (this.nPolygonTags > 0) {
                    // Only the tags collected for this relation are used, and the set must equal a
                    // configured tag set exactly to match. Extra or missing polygon tags give no
                    // class.
                    int arr[] = Arrays.copyOf(this.polygonTags, this.nPolygonTags);
                    String key = makeKeySet(arr);
                    Integer val = polygonTagMap.get(key);
                    if (val != null) {
                        this.clazz = CLAZZ_POLYGON;
                        this.flags = val;
                    }
                }
            }
        }

        // Runs after every branch, so an excluded class becomes 0 and isValid then rejects it.
        if (excludeClazzes != null && excludeClazzes.contains(clazz)) {
            clazz = 0;
        }
    }

    /**
     * Valid if the clazz type matches the relation type.
     */
    @Override
    public boolean isValid() {

        // Clears the low four bits to get the category. Example: clazz (byte)0x93 widens to
        // 0xFFFFFF93, the AND gives 0xFFFFFF90, and the cast back gives (byte)0x90, the route
        // case.
        byte clazzType = (byte) (~0xf & this.clazz);

        switch (clazzType) {
            case (byte) 0x80 /* restriction */:
                return ((TYPE_RESTRICTION == this.relType) & !this.excepted);
            case (byte) 0x90 /* route */:
                return (TYPE_ROUTE == this.relType);
            case (byte) 0xc0 /* boundary + landarea */:
                return ((TYPE_BOUNDARY == this.relType) || (TYPE_POLYGON == this.relType));
            case (byte) 0xd0 /* polygon */:
                return (TYPE_POLYGON == this.relType);
            default:
                return false;
        }
    }

    @Override
    public Var<?> getCustom() {
        return null;
    }

    /**
     * Example: prefix + "7" = "landuse/forest;natural/wood,leisure/park" gives landuse/forest
     * index 1 and natural/wood and leisure/park indexes 2 and 3. It then maps the key sets of {1}
     * and {2,3} to 7. Tags are shared across properties through the same map.
     */
    private void initCustomPolygonTags(Props props) {

        int idxs[] = new int[256];
        int nextIdx = 1;

        for (String propKey : props) {

            if (propKey.startsWith(PROP_POLYGON_PREFIX)) {

                // The suffix must be an integer, or Integer.valueOf throws and open fails.
                int clazz = Integer.valueOf(propKey.substring(PROP_POLYGON_PREFIX.length()));
                String propValue = props.getProperty(propKey);

                String[] tagSets = propValue.split(";");

                for (String tagSet : tagSets) {

                    // build key-list for the current tag set
                    String tags[] = tagSet.split(",");

                    int nTags = tags.length;
                    for (int i = 0; i < nTags; i++) {

                        String key = tags[i].trim();
                        // A tag already seen in an earlier set or property keeps its index, so
                        // equal tags always give equal indexes.
                        Integer idx = polygonTagMap.get(key);
                        if (null == idx) {
                            idx = nextIdx++;
                            polygonTagMap.put(key, idx);
                        }
                        idxs[i] = idx;
                    }

                    // A tag set with a single tag maps to the same number as a relation carrying
                    // just that polygon tag.
                    String key = makeKeySet(Arrays.copyOf(idxs, nTags));
                    polygonTagMap.put(key, clazz);

                }

            }
        }
    }

    /**
     * Builds the lookup text by prefixing each index with "@". Such keys cannot clash with tag
     * entries, which are looked up as "key/value".
     */
    private String makeKeySet(int[] arr) {

        String s = "";
        // Removing duplicate indexes makes a repeated tag count once, in both the configured sets
        // and the collected relation tags.
        arr = ArrayUtils.intArrayDistinct(arr);
        for (int i = 0; i < arr.length; i++) {
            s += "@" + arr[i];
        }
        return s;

    }
}
