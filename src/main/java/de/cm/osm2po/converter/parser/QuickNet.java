/*
 * Collects parsed nodes and ways in memory, turns each tag other than node "id" and way "name"
 * into a "key=value" string with a dense int index, and ignores relations. open must run first
 * because it sets the log and the bean file. Ways must come after their nodes, because each node
 * reference is checked against the node map. close turns the tag map into an array ordered by
 * index and writes the whole net to the bean file through VarBean. readFromStream reads that
 * layout back into this instance.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory network of nodes and ways which is written to a bean file on close.
 *
 **/
public class QuickNet implements OsmParserHandler, Var<QuickNet> {

    private Log log;
    private File beanFile;

    /**
     * Keyed by the id passed to onNode, which can differ from QuickNode.id when an "id" tag
     * overrides it.
     */
    private Map<Long, QuickNode> nodeMap = new HashMap<>();
    private List<QuickWay> wayList = new ArrayList<>();
    private Map<String, Integer> tagMap = new HashMap<>();
    /**
     * Table from index to string, filled only in close or readFromStream; it is empty until then,
     * so getTag throws for any index.
     */
    private String[] tagArr = new String[0];

    /**
     * Scratch state shared by nodes and ways; onNode and onWay reset it, and the complete methods
     * copy it into the stored objects.
     */
    private long id;
    private long ndRef;
    private String name;
    private float lat;
    private float lon;
    private long[] ndRefs;
    private int nNdRefs;
    private boolean modified;
    /**
     * Tag index buffer reused for every element; nothing grows it, so one element can hold at most
     * 16384 tags.
     */
    private int[] tags = new int[16384];
    private int nTags = 0;

    public static final class QuickNode {
        public long id;
        public final float lat;
        public final float lon;
        public final int[] tags;
        public final boolean modify;

