/*
 * Callback contract for resolving an entity's tags: onTags starts an entity, onTag and onObj
 * deliver its tags, onTagsComplete ends it, and the getters then report the results.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.Var;

public interface TagResolver {

    byte CLAZZ_NULL = 0;
    int FLAGS_NULL = 0;

    void open(Config config);

    void close();

    void onTags(long entityId);

    void onTag(String key, String value);

    void onObj(String key, Object value);

    void onTagsComplete();

    boolean isValid();

    int getFlags();

    byte getClazz();

    String getName();

    Var<?> getCustom();

    public static final String TAG_CUSTOM = "custom";
}
