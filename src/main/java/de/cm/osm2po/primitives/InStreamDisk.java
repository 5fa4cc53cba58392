/*
 * Opens the file as a FileInputStream and passes it to InStreamAdapter, so reading starts at
 * offset 0. A missing file raises a RuntimeException wrapping FileNotFoundException.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Buffered sequential read of a file from its start.
 */
public class InStreamDisk extends InStreamAdapter {

	public InStreamDisk(File file) {
		super(open(file));
	}

	private static InputStream open(File file) {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