        public QuickNode(final long id, final float lat, final float lon, final int[] tags, final boolean modify) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.tags = tags;
            this.modify = modify;
        }
    }

    public static final class QuickWay {
        public final long id;
        public final long[] ndRefs;
        public final int[] tags;
        public final String name;

        public QuickWay(final long id, final long[] ndRefs, final int[] tags, final String name) {
            this.id = id;
            this.ndRefs = ndRefs;
            this.tags = tags;
            this.name = name;
        }
    }

    public QuickNet() {
        // Starts with 4096 slots; onWayNdRef doubles it when it is full, so the 4097th reference
        // grows it to 8192.
        ndRefs = new long[1024 * 4];
        nNdRefs = 0;
    }

    public final Collection<QuickNode> nodes() {
        return nodeMap.values();
    }

    public final Collection<QuickWay> ways() {
        return wayList;
    }

    public final QuickNode node(final long ndRef) {
        return nodeMap.get(ndRef);
    }

    public final String getTag(final int idx) {
        if (null == tagArr) {
            return null;
        }
        if ((idx < 0) || (idx > tagArr.length - 1)) {
            throw new ArrayIndexOutOfBoundsException(idx);
        } else {
            return tagArr[idx];
        }
    }

    /**
     * Indices are given out in first-seen order as the current map size, so they stay dense from
     * 0. For example, "highway=primary" seen first gets 0, "oneway=yes" then gets 1, and a later
     * "highway=primary" reuses 0.
     */
    private final void registerElementTag(final String key, final String value) {
        final String kv = key + '=' + value;
        Integer idx = tagMap.get(kv);
        if (null == idx) {
            idx = tagMap.size();
            tagMap.put(kv, idx);
        }
        tags[nTags++] = idx;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void open(final Config config) {
        try {
            log = config.getLog();

            // Defaults to quicknet.bean in the work directory; missing parent directories are
            // created so that close can write the file there.
            final String beanPath = config.getProperty("parser.handler.beanFile",
                    config.getWorkDir() + "/quicknet.bean");
            beanFile = new File(beanPath);
            File dir = beanFile.getParentFile();
            if ((dir != null) && (!dir.isDirectory())) {
                dir.mkdirs();
            }
            log.progress("creating " + beanFile.getName());

            // When a bean name is configured, this instance, wrapped in a VarBean, is registered
            // in the config under that name.
            final String bean = config.getProperty("parser.handler.bean");
            if (bean != null) {
                config.putBean(bean, new VarBean(this));
            }

        } catch (final Exception e) {
            // Any failure, checked or not, is rethrown unchecked so that open keeps the signature
            // of the interface.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {

        // Use and finalize the Map tagMap
        tagArr = new String[tagMap.size()];
        // Each stored index becomes the array slot of its string; this fills every slot because
        // registerElementTag keeps the indices dense from 0.
        for (final Map.Entry<String, Integer> tag : tagMap.entrySet()) {
            tagArr[tag.getValue()] = tag.getKey();
        }

        // Finalize the tagMap
        tagMap.clear();

        // Write this-bean to cache-file
        final OutStream outStream = new OutStreamDisk(beanFile);
        // tagArr must be built before this write, because writeToStream takes the tag table from
        // it. The map has been cleared, so tags registered after close would start again at index
        // 0.
        new VarBean(this).writeToStream(outStream);
        outStream.close();
        log.info("Bean written to '" + beanFile.getAbsolutePath() + "'");
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Node processing
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void onNode(final long id, final double lat, final double lon) {
        // Both fields get the node id. ndRef stays the map key, while id may be replaced by an
        // "id" tag: onNode(5, ...) with tag id=7 stores a node with id 7 under key 5.
        this.id = id;
        ndRef = id;
        // Coordinates are narrowed to float, which keeps about seven significant digits.
        this.lat = (float) lat;
        this.lon = (float) lon;
        // The flag and tag count are reset so that nothing carries over from the previous node or
        // way.
        modified = false;
        nTags = 0;
    }

    @Override
    public void onNodeTag(final String key, final String value) {
        if ("id".equals(key)) {
            id = Long.parseLong(value);
        } else {
            registerElementTag(key, value);
        }
    }

    @Override
    public void onNodeObj(final String key, final Object value) {
        // not needed
    }

    @Override
    public void onNodeAction(final String action) {
        // Only the "modify" action sets the flag; any other action leaves it false.
        if ("modify".equals(action)) {
            modified = true;
        }
    }

    @Override
    public void onNodeComplete() {
        // Copies only the used part of the shared buffer, so the next element can overwrite the
        // buffer safely.
        final int[] tags = Arrays.copyOf(this.tags, nTags);
        final QuickNode qn = new QuickNode(id, lat, lon, tags, modified);
        // A repeated node id replaces the earlier entry.
        nodeMap.put(ndRef, qn);
    }

    @Override
    public void closeNodeProcessing() {
        // not needed
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Way processing
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void onWay(final long id) {
        this.id = id;
        // Clears the reference count, name and tag count left over from earlier elements.
        nNdRefs = 0;
        name = null;
        nTags = 0;
    }

    @Override
    public void onWayTag(final String key, final String value) {
        // The name is kept as a plain string on the way instead of being interned as a tag.
        if ("name".equals(key)) {
            name = value;
        } else {
            registerElementTag(key, value);
        }
    }

    @Override
    public void onWayObj(final String key, final Object value) {
        // not needed
    }

    @Override
    public void onWayNdRef(final long ndRefId) {
        // The referenced node must already be completed; an unknown id aborts with a
        // RuntimeException.
        if (!nodeMap.containsKey(ndRefId)) {
            throw new RuntimeException("Node not found #" + ndRefId);
        }
        if (ndRefs.length == nNdRefs) {
            ndRefs = Arrays.copyOf(ndRefs, nNdRefs * 2);
        }
        ndRefs[nNdRefs++] = ndRefId;
    }

    @Override
    public void onWayComplete() {
        // Trims both scratch buffers to their used lengths; a way with no references gets an empty
        // array.
        final long[] ndRefs = Arrays.copyOf(this.ndRefs, nNdRefs);
        final int[] tags = Arrays.copyOf(this.tags, nTags);
        final QuickWay qw =  new QuickWay(id, ndRefs, tags, name);
        wayList.add(qw);
    }

    @Override
    public void closeWayProcessing() {
        // not needed
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Relation processing
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void onRelation(final long id) {
        // not needed
    }

    @Override
    public void onRelationMember(final String type, final long ref, final String role) {
        // not needed
    }

    @Override
    public void onRelationTag(final String key, final String value) {
        // not needed
    }

    @Override
    public void onRelationComplete() {
        // not needed
    }

    @Override
    public void closeRelationProcessing() {
        // not needed
    }


    // ----------------------------------------------------------------------------------------------------------------
    // Var<QuickNet>-Interface
    // ----------------------------------------------------------------------------------------------------------------


    @Override
    public void writeToStream(final OutStream outStream) {
        // The layout starts with the node count. Each node then writes its map key, its id, lat
        // and lon as raw float bits, a modify byte and its tag indices after their count. Next
        // come the way count and, per way, its id, name, node refs after their count and tag
        // indices after their count. The tag strings after their count come last, and
        // readFromStream must read in exactly this order.
        outStream.writeInt(nodeMap.size());
        for (final Map.Entry<Long, QuickNode> entry : nodeMap.entrySet()) {
            final long ndRef = entry.getKey();
            final QuickNode qn = entry.getValue();
            outStream.writeLong(ndRef);
            outStream.writeLong(qn.id);
            outStream.writeInt(Float.floatToIntBits(qn.lat));
            outStream.writeInt(Float.floatToIntBits(qn.lon));
            outStream.writeByte((byte) (qn.modify ? 1 : 0));
            outStream.writeInt(qn.tags.length);
            for (final int tag : qn.tags) {
                outStream.writeInt(tag);
            }
        }
        outStream.writeInt(wayList.size());
        for (final QuickWay qw : wayList) {
            outStream.writeLong(qw.id);
            new VarString(qw.name).writeToStream(outStream);
            outStream.writeInt(qw.ndRefs.length);
            for (final long ndRef : qw.ndRefs) {
                outStream.writeLong(ndRef);
            }
            outStream.writeInt(qw.tags.length);
            for (final int tag : qw.tags) {
                outStream.writeInt(tag);
            }
        }
        // The tag table comes from tagArr, so it is empty unless close or readFromStream has
        // filled it first.
        outStream.writeInt(tagArr.length);
        for (final String tag : tagArr) {
            new VarString(tag).writeToStream(outStream);
        }
    }

    @Override
    public QuickNet readFromStream(final InStream inStream) {
        final int nNodes = inStream.readInt();
        nodeMap.clear();
        // Replaces the collections with new ones sized to the stored counts, so earlier content is
        // dropped rather than appended to.
        nodeMap = new HashMap<>(nNodes);
        for (int i = 0; i < nNodes; i++) {
            final long ndRef = inStream.readLong();
            final long id = inStream.readLong();
            final float lat = Float.intBitsToFloat(inStream.readInt());
            final float lon = Float.intBitsToFloat(inStream.readInt());
            final boolean modified = (inStream.readByte() != 0);
            int[] tags = new int[inStream.readInt()];
            for (int j = 0; j < tags.length; j++) {
                tags[j] = inStream.readInt();
            }
            nodeMap.put(ndRef, new QuickNode(id, lat, lon, tags, modified));
        }
        final int nWays = inStream.readInt();
        wayList.clear();
        wayList = new ArrayList<>(nWays);
        for (int i = 0; i < nWays; i++) {
            final long id = inStream.readLong();
            String name = new VarString().readFromStream(inStream).toString();
            // An empty stored name comes back as null, the value onWay uses for a way without a
            // name tag.
            if (0 == name.length()) {
                name = null;
            }
            long[] refs = new long[inStream.readInt()];
            for (int j = 0; j < refs.length; j++) {
                refs[j] = inStream.readLong();
            }
            int[] tags = new int[inStream.readInt()];
            for (int j = 0; j < tags.length; j++) {
                tags[j] = inStream.readInt();
            }
            final QuickWay qw = new QuickWay(id, refs, tags, name);
            wayList.add(qw);
        }
        tagArr = new String[inStream.readInt()];
        for (int i = 0; i < tagArr.length; i++) {
            tagArr[i] = new VarString().readFromStream(inStream).toString();
        }
        // Returns this same instance, now holding the state that was read, as the Var contract
        // expects.
        return this;
    }

}
