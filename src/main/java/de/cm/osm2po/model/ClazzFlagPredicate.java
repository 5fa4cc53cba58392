package de.cm.osm2po.model;

import de.cm.osm2po.misc.ArrayUtils;

/**
 * Class to check for pairs of clazz and flags.
 * Usable for filtering data sets.
 */
public final class ClazzFlagPredicate {

    private int flags;
    private boolean[] clazzes;

    /**
     * Instance a predicate.<br/>
     * The <code>strClazzes</code> must be a comma separated string of
     * decimal clazz codes. Any <code>null</code> or empty stings
     * denote that any clazz match.
     */
    public ClazzFlagPredicate(String strFlags, String strClazzes) {
        clazzes = ArrayUtils.csvBytesToBooleanArray(strClazzes);
        if (strFlags != null) {
            flags = Integer.valueOf(strFlags.trim());
        }
    }

    /**
     * Instance a predicate.<br/>
     * The int flags denote the scanned bits. If no clazz is specified
     * than any clazz match.
     */
    public ClazzFlagPredicate(int flags, byte... clazzes) {
        this.flags = flags;
        if (clazzes != null && clazzes.length > 0) {
            this.clazzes = new boolean[256];
            for (byte clazz : clazzes) {
                int index = clazz + 128;
                this.clazzes[index] = true;
            }
        }
    }

    /**
     * @return true if both the clazz and the flags of the object match.
     */
    public final boolean matches(OsmObject<?> osmObject) {
        return matches(osmObject.getClazz()) && matches(osmObject.getFlags());
    }

    public final boolean matches(int flags) {
        return 0 == this.flags || (flags & this.flags) != 0;
    }

    public final boolean matches(byte clazz) {
        return null == clazzes || clazzes[clazz + 128];
    }

}
