/*
 * Writes a file sequentially through the buffered adapter; the constructor creates or truncates it
 * and wraps a FileNotFoundException in a RuntimeException.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Buffered sequential write of a file, created or truncated.
 */
public class OutStreamDisk extends OutStreamAdapterBuffered implements Concatenable {

	public OutStreamDisk(File file) {
		super(open(file));
	}

	private static OutputStream open(File file) {
		try {
			return new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void concatFile(File file, long skip) {
		InStream is = new InStreamDisk(file);
		is.skip(skip);
		// Copies the source from offset skip to its end in 32 KB chunks, writing only as many
		// bytes as each read returned.
		byte[] buffer = new byte[32 * 1024];
		while (!is.isEof()) {
			writeBytes(buffer, is.readBytes(buffer));
		}
		is.close();
	}

}
