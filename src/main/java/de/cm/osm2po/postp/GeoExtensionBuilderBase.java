/*
 * Writes a geographic extension file from objects a subclass supplies, then optionally merges it
 * into the graph file. run reads per-post-processor settings and refuses an extension id already
 * present in the graph. It then keeps each source object that zoneIdsOf maps to zones, recording
 * its index slot, class byte, id mapping, lowercased name parts and distinct zones. It writes a
 * header with placeholder offsets, then the clazzes, id map, zone bag, index and dictionary, and
 * finally patches the header. addToGraphFile copies everything after the leading type byte into
 * the graph.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmObject;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IndexRaw;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarByteArray;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;
import java.util.Arrays;

public abstract class GeoExtensionBuilderBase<T extends OsmObject<?>> implements PostProcessor {
    
    protected abstract Iterable<T> getSource();

    protected abstract int[] zoneIdsOf(T polygon, byte zoneSize);
    
    protected abstract Class<? extends Var<?>> forExtensionClass();
    
    public static final int COMPAT_VERSION = 1;
    public static final byte EXTENSION_CLAZZ = -127;
    public static final byte EXTENSION_ID_DEFAULT = 0;
        
    protected Log log;
    protected byte EXTENSION_ID;
    
    /**
     * Splits the object's name on '|' and trims each part. Returns null when the object or its
     * name is null.
     */
    protected VarString[] associateNames(T osmObject) {
        if (null == osmObject)
            return null;
        VarString name = osmObject.getName();
        if (null == name)
            return null;
        
        VarString[] vsArr = name.split('|');
        for (VarString vs : vsArr) {
            vs.trim();
        }
        return vsArr;
    }
    
    @Override
    public void run(Config config, int index) throws Exception {

        this.log = config.getLog();
        File workDir = config.getWorkDir();
        File graphFile = null;

        String prep = Config.POSTP(index) + ".";
        // Settings use the prefix built from this post-processor's index. extensionId defaults to
        // 0 and zoneSize to 1, and a value outside the byte range throws.
        EXTENSION_ID = Byte.valueOf(config.getProperty(prep + "extensionId", "0"));
        byte zoneSize = Byte.parseByte(config.getProperty(prep + "zoneSize", "1"));
        // An absent noDic, isolate or keep reads as false, so by default the dictionary is built
        // and the file is merged and then deleted.
        boolean buildDic = !Boolean.valueOf(config.getProperty(prep + "noDic"));
        boolean isolate = Boolean.valueOf(config.getProperty(prep + "isolate"));
        boolean keep = Boolean.valueOf(config.getProperty(prep + "keep"));

        File extFile = new File(workDir, config.getPrefix() + "_2po_geo_" + EXTENSION_ID + ".bean");
        // keep.to forces keeping the file, and a bare file name with no parent directory is placed
        // in workDir.
        String keepTo = config.getProperty(prep + "keep.to");
        if (keepTo != null) {
            keep = true;
            extFile = new File(keepTo);
            if (null == extFile.getParentFile()) {
                extFile = new File(workDir, extFile.getName());
            }
        }
        // In isolated mode the graph is not consulted and graphFile stays null.
        if (isolate) {
            log.info("Building isolated " + forExtensionClass().getSimpleName());
        } else {
            graphFile = config.findGraphFile();
            // Without a graph file, the run ends without building anything.
            if (null == graphFile)
                return;
            GraphHeader header = new GraphHeader(graphFile);
            if (header.isExtensionExist(EXTENSION_ID, EXTENSION_CLAZZ)) {
                String mli = "#" + EXTENSION_ID + "(" + EXTENSION_CLAZZ + ")";
                log.error("Extension " + mli + " already exists");
                return;
            }
        }
        
        IntIntBag objZoneBag = new IntIntBag();
        IndexRaw<T> objIndex = new IndexRaw<T>();
        objIndex.create(workDir, log);
        Dictionary<VarString> objDic = new Dictionary<VarString>();
        objDic.create(workDir, log);
        // Starts at 256 slots and doubles whenever idx reaches the length, for example growing
        // from 256 to 512 at idx 256.
        byte[] clazzes = new byte[256];
        LongIntBag id2IdxBag = new LongIntBag();
            
        int nObjects = 0;
        for (T osmObject : getSource()) {
            int[] zoneIds = zoneIdsOf(osmObject, zoneSize);
            // Objects without zones are still counted in nObjects but are not stored.
            if (zoneIds != null) {
                VarString[] dicNames = associateNames(osmObject);
                int idx = objIndex.push(osmObject);

                if (idx == clazzes.length) {
                    clazzes = Arrays.copyOf(clazzes, idx * 2);
                }
                clazzes[idx] = osmObject.getClazz();
                id2IdxBag.add(osmObject.getId(), idx);

                if (dicNames != null) {
                    for (VarString dicName : dicNames) {
                        // When noDic is set, no names are added, and null or empty parts are
                        // always skipped. Names are stored lowercase.
                        if (buildDic && dicName != null && !VarString.EMPTY.equals(dicName)) {
                            objDic.add(idx, dicName.toLowerCase());
                        }
                    }
                }
                // Duplicates are removed so that a zone lists an object's index only once, even
                // when several polygon parts touch that zone.
                zoneIds = ArrayUtils.intArrayDistinct(zoneIds);
                for (int zoneId : zoneIds) {
                    objZoneBag.add(zoneId, idx);
                }
            }
            nObjects++;
            if (nObjects % 2500 == 0) {
                log.progress(Utils.DF(nObjects) + " " + osmObject.getClass().getSimpleName() + "s processed.");
            }
        }

        // Trims clazzes to exactly one byte per stored object.
        clazzes = Arrays.copyOf(clazzes, objIndex.getIndexSize());
        
        log.progress("Sorting IdToIdxs");
        id2IdxBag.sort();
        
        log.progress("Sorting touched ZoneIds");
        objZoneBag.sort();

        log.info(Utils.DF(objIndex.getIndexSize()) + " of " + Utils.DF(nObjects) + " Elements written, "
                    + Utils.DF(objZoneBag.getSize()) + " ZoneIds touched.");

        if (extFile.getParentFile() != null) {
            extFile.getParentFile().mkdirs();
        }
        OutStream osExt = new OutStreamDisk(extFile);

        // The header is a type byte, an int version, a zoneSize byte and three long offsets, 30
        // bytes in all. The zeros are rewritten once the offsets are known.
        osExt.writeByte(VarTypeDesk.typeIdOf(forExtensionClass()));
        osExt.writeInt(0); // compatVersion
        osExt.writeByte((byte) 0); // zoneSize
        osExt.writeLong(0); // objIndexPos
        osExt.writeLong(0); // objDicPos
        osExt.writeLong(0); // eofPos
        
        log.progress("Writing Clazzes for Entries");
        new VarByteArray(clazzes).writeToStream(osExt);
        
        log.progress("Writing IdToIdxBag");
        id2IdxBag.writeToStream(osExt);
        // Each bag is emptied once it has been written.
        id2IdxBag.clear();
        
        log.progress("Writing ZoneBag");
        objZoneBag.writeToStream(osExt);
        log.debug(Utils.DF(objZoneBag.getSize()) + " Zones written.");
        objZoneBag.clear();

        log.progress("Building Index");
        // The section start positions are captured just before each build.
        long objIndexPos = osExt.getWriteIndex();
        objIndex.build(osExt);

        log.progress("Building Dictionary");
        long objDicPos = osExt.getWriteIndex();
        objDic.build(osExt);
        long eofPos = osExt.getWriteIndex();
        osExt.close();

        RandomAccessDisk raExt = new RandomAccessDisk(extFile, false);
        // Skips the type byte. Each offset is stored minus 1, so it counts from after that byte;
        // an index starting at file byte 1000 is stored as 999.
        raExt.setWriteIndex(1);
        raExt.writeInt(COMPAT_VERSION); // compatVersion
        raExt.writeByte(zoneSize);
        raExt.writeLong(objIndexPos - 1);
        raExt.writeLong(objDicPos - 1);
        raExt.writeLong(eofPos - 1);
        raExt.close();
        
        if (isolate) {
            log.info(extFile.getAbsolutePath() + " created");
        } else {
            addToGraphFile(extFile, graphFile);
        }
        
        // The file is deleted only after it has been merged into the graph and when keep is off.
        if (!isolate && !keep) {
            extFile.delete();
        }
        
    }
    
    
    private void addToGraphFile(File extensionFile, File graphFile) throws Exception {
        // The size excludes the type byte, which is read and checked below and passed to
        // GraphBuilder separately instead of being copied.
        long size = extensionFile.length() - 1;
        Class<? extends Var<?>> clazz = forExtensionClass();
        byte varType = VarTypeDesk.typeIdOf(clazz);

        log.info(new StringBuilder()
                .append("Writing ")
                .append(clazz.getSimpleName())
                .append(" #").append(EXTENSION_ID)
                .append("(").append(EXTENSION_CLAZZ).append(")")
                .append(" from ").append(extensionFile.getName())
                .append(" to ").append(graphFile.getName())
                .append(" [").append(Utils.DF(size / (1024d * 1024))).append("M]")
                .toString());

        InStream inStream = new InStreamDisk(extensionFile);
        byte varBeanType = inStream.readByte();
        // Rejects a file whose type byte does not match this builder's extension class.
        if (varType != varBeanType)
            throw new RuntimeException("VarBean- and Var-Type do not match");
        GraphBuilder.addExtension(graphFile, varType, EXTENSION_ID, EXTENSION_CLAZZ, size, inStream);
        inStream.close();
    }    
    
}
