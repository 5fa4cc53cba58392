/*
 * Holds the fixed-size header of a graph file: compatibility markers, build version, graph id,
 * element counts, section offsets and a list of extension records. writeToStream and
 * readFromStream use the same field order, and both cover exactly headerSize bytes, so the data
 * sections start at a known position. Reading rejects files whose file type or compat version
 * differ from GraphBuilder's constants. New headers are built with the size constructor and
 * setters, with extensions registered through addExtension; the File constructor reads an existing
 * header.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.Version;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.Arrays;

public class GraphHeader implements Var<GraphHeader> {

    /**
     * Default block size in bytes; the size constructor rejects anything under 512.
     */
    public static final int HEADER_SIZE_DEFAULT = 1024;

    /**
     * Must equal GraphBuilder.COMPAT_FILE_TYPE for a file to be read.
     */
    private int compatFileType;

    /**
     * Must equal GraphBuilder.COMPAT_VERSION; a mismatch asks for a rebuild.
     */
    private int compatVersion;

    /**
     * Total bytes of the header, including zero padding. It is stored in the file, so a reader
     * uses the writer's size rather than the default.
     */
    private int headerSize;

    private String version;
    private int id;
    private boolean containsWrongWays;

    private int nSegments;
    private int nEdges;
    private int nVertices;

    /**
     * Section offsets, kept as 64-bit values; this class only stores them and writes them back
     * unchanged.
     */
    private long fptrEdgeNameIndex;
    private long fptrGeomIndex;
    private long fptrVertexCoords;
    private long fptrVertexClazzes;
    private long fptrEdgeEntries;
    private long fptrEdges;
    private long fptrBaseEof;
    private long fptrEof;

    /**
     * Count of used slots in extensions. The array may be longer because addExtension grows it by
     * doubling.
     */
    private byte nExtensions;
    private ExtensionEntry[] extensions;

    public GraphHeader() {
        this(HEADER_SIZE_DEFAULT);
    }

    public GraphHeader(final int headerSize) {
        if (headerSize < 512) {
            throw new IllegalArgumentException("Header size must be at least 512 bytes");
        }
        // A new header takes the compatibility markers and version of the running build; counts
        // and offsets stay 0 until set.
        compatFileType = GraphBuilder.COMPAT_FILE_TYPE;
        compatVersion = GraphBuilder.COMPAT_VERSION;
        this.headerSize = headerSize;
        version = Version.getVersion();
    }

    public GraphHeader(final File graphFile) throws Exception {
        final InStream inStream = new InStreamDisk(graphFile);
        // The finally block closes the file whether or not reading throws, including on an
        // incompatible header.
        try {
            readFromStream(inStream);
        } finally {
            inStream.close();
        }
    }

    public int getCompatFileType() {
        return compatFileType;
    }

    public int getCompatVersion() {
        return compatVersion;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public void writeToStream(final OutStream outStream) {
        // Field order here must match readFromStream exactly; in both, the geometry index offset
        // precedes the edge-name index offset.
        outStream.writeInt(compatFileType);
        outStream.writeInt(compatVersion);
        new VarString(version).writeToStream(outStream);
        outStream.writeInt(id);
        outStream.writeInt(headerSize);
        outStream.writeByte((byte) (containsWrongWays ? 1 : 0));
        outStream.writeInt(nSegments);
        outStream.writeInt(nEdges);
        outStream.writeInt(nVertices);
        outStream.writeLong(fptrGeomIndex);
        outStream.writeLong(fptrEdgeNameIndex);
        outStream.writeLong(fptrVertexCoords);
        outStream.writeLong(fptrVertexClazzes);
        outStream.writeLong(fptrEdgeEntries);
        outStream.writeLong(fptrEdges);
        outStream.writeLong(fptrBaseEof);
        outStream.writeLong(fptrEof);
        outStream.writeByte(nExtensions);
        for (byte i = 0; i < nExtensions; i++) {
            // getWriteIndex is an absolute stream position, so the free-space check and the
            // padding expect the header to start at index 0.
            final int nBytesFree = getHeaderSize() - (int) outStream.getWriteIndex();
            // Each entry needs SIZE = 19 bytes; an entry that would cross headerSize makes the
            // write throw instead of spilling past the block.
            if (ExtensionEntry.SIZE > nBytesFree) {
                throw new IllegalStateException("Too many Extensions in GraphHeader");
            }
            extensions[i].writeToStream(outStream);
        }
        // Zero bytes fill the block up to headerSize.
        while (outStream.getWriteIndex() < getHeaderSize()) {
            outStream.writeByte((byte) 0);
        }
    }

    @Override
    public GraphHeader readFromStream(final InStream inStream) {
        // Remembering where the header began lets the final skip work even when the stream is not
        // at index 0.
        final long offset = inStream.getReadIndex();

        compatFileType = inStream.readInt();
        compatVersion = inStream.readInt();

        // Both markers are checked before anything else is parsed.
        if (compatFileType != GraphBuilder.COMPAT_FILE_TYPE) {
            throw new RuntimeException("No osm2po-GraphFile");
        }
        if (compatVersion != GraphBuilder.COMPAT_VERSION) {
            throw new RuntimeException(
                    "Incompatible GraphFile. Version x.x.x.21 required\n" +
                            "Please rebuild the graph with the current version");
        }
        version = new VarString().readFromStream(inStream).toString();
        id = inStream.readInt();

        headerSize = inStream.readInt();

        containsWrongWays = inStream.readByte() != 0;

        nSegments = inStream.readInt();
        nEdges = inStream.readInt();
        nVertices = inStream.readInt();

        fptrGeomIndex = inStream.readLong();
        fptrEdgeNameIndex = inStream.readLong();
        fptrVertexCoords = inStream.readLong();
        fptrVertexClazzes = inStream.readLong();
        fptrEdgeEntries = inStream.readLong();
        fptrEdges = inStream.readLong();

        fptrBaseEof = inStream.readLong();
        fptrEof = inStream.readLong();

        nExtensions = inStream.readByte();
        // nExtensions is a signed byte; a count of 0 or below leaves extensions null and skips the
        // loop.
        if (nExtensions > 0) {
            extensions = new ExtensionEntry[nExtensions];
        }
        for (byte i = 0; i < nExtensions; i++) {
            extensions[i] = new ExtensionEntry().readFromStream(inStream);
        }

        // Bytes left in the block after the parsed fields; a negative value means the stored
        // headerSize is smaller than what was read. For example, headerSize 1024 with 130 bytes
        // parsed leaves 894 padding bytes to skip.
        final long nRemainingBytes = headerSize - (inStream.getReadIndex() - offset);
        if (nRemainingBytes < 0) {
            throw new RuntimeException("Header too small! Remaining bytes: " + nRemainingBytes);
        }
        for (long i = 0; i < nRemainingBytes; i++) {
            inStream.readByte();
        }
        return this;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public boolean isContainsWrongWays() {
        return containsWrongWays;
    }

    public void setContainsWrongWays(final boolean containsWrongWays) {
        this.containsWrongWays = containsWrongWays;
    }

    public int getNumberOfSegments() {
        return nSegments;
    }

    public void setNumberOfSegments(final int segments) {
        nSegments = segments;
    }

    public int getNumberOfEdges() {
        return nEdges;
    }

    public void setNumberOfEdges(final int edges) {
        nEdges = edges;
    }

    public int getNumberOfVertices() {
        return nVertices;
    }

    public void setNumberOfVertices(final int vertices) {
        nVertices = vertices;
    }

    public long getFptrEdgeNameIndex() {
        return fptrEdgeNameIndex;
    }

    public void setFptrEdgeNameIndex(final long fptrEdgeNameIndex) {
        this.fptrEdgeNameIndex = fptrEdgeNameIndex;
    }

    public long getFptrGeomIndex() {
        return fptrGeomIndex;
    }

    public void setFptrGeomIndex(final long fptrGeomIndex) {
        this.fptrGeomIndex = fptrGeomIndex;
    }

    public long getFptrVertexCoords() {
        return fptrVertexCoords;
    }

    public void setFptrVertexCoords(final long fptrVertexCoords) {
        this.fptrVertexCoords = fptrVertexCoords;
    }

    public long getFptrVertexClazzes() {
        return fptrVertexClazzes;
    }

    public void setFptrVertexClazzes(final long fptrVertexClazzes) {
        this.fptrVertexClazzes = fptrVertexClazzes;
    }

    public long getFptrEdgeEntries() {
        return fptrEdgeEntries;
    }

    public void setFptrEdgeEntries(final long fptrEdgeEntries) {
        this.fptrEdgeEntries = fptrEdgeEntries;
    }

    public long getFptrEdges() {
        return fptrEdges;
    }

    public void setFptrEdges(final long fptrEdges) {
        this.fptrEdges = fptrEdges;
    }

    public long getFptrBaseEof() {
        return fptrBaseEof;
    }

    public void setFptrBaseEof(final long fptrBaseEof) {
        this.fptrBaseEof = fptrBaseEof;
    }

    public long getFptrEof() {
        return fptrEof;
    }

    public void setFptrEof(final long fptrEof) {
        this.fptrEof = fptrEof;
    }

    /**
     * With no extensions nExtensions is 0, so the null array is never touched.
     */
    public boolean isExtensionExist(final byte id, final byte clazz) {
        for (int i = 0; i < nExtensions; i++) {
            if (extensions[i].id == id && extensions[i].clazz == clazz) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each (id, clazz) pair may appear once; varType, offset and size play no part in the check.
     * Storage starts at one slot and doubles when full.
     */
    public void addExtension(final byte varType, final byte id, final byte clazz, final long offset, final long size) {
        if (isExtensionExist(id, clazz)) {
            throw new IllegalStateException("Extension #" + id + "/" + clazz + " already exists");
        }
        if (null == extensions) {
            extensions = new ExtensionEntry[1];
        }
        if (nExtensions >= extensions.length) {
            extensions = Arrays.copyOf(extensions, extensions.length * 2);
        }
        extensions[nExtensions++] = new ExtensionEntry(varType, id, clazz, offset, size);
    }

    /**
     * Returns a trimmed copy of the array, or an empty array when none were added, so callers
     * never get null.
     */
    public ExtensionEntry[] getExensions() {
        if (null == extensions) {
            return new ExtensionEntry[0];
        }
        return Arrays.copyOf(extensions, nExtensions);
    }

    /**
     * One extension record of three bytes and two longs, 19 bytes on disk. Its constructors are
     * private, so only GraphHeader creates entries.
     */
    public static class ExtensionEntry implements Var<ExtensionEntry> {

        public static final int SIZE = 19;
        private byte id;
        private byte clazz;
        private byte varType;
        private long offset;
        private long size;

        private ExtensionEntry() {
        }

        private ExtensionEntry(final byte varType, final byte id, final byte clazz, final long offset, final long size) {
            this.id = id;
            this.clazz = clazz;
            this.varType = varType;
            this.offset = offset;
            this.size = size;
        }

        public byte getId() {
            return id;
        }

        public byte getClazz() {
            return clazz;
        }

        public byte getVarType() {
            return varType;
        }

        public long getOffset() {
            return offset;
        }

        public long getSize() {
            return size;
        }

        @Override
        public void writeToStream(final OutStream outStream) {
            // Disk order is id, clazz, varType, offset, size, which differs from the constructor's
            // parameter order; readFromStream mirrors this order.
            outStream.writeByte(id);
            outStream.writeByte(clazz);
            outStream.writeByte(varType);
            outStream.writeLong(offset);
            outStream.writeLong(size);
        }

        @Override
        public ExtensionEntry readFromStream(final InStream inStream) {
            id = inStream.readByte();
            clazz = inStream.readByte();
            varType = inStream.readByte();
            offset = inStream.readLong();
            size = inStream.readLong();
            return this;
        }

        @Override
        public String toString() {
            return "varType=" + varType + ", id=" + id + ", clazz=" + clazz + ", size=" + Utils.DF(size) + ", offset=" + Utils.DF(offset);
        }
    }


}
