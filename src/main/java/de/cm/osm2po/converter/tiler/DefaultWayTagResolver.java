/*
 * Turns the tags of one OSM way into a class, a speed, access flag bits, a oneway type and a
 * display name, driven by properties that start with "wtr.". open must run first: it gives each
 * name in the flag list its own bit and parses the final masks, the polygon mask and the list of
 * max-speed tags. It also fills tagDesk with allow, deny and main-tag entries keyed by tag key or
 * key.value, and a list of regexes that point at tagDesk keys. For each way, onTags clears the
 * per-way state, onTag is called once per tag and only adds to that state, and the getters then
 * read the result.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DefaultWayTagResolver implements WayTagResolver {

    private static final String PREFIX = "wtr.";
    private static final int PREFIX_LEN = PREFIX.length();
    /**
     * After "wtr.allow.", "wtr.deny." or "wtr.tag.", a key starting with '@' takes its regex from
     * another property, so "wtr.allow.@x" reads the regex from property "x".
     */
    private static final char CFX_PATTERN = '@'; // Char Trennzeichen
    /**
     * onTag joins tag key and value as "key/value" before matching regexes against it.
     */
    private static final char KV_DELIM = '/'; // Char Trennzeichen
    private static final String CFX_DENY = "deny."; // Config Postfix deny
    private static final String CFX_ALLOW = "allow."; // Config Postfix allow
    private static final String CFX_MAINTAG = "tag."; // Config Postfix main tag

    /**
     * The three map-key prefixes keep allow, deny and main-tag entries for the same tag apart in
     * tagDesk.
     */
    private static final String MKX_DENY = "-"; // Mapkey Prefix deny
    private static final String MKX_ALLOW = "+"; // Mapkey Prefix allow
    private static final String MKX_TAG = "*"; // Mapkey Prefix main tag

    /**
     * A PatternEntry holds a Regex and a List of tagDesk keys whose values
     * are applied when a key/value pair matches the regex while iterating
     * over OSM-Tags.
     */
    private static class PatternEntry {
        // zeigt auf ein Pattern und eine liste von tagDesk-Keys
        // mit denen das Pattern matchte (irgendein entity,
        // key-value matchete das Pattern)
        private List<String> keyList = new ArrayList<String>(1);
        private Pattern pattern;

        public PatternEntry(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            return keyList + "=" + pattern;
        }

        public void addKey(String key) {
            keyList.add(key);
        }
    }

    /**
     * Each name in wtr.flagList gets the bit of its position, so "foot,bike,car" gives foot=1,
     * bike=2, car=4.
     */
    private Map<String, Integer> flags = new HashMap<String, Integer>();

    /**
     * Values are Integer bit sets for "+" and "-" keys and int[] parameter sets for "*" keys, e.g.
     * "+highway.track" or "*highway".
     */
    private Map<String, Object> tagDesk = new HashMap<String, Object>();

    private List<PatternEntry> patternList = new ArrayList<PatternEntry>();

    /**
     * Both are ORed across all tags of a way; getFlags removes the denied bits from the allowed
     * ones.
     */
    private int accessAllowedBits;
    private int accessDeniedBits;

    /**
     * Lowest main-tag level seen for the current way; MAX_VALUE means no main tag yet, so the
     * first one always applies.
     */
    private int lastMainTypeLevel = Integer.MAX_VALUE;

    /**
     * isValid accepts a way when every bit of at least one of these masks is set.
     */
    private int[] finalMasks;
    private int nFinalMasks;
    private int polyMask;

    private boolean isRail;

    /**
     * Max-speed tag keys in configured order; lastMaxSpeedTagsIndex is the position after the last
     * one parsed, and onMainTag treats 0 as "no explicit speed yet".
     */
    private String[] maxSpeedTags;
    private int lastMaxSpeedTagsIndex;

    /**
     * When true, isValid skips the class and mask checks.
     */
    private boolean trustValid;

    // Properties - see onTags()
    private String name;
    private String ref;
    /**
     * Set by highway=motorway so that getName puts the ref in front of the name.
     */
    private boolean isRefLeadingName;
    private byte clazz;
    private int oneWay;
    private boolean isRoundabout;
    private int kmh;
    private Var<?> custom;

    /**
     * Extracts the Tag configuration.
     */

    @Override
    public void open(Config config) {

        // flagList sieht so aus: flagList=foot,bike,car

        String flagList = config.getProperty("wtr.flagList");
        // With no flagList property no names exist and every flag must be given as a number; Java
        // masks the shift count, so a 33rd name would get bit 1 again.
        String[] strFlags = null == flagList ? new String[0] : flagList.split(",");
        for (int i = 0; i < strFlags.length; i++)
            flags.put(strFlags[i].trim(), Integer.valueOf(1 << (i)));

        // finalMask lists alternatives separated by ',', each a '|'-joined flag set, so
        // "car,foot|bike" gives masks 4 and 3. flagList must already be parsed, because flags2int
        // resolves the names.
        nFinalMasks = 0;
        String strFinalMask = config.getProperty("wtr.finalMask");
        if (strFinalMask != null) {
            if (strFinalMask.indexOf('&') != -1)
                throw new RuntimeException(
                        "format of finalMask has changed!\nUse '|' instead of '&' and ',' instead of '|'");
            String[] masks = strFinalMask.split(",");
            nFinalMasks = masks.length;
            finalMasks = new int[nFinalMasks];
            for (int i = 0; i < nFinalMasks; i++)
                finalMasks[i] = flags2int(masks[i]);
        }

        // A missing property gives false, since Boolean.valueOf(null) is false.
        trustValid = Boolean.valueOf(config.getProperty("wtr.trustValid"));

        String strPolyFlags = config.getProperty("wtr.polyMask");
        // Without wtr.polyMask the mask stays 0 and isPolygon is always false.
        if (strPolyFlags != null)
            polyMask = flags2int(strPolyFlags);

        // If this property is absent, maxSpeedTags stays null and onTag parses no speed at all.
        String strMaxSpeedTags = config.getProperty("wtr.maxSpeedTags");
        if (strMaxSpeedTags != null) {
            String[] tags = strMaxSpeedTags.split(",");
            maxSpeedTags = new String[tags.length];
            for (int i = 0; i < tags.length; i++)
                maxSpeedTags[i] = tags[i].trim();
        }

        // Keys such as "wtr.allow.highway.track" become tagDesk entries like "+highway.track".
        // Other "wtr." keys such as flagList fall through all branches, and keys with empty values
        // are skipped.
        for (String key : config) {
            if (!key.startsWith(PREFIX))
                continue;
            String value = config.getProperty(key);
            if ("".equals(value) || null == value)
                continue;

            String keyWihoutPrefix = key.substring(PREFIX_LEN);
            if (keyWihoutPrefix.startsWith(CFX_ALLOW)) {
                String mapKey = keyWihoutPrefix.substring(CFX_ALLOW.length());
                tagDesk.put(MKX_ALLOW + mapKey, flags2int(value));
                registerPattern(MKX_ALLOW, mapKey, config);
            } else if (keyWihoutPrefix.startsWith(CFX_DENY)) {
                String mapKey = keyWihoutPrefix.substring(CFX_DENY.length());
                tagDesk.put(MKX_DENY + mapKey, flags2int(value));
                registerPattern(MKX_DENY, mapKey, config);
            } else if (keyWihoutPrefix.startsWith(CFX_MAINTAG)) {
                String mapKey = keyWihoutPrefix.substring(CFX_MAINTAG.length());
                tagDesk.put(MKX_TAG + mapKey, mainTagParams2objArr(value));
                registerPattern(MKX_TAG, mapKey, config);
            }
        }
    }

    /**
     * Acts only on '@' keys. Entries with an identical regex text are merged, so one match can
     * apply several tagDesk keys. patternList keeps first-registration order, which matters
     * because onTag applies only the first matching regex. A missing or invalid regex is logged
     * and skipped.
     */
    private void registerPattern(String keyPrefix, String key, Config config) {
        Log log = config.getLog();
        if (key.charAt(0) == CFX_PATTERN) {
            // wenn Pattern, dann in die patternList eintragen
            String strPattern = config.getProperty(key.substring(1));
            if (null == strPattern) {
                log.warn("Pattern for '" + key + "' not declared");
                return;
            }
            try {
                Pattern pattern = Pattern.compile(strPattern);
                PatternEntry patternEntry = null;
                for (PatternEntry pe : patternList)
                    // Pattern ist schon registriert - nur an
                    // keyList anhängen
                    if (pe.pattern.toString().equals(pattern.toString())) {
                        patternEntry = pe;
                        break;
                    }
                if (null == patternEntry) {
                    // Pattern neu in die patternList eintragen
                    patternEntry = new PatternEntry(pattern);
                    patternList.add(patternEntry);
                }
                patternEntry.addKey(keyPrefix + key);
            } catch (PatternSyntaxException pse) {
                log.error("Wrong Pattern: '" + strPattern + "'\n"
                        + Log.translateError(pse, 3));
            }
        }
    }

    /**
     * "2,11,100,car|bike" becomes [2, 11, 100, 6]: level, class, speed and allowed flags. Fewer
     * values give a shorter array, and values after the fourth are parsed but onMainTag has no
     * case for them.
     */
    private int[] mainTagParams2objArr(String paramsCsv) {
        // CSV-Parameter:
        // 0) Level - nur ein niedrigerer Level überschreibt den bisherigen
        // 1) clazz (1 .. 127)
        // 2) kmh
        // 3) Flags, mit '|' verknüpft

        String[] params = paramsCsv.split(",");

        int paramsCount = params.length;

        int[] intVals = new int[paramsCount];

        for (int i = 0; i < paramsCount; i++) {
            int intVal = 0;
            if (i == 3) {
                intVal = flags2int(params[i]);
            } else {
                intVal = Integer.valueOf(params[i].trim());
            }
            intVals[i] = intVal;

        }
        return intVals;
    }

    /**
     * Converts flags to their bit value.
     * 
     * @param flags
     *            '|' concatenated flags of flaglist or numbers (decimal, 0x...)
     * @return result of bitwise OR
     */

    private int flags2int(String flags) {
        // Each part is first looked up as a flag name and otherwise read by Integer.decode, so
        // "car|0x10" gives 4|16 = 20. Any failure, including an empty part, is rethrown as
        // IllegalArgumentException.
        try {
            String[] flagsArr = flags.split("\\|");
            int flagsValue = 0;
            for (int i = 0; i < flagsArr.length; i++) {
                String flag = flagsArr[i].trim();
                Integer flagListVal = this.flags.get(flag);
                int bits = null == flagListVal ? Integer.decode(flag) : flagListVal.intValue();
                flagsValue |= bits;
            }
            return flagsValue;
        } catch (Throwable t) {
            throw new IllegalArgumentException("Flag(s) '" + flags + "' not declared");
        }
    }

    @Override
    public void onTags(long entityId) {
        // Must be called before the tags of each way, because onTag only adds to these fields.
        name = null;
        ref = null;
        isRefLeadingName = false;
        clazz = CLAZZ_NULL;
        oneWay = ONEWAY_NO;
        kmh = 0;
        isRail = false;
        isRoundabout = false;
        custom = null;
        accessDeniedBits = FLAGS_NULL;
        accessAllowedBits = FLAGS_NULL;
        lastMainTypeLevel = Integer.MAX_VALUE;
        lastMaxSpeedTagsIndex = FLAGS_NULL;
    }

    @Override
    public void onTag(String key, String value) {
        // Default-Behandlung, diesen values wird nicht
        // nachgeschaut.
        if (null == key)
            key = "";
        if ("name".equals(key))
            name = value;
        else if ("ref".equals(key))
            ref = value;
        else if ("oneway".equals(key)) {
            // Boolean.valueOf accepts "true" in any case. A value such as "yes;no" falls to the
            // startsWith branch and gives ONEWAY_YES_UNKNOWN, while "no" leaves oneWay unchanged.
            if ("yes".equals(value) || "1".equals(value) || Boolean.valueOf(value))
                oneWay = ONEWAY_YES;
            else if ("-1".equals(value) || "reverse".equals(value))
                oneWay = ONEWAY_YES_REVERSED;
            else if (value.startsWith("yes") || value.startsWith("true"))
                oneWay = ONEWAY_YES_UNKNOWN;
        } else if ("junction".equals(key) && "roundabout".equals(value))
            isRoundabout = true;
        else if ("highway".equals(key) && "motorway".equals(value)) {
            isRefLeadingName = true;
        } else if ("railway".equals(key) && "rail".equals(value)) {
            isRail = true;
        } else if (maxSpeedTags != null) {
            // check if maxspeed is needed (referenced in config file)
            for (int i = lastMaxSpeedTagsIndex; i < maxSpeedTags.length; i++) {
                if (maxSpeedTags[i].equals(key))
                    try {
                        String v = value.trim().toLowerCase();
                        boolean isMph = false;
                        if (v.endsWith("mph")) {
                            v = v.substring(0, v.length() - 3).trim();
                            isMph = true;
                        } else if (v.endsWith("kmh")) {
                            v = v.substring(0, v.length() - 3).trim();
                        }
                        // "50 mph" becomes 50, and 50 * 1.609344 = 80.47 is cast back to 80 by the
                        // compound assignment. A value such as "none" throws, is ignored, and the
                        // index stays unchanged.
                        kmh = Integer.parseInt(v);
                        if (isMph)
                            kmh *= 1.609344;
                        lastMaxSpeedTagsIndex = i + 1;
                        break;
                    } catch (Exception ignore) {
                    }
            }
        }

        // The exact key.value entries are tried first. Only when none of the three exists does the
        // code fall back to the key-only entries, e.g. "*highway" for highway=track.
        int[] mainParams = (int[]) tagDesk.get(MKX_TAG + key + '.' + value);
        Integer allowFlags = (Integer) tagDesk.get(MKX_ALLOW + key + '.' + value);
        Integer denyFlags = (Integer) tagDesk.get(MKX_DENY + key + '.' + value);

        if (mainParams == null && allowFlags == null && denyFlags == null) {
            mainParams = (int[]) tagDesk.get(MKX_TAG + key); // hier
            // nach
            // Paramsatz
            // abfragen
            allowFlags = (Integer) tagDesk.get(MKX_ALLOW + key); // hier
            // nach
            // Bits
            // abfragen
            denyFlags = (Integer) tagDesk.get(MKX_DENY + key); // hier
            // nach Bits
            // abfragen
        }

        // Deny bits are ORed like allow bits, so a deny from any tag removes that flag whatever
        // the tag order.
        if (mainParams != null) {
            onMainTag(mainParams); // hier nach Paramsatz puffern
        }

        if (allowFlags != null) {
            accessAllowedBits |= allowFlags; // hier nach Bits puffern
        }

        if (denyFlags != null) {
            accessDeniedBits |= denyFlags; // hier nach Bits puffern
        }

        // Regexes must match the whole "key/value" string and apply on top of the direct lookups
        // above. tagDesk keys without a value are skipped.
        if (!patternList.isEmpty()) {
            // Da das Ziel der Abfrage hier so klar ist, wurde der
            // Pufferung weiter
            // oben gemeinsam behandelt
            String kv = key + KV_DELIM + value;
            for (PatternEntry pe : patternList) {
                if (pe.pattern.matcher(kv).matches()) {
                    for (String k : pe.keyList) {
                        Object obj = tagDesk.get(k);
                        if (obj != null)
                            if (k.startsWith(MKX_ALLOW))
                                accessAllowedBits |= (Integer) obj;
                            else if (k.startsWith(MKX_DENY))
                                accessDeniedBits |= (Integer) obj;
                            else if (k.startsWith(MKX_TAG)) {
                                onMainTag((int[]) obj);
                            }
                    }
                    // nur das erste passende Pattern wird angewendet
                    break;
                }
            }
        }
    }

    @Override
    public void onObj(String key, Object value) {
        // Values that are not a Var are ignored, so custom stays null.
        if (TAG_CUSTOM.equals(key)) {
            if (value instanceof Var<?>)
                this.custom = (Var<?>) value;
        }

    }

    // hier werden Props verifiziert, die über das map-Verfahren
    // kommen
    private void onMainTag(int[] params) {
        // A lower level replaces class and speed, e.g. level 5 then level 3 gives the level-3
        // class. On an equal or higher level, i jumps to 2 and the loop's i++ goes straight to the
        // flags, so those tags only add allowed bits.
        for (int i = 0; i < params.length; i++) {
            int intVal = params[i];
            switch (i) {
            case 0:
                if (intVal >= lastMainTypeLevel) {
                    i = 2; // hier aussteigen weil kein Setzen von
                    // MainType nötig
                } else {
                    lastMainTypeLevel = intVal;
                }
                break;
            case 1:
                // A class outside 1..127 stops the conversion with a RuntimeException.
                if (intVal < 1 || intVal > 127)
                    throw new RuntimeException("Clazz must be a positive byte value between 1 and 127");
                clazz = (byte) intVal;
                break;
            case 2:
                // When a max-speed tag arrives after the main tag, it still overwrites kmh in
                // onTag, so the explicit speed wins whatever the tag order.
                if (0 == lastMaxSpeedTagsIndex)
                    kmh = intVal; // an explicit maxspeed wins
                break;
            case 3:
                accessAllowedBits |= (intVal);
                break;
            }
        }
    }

    @Override
    public String getName() {
        // Falls back to ref, which may also be null. For a motorway with ref "A 7" and name "X",
        // the result is "A 7 - X".
        if (null == name)
            return ref;
        if (ref != null && isRefLeadingName)
            return ref + " - " + name;
        return name;
    }

    @Override
    public Var<?> getCustom() {
        return custom;
    }

    @Override
    public int getFlags() {
        // With allowed car|bike = 6 and denied bike = 2, the result is 4.
        int flags = accessAllowedBits & (~accessDeniedBits);
        return flags;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    /**
     * @return 0, no special oneway signs <br/>
     *         1, defined oneway forward <br/>
     *         -1, defined oneway backward <br/>
     *         2, roundabout (for untagged oneways) <br/>
     *         IMPORTANT NOTE:<br/>
     *         This returns <b>not constantly</b> -2, in a case of a wrong
     *         oneway-Tag
     */
    @Override
    public int getOneWayType() {
        // An explicit oneway tag takes precedence. A roundabout only upgrades ONEWAY_NO, and it
        // writes that into the field, so the result stays until the next onTags.
        if (ONEWAY_NO == oneWay && isRoundabout)
            oneWay = ONEWAY_YES_ROUNDABOUT;
        return oneWay;
    }

    @Override
    public boolean isValid() {
        if (trustValid)
            return true;
        // A class is always required. Without final masks any non-empty flag set is enough; with
        // masks, for example masks 4 and 3 with flags 5, the first mask passes because 4 & 5 == 4.
        if (CLAZZ_NULL == clazz)
            return false;
        int flags = getFlags();
        // wenn nicht gegen flags geprüft werden soll oder
        // flags nicht null sind, OK
        if (0 == nFinalMasks && flags != FLAGS_NULL)
            return true;
        for (int i = 0; i < nFinalMasks; i++) {
            int finalMask = finalMasks[i];
            if ((finalMask & flags) == finalMask)
                return true;
        }
        return false;
    }

    @Override
    public int getSpeedInKmh() {
        return kmh;
    }

    /**
     * There is nothing to finish here, since onTag computes everything as the tags arrive.
     */
    @Override
    public void onTagsComplete() {
    }

    @Override
    public boolean isLevelCrossing() {
        return isRail;
    }

    @Override
    public boolean isPolygon() {
        // Every polyMask bit must be present in the way's final flags.
        return polyMask != 0 && (getFlags() & polyMask) == polyMask;
    }

    @Override
    public boolean isRoundabout() {
        return isRoundabout;
    }

    /**
     * open acquires nothing, so there is nothing to release.
     */
    @Override
    public void close() {
    }

}
