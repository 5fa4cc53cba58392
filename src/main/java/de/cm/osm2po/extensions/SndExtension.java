/*
 * Loads a name dictionary block and answers name lookups. readFromStream checks the version and
 * reads the dictionary and end pointers. It then reads the dictionary from disk in fileMode, or
 * copies it into memory. If memory runs out and a file is known, it falls back to disk. connect
 * must come first to set the file, log and fileMode, and disconnect needs the reader that
 * readFromStream creates.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.postp.SndExtensionBuilder;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.VarIntArray;
import de.cm.osm2po.primitives.VarKeyVal;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.Properties;

/**
 * Name dictionary extension.
 *
 */
public class SndExtension extends GraphExtension<SndExtension> {

	private File file;
	private RandomAccess ra;
	private Log log;
	/**
	 * Set from the property "SndExtension.fileMode". It is true only when both a file and
	 * properties were given.
	 */
	private boolean fileMode;

	private Dictionary<VarString> dic;

	@Override
	public void connect(final File file, final long offset, final Log log, final Properties props) {
		this.file = file;
		this.log = null == log ? Log.empty() : log;
		this.fileMode = file != null && props != null && Boolean.valueOf(props.getProperty(getClass().getSimpleName() + ".fileMode"));
	}

	@Override
	public void disconnect() {
		ra.close();
	}

	@Override
	public SndExtension readFromStream(final InStream inStream) {

		if (null == log) {
			log = Log.empty();
		}

		long ptrOffset = inStream.getReadIndex();
		int compatVersion = inStream.readInt();
		if (compatVersion != SndExtensionBuilder.COMPAT_VERSION) {
			throw new RuntimeException("Incompatible Extension Version " + compatVersion + ". Version " + SndExtensionBuilder.COMPAT_VERSION + " required!");
		}

		// These pointers are relative to ptrOffset. The memory copy below reads from the current
		// stream position, directly after these header fields.
		long ptrDic = inStream.readLong();
		long ptrEof = inStream.readLong();
		// For example, ptrDic 20 and ptrEof 5020 give 5000 bytes to cache.
		long sizeWithoutHeader = ptrEof - ptrDic;

		System.gc();

		if (fileMode) {
			log.info(getClass().getSimpleName() + " uses fileMode");
			ra = new RandomAccessDisk(file, true);
		} else {
			long nLeft = sizeWithoutHeader;
			try {
				ra = new RandomAccessMemory();
				// Reads 4 KiB chunks and shrinks the last to the remainder, so the loop stops
				// exactly at ptrEof.
				byte buf[] = new byte[4 * 1024];
				for (long loop = 0; nLeft > 0; loop++) {
					if (nLeft < buf.length) {
						buf = new byte[(int) nLeft];
					}
					int nRead = inStream.readBytes(buf);
					nLeft -= nRead;
					ra.writeBytes(buf, nRead);
					long nReadTotal = sizeWithoutHeader - nLeft;
					if (loop % 4096 == 0) {
						log.progress(Utils.DF(nReadTotal) + " of " + Utils.DF(sizeWithoutHeader) + " bytes cached - " + Utils.MB());
					}
				}
				log.info(Utils.DF(sizeWithoutHeader) + " bytes cached - " + Utils.MB());
				// The dictionary now sits at the start of the memory buffer, so its position
				// becomes 0.
				ptrDic = 0;
				ptrOffset = 0;
			} catch (OutOfMemoryError ome) {
				// The partial buffer is discarded. Without a file the error is rethrown. Otherwise
				// the unread nLeft bytes are skipped so the stream ends after this block, and disk
				// reads keep the unrebased pointers.
				ra.clear();
				if (null == file) {
					throw ome;
				} else {
					log.error("Out of memory. Falling back to isolated Disk Access");
					ra = new RandomAccessDisk(file, true);
					inStream.skip(nLeft);
				}
			}
		}

		// Dictionary.connect reads from ra's current read index, so the position must be set
		// first.
		ra.setReadIndex(ptrDic + ptrOffset);
		dic = new Dictionary<VarString>();
		dic.connect(ra);

		return this;
	}


	/**
	 * Lower-cases the input. An exact search returns the dictionary value. A prefix search scans
	 * entries forward from find until fetch returns null or a key stops matching. For example,
	 * "Main" collects the ids of "main", "main st" and "mainz" when they are adjacent.
	 */
	public final int[] findByName(String name, boolean exact) {
		int[] foundIds = null;
		VarString vsName = new VarString(name).toLowerCase();
		if (!exact) {
			VarString foundName = new VarString();
			int idx = dic.find(vsName);
			while (true) {
				VarKeyVal<VarString,VarIntArray> kv = dic.fetch(idx++, foundName);
				if (null == kv || ! foundName.startsWith(vsName)) {
					break;
				} else {
					foundIds = ArrayUtils.intArrayConcat(foundIds, kv.getVal().getInts());
				}
			}
		} else {
			foundIds = dic.get(vsName);
		}
		return foundIds;
	}
}
