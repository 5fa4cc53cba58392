/*
 * Assigns a node class from configured tag combinations. open reads ntr.clazz.<n> properties,
 * numbers each key/value tag, and maps each combination of tag numbers to class n in one shared
 * map. onTag collects the numbers of a node's matching tags, and onTagsComplete looks up their
 * combination unless a clazz tag has already set the class. Plain name, clazz and flags tags are
 * stored as values.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Props;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimpleNodeTagResolver extends DefaultNodeTagResolver {

    public static final String PROP_PREFIX_CLAZZ = "ntr.clazz.";

    private Map<String, Integer> tagMap;
    private int[] tags;
    private int nTags;

    private String name;
    private byte clazz;
    private int flags;

    @Override
    public void open(Config config) {
        super.open(config);
        tagMap = new HashMap<String, Integer>();
        tags = new int[256];
        initTags(config.getProps());
    }

    @Override
    public void onTags(long entityId) {
        super.onTags(entityId);
        nTags = 0;
        clazz = CLAZZ_NULL;
        flags = FLAGS_NULL;
        name = null;
    }

    @Override
    public void onTagsComplete() {

        super.onTagsComplete();

        // An explicit clazz tag wins here; with no matched tags the class stays CLAZZ_NULL.
        if (CLAZZ_NULL == clazz && nTags > 0) {
            int[] arr = Arrays.copyOf(tags, nTags);
            String key = makeKeySet(arr);
            Integer val = tagMap.get(key);
            if (val != null) {
                clazz = val.byteValue();
            }
        }
    }

    @Override
    public void onTag(String key, String value) {
        super.onTag(key, value);
        // Configured tags are stored as key/value text, so a config entry must use that form to
        // match. A matched tag is not also checked as name, clazz or flags.
        Integer itag = tagMap.get(key + "/" + value);
        if (itag != null) {
            tags[nTags++] = itag;
        } else if ("name".equals(key)) {
            this.name = value;
        } else if ("clazz".equals(key)) {
            clazz = (byte) Integer.parseInt(value);
        } else if ("flags".equals(key)) {
            flags = (int) Long.parseLong(value);
        }
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public String getName() {
        // Falls back to a plain name tag only when the parent yields null.
        String nam = super.getName();
        if (null == nam)
            nam = this.name;
        return nam;
    }

    private void initTags(Props props) {
        int[] idxs = new int[256];
        // Tag numbers start at 1 and are shared across all classes, so a tag listed under several
        // classes keeps one number.
        int nextIdx = 1;
        for (String propKey : props) {
            if (propKey.startsWith(PROP_PREFIX_CLAZZ)) {
                int clazz = Integer.valueOf(propKey.substring(PROP_PREFIX_CLAZZ.length()));
                String propValue = props.getProperty(propKey);
                // For example, ntr.clazz.5 = amenity/cafe,cuisine/pizza; shop/bakery numbers
                // amenity/cafe 1, cuisine/pizza 2 and shop/bakery 3 (after trimming). It then maps
                // the keys built from {1,2} and {3} to class 5.
                String[] tagSets = propValue.split(";");
                for (String tagSet : tagSets) {
                    String[] tags = tagSet.split(",");
                    int nTags = tags.length;
                    for (int i = 0; i < nTags; i++) {
                        String key = tags[i].trim();
                        Integer idx = tagMap.get(key);
                        if (null == idx) {
                            idx = Integer.valueOf(nextIdx++);
                            tagMap.put(key, idx);
                        }
                        idxs[i] = idx;
                    }
                    String key = makeKeySet(Arrays.copyOf(idxs, nTags));
                    tagMap.put(key, Integer.valueOf(clazz));
                }
            }
        }
    }

    private String makeKeySet(int[] arr) {
        // Builds a text key such as @1@2 from the numbers returned by ArrayUtils.intArrayDistinct.
        // The lookup in onTagsComplete hits only when that call yields the same sequence as it did
        // at configuration.
        String s = "";
        arr = ArrayUtils.intArrayDistinct(arr);
        for (int i = 0; i < arr.length; i++) {
            s += "@" + arr[i];
        }
        return s;
    }
}
