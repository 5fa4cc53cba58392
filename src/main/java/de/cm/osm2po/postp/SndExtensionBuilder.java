/*
 * Builds a lowercase street-name dictionary from an existing graph file and appends it to that
 * file as an extension, or attaches a prebuilt dictionary file named in the configuration. run
 * reads the per-run options and loads the graph in memory. It feeds every non-reverse edge's
 * non-empty name into a Dictionary keyed by edge index. It writes the result after a 20-byte
 * header, then patches that header in place. addToGraphFile is the shared last step that streams
 * the extension file into the graph through GraphBuilder.addExtension.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.extensions.SndExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;

/** Builds the street name dictionary extension and attaches it to the graph file. */
@SuppressWarnings("unused")
public class SndExtensionBuilder implements PostProcessor {

    /**
     * Constant for internal use.
     * Must be incremented, if SND-Format changes.
     */
    public static final int COMPAT_VERSION = 1;
    /**
     * The cast wraps 128 to -128, so log messages show the class as a negative number.
     */
    public static final byte EXTENSION_CLAZZ = (byte) 128;
    public static final byte EXTENSION_ID = (byte) 10;

    private Log log;


    /**
     * Options are read as postp.N.isolate, .keep and .file. isolate builds the file without
     * checking or touching the graph, and keep retains the built file after it has been attached.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void run(Config config, int runNumber) throws Exception {

        log = config.getLog();

        File workDir = config.getWorkDir();
        File graphFile = config.findGraphFile();
        if (null == graphFile) {
            return;
        }

        String prep = Config.POSTP(runNumber) + ".";
        boolean isolate = Boolean.valueOf(config.getProperty(prep + "isolate")); // optional
        boolean keep = Boolean.valueOf(config.getProperty(prep + "keep")); // optional
        String extFile = config.getProperty(prep + "file"); // optional

        if (isolate) {
            log.info("Building isolated " + this.getClass().getSimpleName());
        } else {

            // A second extension with the same id and class is refused before any work is done.
            if (new GraphHeader(graphFile).isExtensionExist(EXTENSION_ID, EXTENSION_CLAZZ)) {
                String mli = "#" + EXTENSION_ID + "(" + EXTENSION_CLAZZ + ")";
                log.error("Extension " + mli + " already exists");
                return;
            }
        }

        // A given extension file is attached as it is, nothing is built, and that file is never
        // deleted afterwards.
        if (extFile != null) {

            File dicFile = new File(extFile);
            addToGraphFile(dicFile, graphFile);
            return;
        }

        if (graphFile != null) {
            log.info("Loading " + graphFile.getAbsoluteFile());
        }

        int logLevel = log.getLogLevel();

        // Graph loading is silenced down to errors, and the caller's level is restored right
        // after.
        log.setLogLevel(Log.LEVEL_ERROR);
        Graph graph = new Graph(graphFile, log, Graph.SUPPORT_INMEMORY, false, null);
        log.setLogLevel(logLevel);

        File dicFile = new File(workDir, config.getPrefix() + "_2po_snd.ext");
        OutStream dicOs = new OutStreamDisk(dicFile);
        // The header is an int version and two longs, 20 bytes in all, written as zeros now
        // because the offsets are only known once the dictionary has been written.
        dicOs.writeInt(0); // place holder for Version Nr
        dicOs.writeLong(0); // place holder for dic Start
        dicOs.writeLong(0); // place holder for dic Stop
        long dicPos = dicOs.getWriteIndex();

        log.info("Building Dictionary for street names");
        Dictionary<VarString> edgeNamesDic = new Dictionary<VarString>();
        edgeNamesDic.create(workDir, log);

        int nEdges = graph.getEdgeIds().length;
        final int edgeIds[] = graph.getEdgeIds();
        for (int edgeIdx = 0; edgeIdx < nEdges; edgeIdx++) {
            // Edges flagged by Graph.isReverse and empty names are skipped, so the dictionary maps
            // each lowercased name to forward edge indexes only.
            if (!Graph.isReverse(edgeIds[edgeIdx])) {
                VarString edgeName = graph.lookupEdgeName(edgeIdx);
                if (!VarString.EMPTY.equals(edgeName)) {
                    edgeNamesDic.add(edgeIdx, edgeName.toLowerCase());
                }
            }
        }

        edgeNamesDic.build(dicOs);

        long eofPos = dicOs.getWriteIndex();
        dicOs.close();
        graph.close();

        // Reopens the finished file and overwrites the header at offset 0 with the format version,
        // the dictionary start (dicPos) and the end-of-file offset.
        RandomAccessDisk dicRad = new RandomAccessDisk(dicFile, false);
        dicRad.setWriteIndex(0);
        dicRad.writeInt(COMPAT_VERSION);
        dicRad.writeLong(dicPos);
        dicRad.writeLong(eofPos);
        dicRad.close();

        if (!isolate) {
            addToGraphFile(dicFile, graphFile);
        }

        // The built file is removed only when it was neither isolated nor kept.
        if (!(isolate || keep)) {
            dicFile.delete();
        }
    }


    /**
     * Size is logged in mebibytes, so 2097152 bytes divided by 1048576 gives 2.0M. The whole file
     * is copied into the graph file, tagged with the type id VarTypeDesk gives SndExtension.
     */
    private void addToGraphFile(File extensionFile, File graphFile) throws Exception {

        long size = extensionFile.length();
        byte varType = VarTypeDesk.typeIdOf(SndExtension.class);

        log.info("Writing " + this.getClass().getSimpleName() + " from " + extensionFile.getName()
                + " to " + graphFile.getName() + " [" + Utils.DF(size / 1.048576E06) + "M]");

        InStream inStream = new InStreamDisk(extensionFile);
        GraphBuilder.addExtension(graphFile, varType, EXTENSION_ID, EXTENSION_CLAZZ, size, inStream);
        inStream.close();
    }


}
