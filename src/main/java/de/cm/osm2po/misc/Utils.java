/*
 * Static helpers: hex and base-36 code conversion, number and timestamp formatting, decimal
 * rounding, packing two ints into a long, heap measurement, file and stream reading, argument
 * parsing, prime search and XML escaping. The lookup table, formatters and Random are created once
 * per class load and shared by all callers.
 */
package de.cm.osm2po.misc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

public class Utils {
	
	public static final Charset UTF8 = Charset.forName ("UTF-8");
	
	private Utils () { }
	
	private static Random random = new Random();
	/**
	 * Maps '0'..'9' to 0..9 and 'A'..'Z' to 10..35; every other byte maps to -1.
	 */
	private static byte[] LOCODE_ENC = new byte[256];
	
	static {
		Arrays.fill (LOCODE_ENC, (byte)-1);
		for (byte i=0; i<10; ++i) LOCODE_ENC['0'+i] = i;
		for (byte i=0; i<26; ++i) LOCODE_ENC['A'+i] = (byte)(i+10);
	}

	public static String bytesToHex (byte[] byteArray) {
		int len = byteArray.length;
		char[] hex = new char[len * 2];
		for (int idx = 0; idx < len; ++idx) {
			// Unsigned shift plus mask keeps negative bytes in 0..15; output is uppercase, high
			// nibble first.
			hex[idx * 2] = hexChars[(byteArray[idx] >>> 4) & 0x0F];
			hex[idx * 2 + 1] = hexChars[byteArray[idx] & 0x0F];
		}
		return new String(hex);
	}
	
	public static byte[] hexToBytes (String s) {
		char[] chars = s.toCharArray();
		byte[] bytes = new byte[chars.length/2];
		for (int i=0; i<bytes.length; ++i) {
			int v1 = chars[i*2];
			int v0 = chars[i*2+1];
			// Letters drop by 7 so that after masking with 0xf both 'A' and 'a' give 10; an odd
			// trailing char is ignored, and "1F" gives 0x1F.
			if (v1 > '9') v1 -= 7; 
			if (v0 > '9') v0 -= 7;
			bytes[i] = (byte)((v1 & 0xf) << 4 | v0 & 0xf);	
		}
		return bytes;
	}
	
	private static final char hexChars[] = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	public final static double getJavaSpecVersion () {
		double javaSpec = 1.0;
		try {
			// "1.8" parses to 1.8 and "17" to 17.0; anything unparsable leaves 1.0.
			javaSpec = Double.parseDouble (System.getProperty ("java.specification.version"));
		} catch (Exception e) {
		}
		return javaSpec;
	}

	public final static String getJavaInfo () {
		String jvendor = System.getProperty ("java.vendor");
		String jversion = System.getProperty ("java.version");
		return "Java " + jversion + " (" + jvendor + ")";
	}

	public static final NumberFormat DECIMAL_FORMAT_0_DIGITS = new DecimalFormat ("#,##0");
	public static final NumberFormat DECIMAL_FORMAT_2_DIGITS = new DecimalFormat ("#,##0.00");

	public static final DateFormat DATE_TIME_FORMAT_TS = new SimpleDateFormat ("yyMMdd-HH:mm.ssSSS");

	public static final String DF (long l) {
		return DECIMAL_FORMAT_0_DIGITS.format(l);
	}

	public static final String DF (double d) {
		return DECIMAL_FORMAT_2_DIGITS.format(d);
	}

	public static final String DF (Date d) {
		return DATE_TIME_FORMAT_TS.format(d);
	}

	public static final String TS () {
		return DATE_TIME_FORMAT_TS.format(new Date());
	}

	public final static double roundE7 (double dval) {
		// Rounds half up to seven decimals through a long: 0.123456789 gives 0.1234568.
		return (long) StrictMath.floor(dval * 10000000.0 + 0.5) / 10000000.0;
	}

	public final static double roundE5 (double dval) {
		return (long) StrictMath.floor(dval * 100000.0 + 0.5) / 100000.0;
	}

	public final static String toOctetString (long val) { 
		String s = ""; 
		NumberFormat nf = new DecimalFormat("000");
		do { 	
			long octet = val & 0xffL;
			String o = nf.format(octet); 
			s = (0 == s.length())? o : o + '.' + s;
			val >>>= 8;
		} while (val != 0L); 
		return s; 
	}

	public static long hilo (int hi, int lo) {
		// lo is masked so its sign extension cannot clobber hi: hilo(1, -1) is 0x1FFFFFFFF, and
		// hiOf's signed shift restores a negative hi.
		return (((long)hi) << 32) | ((long)lo) & 0xffffffffL;
	}

	public static int loOf (long hilo) {
		return (int) (hilo & 0xffffffffL);
	}

	public static int hiOf (long hilo) {
		return (int) (hilo >> 32);
	}

	public static String MB() {
		long ram = getMemoryAvailable();
		ram >>>= 20;
		return DF(ram) + "M";
	}

	public static long getMemoryAvailable() {
		// max heap minus the part of the current heap that is in use
		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();
		long max = Runtime.getRuntime().maxMemory();
		long available = max - total + free;
		return available;
	}

