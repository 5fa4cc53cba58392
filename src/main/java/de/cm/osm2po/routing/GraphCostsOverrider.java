/*
 * Replaces a graph's per-edge costs, one segment at a time or in bulk from a PostgreSQL binary
 * COPY file, and can restore them. The constructor keeps a copy of the chosen cost array as
 * originals, and all edits go into currentCosts through the transformed edge index.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;

import java.io.File;
import java.util.Arrays;

public class GraphCostsOverrider {
    private Log log;
    private int nEdges;
    private float[] originalCosts;
    private float[] currentCosts;
    private int[] edgeIdxs;

    public GraphCostsOverrider(final Graph graph, final boolean hOrKm, final Log log) {
        this.log = log;
        nEdges = graph.getEdgeIds().length;
        edgeIdxs = graph.createTransformedEdgeIndex();
        // true selects the hour costs, false the km costs.
        currentCosts = hOrKm ? graph.getEdgeCostsH() : graph.getEdgeCostsKm();
        originalCosts = Arrays.copyOf(currentCosts, nEdges);
        log.debug("Original Costs are saved - " + Utils.MB());
    }

    /**
     * Both getters hand out the arrays themselves, so caller changes affect what is restored or
     * edited.
     */
    public float[] getOriginalCosts() {
        return originalCosts;
    }

    public float[] getCurrentCosts() {
        return currentCosts;
    }

    public void resetToOriginalCosts() {
        System.arraycopy(originalCosts, 0, currentCosts, 0, nEdges);
    }

    /**
     * After close both arrays are null, so no further overrides can be made.
     */
    public void close() {
        resetToOriginalCosts();
        originalCosts = null;
        currentCosts = null;
    }

    public void overrideCost(final int segmentId, final float cost, final boolean reverse) {
        // Segment ids start at 1, and each segment has two edge ids: segment 5 gives edge 8
        // forward and 9 reverse.
        int edgeId = (segmentId - 1) << 1;
        if (reverse) {
            edgeId++;
        }
        final int edgeIdx = edgeIdxs[edgeId];
        currentCosts[edgeIdx] = cost;
    }

    public void overrideCostsFromPgBinary(final File inFile) {

        final InStream inStream = new InStreamDisk(inFile);

        // header
        final byte[] signature = new byte[11];
        // COPY header: an 11-byte signature, a flags field whose bit 16 announces OIDs, and a
        // header-extension length whose bytes are skipped.
        inStream.readBytes(signature);
        final int flagsField = inStream.readInt();
        final boolean hasOIDS = (flagsField & 0x10000) != 0;
        final int remainder = inStream.readInt();
        for (int i = 0; i < remainder; i++) {
            inStream.readByte();
        }
        log.debug("Signature  : " + Arrays.toString(signature) + "\n"
                + "FlagsField : " + Integer.toBinaryString(flagsField) + "\n"
                + "Has OIDS   : " + hasOIDS + "\n"
                + "Remainder  : " + remainder);

        short cols = inStream.readShort();
        // Only the first row's field count is checked; -1 marks the trailer, so a file with no
        // rows passes.
        if (cols != 3 && cols != -1) {
            throw new RuntimeException("Expected colums: segmentId[integer32], cost[double64], reverse_cost[double64]");
        }

        int n = 0;
        while (cols != -1) {
            n++;
            if (hasOIDS) {
                inStream.readLong(); // oid
            }
            int segmentId = 0;
            int l = inStream.readInt();
            // Each field starts with its byte length, where -1 means NULL; the id value itself is
            // read as a 4-byte int.
            if (l == -1) {
                throw new RuntimeException("SegmentId must not be NULL");
            } else {
                segmentId = inStream.readInt();
            }

            int edgeId = (segmentId - 1) << 1;
            l = inStream.readInt();
            // A NULL cost leaves that edge's current cost unchanged; values arrive as 8-byte
            // doubles and are narrowed to float.
            if (l != -1) {
                final double cost = Double.longBitsToDouble(inStream.readLong());

                final int edgeIdx = edgeIdxs[edgeId];
                currentCosts[edgeIdx] = (float) cost;
            }

            edgeId++;
            l = inStream.readInt();
            if (l != -1) {
                final double revCost = Double.longBitsToDouble(inStream.readLong());

                final int edgeIdx = edgeIdxs[edgeId];
                currentCosts[edgeIdx] = (float) revCost;
            }

            cols = inStream.readShort();

            // Logs when n reaches 131071, 262143 and so on, that is every 131072 rows.
            if (log.isEnabled(Log.LEVEL_DEBUG) && (n & 0x1ffff) == 0x1ffff) {
                log.progress(Utils.DF(n) + " Rows processed - " + Utils.MB());
            }
        }
        inStream.close();

        System.gc();
        log.debug(Utils.DF(n) + " Rows processed - " + Utils.MB());
    }

}