    /**
     * Any failure is rethrown unchecked.
     */
    public static void copyFile (File from, File to) {
	    try {
		    InputStream in = new FileInputStream (from);
		    OutputStream out = new FileOutputStream (to);
		    byte[] buf = new byte[4096];
		    int len;
		    while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
    }

	/**
	 * Only builds a File named by a non-negative random long inside dir; nothing is created on
	 * disk, and the path is registered for deletion at JVM exit.
	 */
	public static synchronized File createTmpFile (File dir) {
		final long rndMask = 0x7fffffffffffffffL;
		File file = new File (dir, String.valueOf (random.nextLong() & rndMask) + ".tmp");
		file.deleteOnExit();
		return file;
	}

	public static File getJarDir () {
		File dir = null;
		try {
			ProtectionDomain pd = Utils.class.getProtectionDomain();
			if (null == pd) return null;
			URL url = pd.getCodeSource().getLocation();
			// Parent of the code source location: the jar's folder, or the folder above a class
			// directory; any failure yields null.
			dir = new File (url.toURI ().getPath ()).getParentFile ();
		} catch (Exception e) {
			return null;
		}
		return dir;
	}
	
	public static File findFileOrDir (String name, boolean findFile) {
		File file = new File (name);
		if (!file.exists()) {
			// Falls back to the jar directory; if that is null, File(null, name) resolves name as
			// given.
			file = new File (getJarDir(), name);
			if (!file.exists()) {
				return null;
			}
		}
		// A directory is refused only when a file was asked for.
		if (file.isDirectory() && findFile) {
			return null;
		}
		return file;
	}

	public static byte[] loadFileIntoByteArray (File dataFile) throws Exception {
		long fileSize = dataFile.length ();
		if (fileSize > 0x7ffffffeL) throw new Exception ("File too large!");
		byte[] memory = new byte [(int)fileSize];
		FileInputStream fis = new FileInputStream (dataFile);
		byte[] buf = new byte [4096];
		int pos = 0, len = fis.read(buf);
		while (len > -1) {
			System.arraycopy (buf, 0, memory, pos, len);
			pos += len;
			len = fis.read (buf);
		}
		fis.close ();
		return memory;
	}

	public static byte[] loadStreamIntoByteArray (InputStream is) throws Exception {
		// A null stream gives null; the stream is read to its end but left open.
		if (is != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream (1024*64);
			byte[] buf = new byte[256];
			int nRead = is.read (buf);
			while (nRead != -1) {
				baos.write (buf, 0, nRead);
				nRead = is.read (buf);
			}
			return baos.toByteArray();
		}
		return null;
	}

	public static Properties readArgsIntoProps (final String[] args) {
		Properties props = new Properties();
		if (args != null) {
			for (int i=0; i<args.length; ++i) {
				String s = args[i];
				int equalsSignPos = s.indexOf ('=');
				// Splits at the first '=' and trims both parts, so "a = b=c" gives key a and value
				// "b=c"; arguments without '=' or starting with it are skipped.
				if (equalsSignPos > 0) {
					String key = s.substring (0, equalsSignPos);
					String val = s.substring (equalsSignPos + 1);
					props.setProperty (key.trim(), val.trim());
				}
			}
		}
		return props;
	}
	
	public static long findNextPrime (long longNumber) {
		BigInteger bigTwo = BigInteger.valueOf (2L);
		// Starts at the smallest odd number above longNumber, since + binds before |: 10 gives 11
		// and 11 gives 13; stepping by two, 2 is never returned.
		BigInteger bigi = BigInteger.valueOf (longNumber+1L | 1L);
		while (!bigi.isProbablePrime(128)) {
			bigi = bigi.add(bigTwo);
		}
		return bigi.longValue();
	}
	
	public static String stringToXmlUTF8 (String text) {
		
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<text.length(); ++i) {
			char c = text.charAt (i);
			switch (c) {
			case '>'  : sb.append ("&gt;"); break;
			case '<'  : sb.append ("&lt;"); break;
			case '\"' : sb.append ("&quot;"); break;
			case '\'' : sb.append ("&apos;"); break;
			case '&'  : sb.append ("&amp;"); break;
			default   : sb.append (c);
			}
		}
 		// The round trip through UTF-8 replaces unpaired surrogates with '?', as String.getBytes
 		// substitutes malformed input.
 		return new String (sb.toString().getBytes(UTF8), UTF8);
	}
	

	/**
	 * Reads a five-char code as a base-36 number, last char lowest: "00010" gives 36 and "ZZZZZ"
	 * the largest, 36^5-1. Null, a wrong length or a char mapping to no digit gives -1.
	 */
	public static int locodeToInt (String locode) {
		if (null == locode) return -1;
		if (locode.length() != 5) return -1;
		int iloc = 0;
		int pow36 = 1;
		for (int i=4; i>=0; --i) {
			byte c = (byte)locode.charAt(i);
			// Clearing bit 0x20 folds lowercase letters onto uppercase; negative bytes, from chars
			// above 127, are rejected before indexing.
			if (c >= 'A') c &= ~0x20;
			byte enc = c < 0 ? -1 : LOCODE_ENC [c];
			if (-1 == enc) {
				return -1;
			}
			iloc += ((int)enc) * pow36;
			pow36 *= 36;
		}
		return iloc;
	}
}
