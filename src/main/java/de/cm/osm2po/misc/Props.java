/*
 * Resolves values on read: getProperty finds a raw value through a chain of fallbacks, then
 * recurseValue parses it for bracketed keys, quotes and escapes, calling getProperty again for
 * each nested key. copyCase and expandKeys build new Props from raw values, so substitution in the
 * copy still happens when it is read. put and remove refresh a modification timestamp.
 */
package de.cm.osm2po.misc;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A java.util.Properties implementation whose values may reference other keys
 * via '[', ']'-substitution, which can be applied recursively.<br>
 * 
 * Lookups fall back to system properties and environment variables. A key
 * containing a path separator resolves to the content of that file.<br>
 * 
 * configB.someOtherKey=[someKey]<br>
 * configA.someKeyA=[[someOtherKey]]<br>
 *
 */
public class Props extends Properties implements Iterable<String> {
	
	private static final long serialVersionUID = -6408649888081906013L;

	/**
	 * When false, text loaded from a file is returned as is; when true it goes through the same
	 * bracket parsing as every other value.
	 */
	private boolean substituteFile = false;
	/**
	 * Epoch milliseconds of the last put or remove, or of construction for the boolean
	 * constructor; the other constructors leave it 0 until a change.
	 */
	private long lastModified;

	public Props () { }
	
	public Props (Properties defaults) {
		super (defaults);
	}
	
	public Props (boolean substitudeFile) {
		this.substituteFile = substitudeFile;
		lastModified = System.currentTimeMillis();
	}
	
	/**
	 * Plain Properties lookup, defaults included, with no fallbacks and no substitution; copyCase
	 * and expandKeys copy values through it so substitution stays deferred.
	 */
	public String getRawProperty (String key) {
		return super.getProperty (key);
	}

	public final long getLastModified() {
		return lastModified;
	}
	
	@Override
	public String getProperty (String key) {
		StringBuilder sb = new StringBuilder (256);
		
		// Fallback order: own table and defaults, system property osm2po.key, system property key,
		// the table entry via get (any object, turned into text), environment osm2po.key,
		// environment key, then a file named by the key.
		String val = getRawProperty (key);
		if (null == val) {
			val = System.getProperty ("osm2po." + key);
			if (null == val) {
				val = System.getProperty (key);	
				if (null == val) {
					Object o = get (key);
					if (o != null) val = o.toString();
					if (null == val) {
						val = System.getenv ("osm2po." + key);
						if (null == val) { 
							val = System.getenv (key);
							if (null == val) {
								if (null == val && containsPathSeparator (key)) {
									val = loadFileIntoString (key);
								}
								if (null == val) return null;
								// Only a value that came from a file can skip parsing; values from
								// every earlier source always go through recurseValue.
								if (!substituteFile) return val;
							}
						}
					}
				}
			}
		}

		char[] chars = val.toCharArray();
		
		recurseValue (chars, -1, sb);
		
		return sb.toString();
	}
	

	@Override
	public String getProperty(String key, String defaultValue) {
		return super.getProperty(key, defaultValue);
    }
	
	/**
	 * Parses chars from idx+1, appending literal text to sb, and returns the index where it
	 * stopped: at a ']' closing this level, or at the end. Each '[' recurses for the nested key
	 * text, then resolves that key with getProperty, so its value is itself substituted. With a=1
	 * and b=a, "x[[b]]y" resolves the inner key b to "a", then key a to "1", giving "x1y".
	 */
	private int recurseValue (char[] chars, int idx, StringBuilder sb) {
		boolean substitute = true;
		while (true) {
			char c;
			if (++idx >= chars.length) break;
			c = chars[idx];
			switch (c) {
			case '\"': 
				// A double quote is dropped and toggles substitution for this level only, so
				// brackets between quotes stay literal.
				substitute = !substitute;
				continue;
			case '@':
				// An '@' right before '[' is dropped, so "@[k]" substitutes like "[k]".
				if (idx+1 < chars.length && '[' == chars[idx+1]) {
					continue;
				}
				break;
			case '[':
				if (substitute) {
					StringBuilder sbSub = new StringBuilder();
					idx = recurseValue (chars, idx, sbSub);
					String subKey = sbSub.toString();
					String subVal = getProperty (subKey);
					// An unresolvable key aborts the whole lookup.
					if (null == subVal) {
						throw new IllegalArgumentException ("Property '" + subKey 
								+ "' not found or declared");
					}
					sb.append (subVal);
					continue;
				}
				break;
			case ']':
				if (substitute) {
					return idx;
				}	
				break;
			case '~':
				sb.append ('\n');
				continue;
			// A single quote escapes the next char, which is appended verbatim even if it is a
			// bracket, quote or '~'; a trailing single quote is kept as is.
			case '\'':
				if (idx+1 < chars.length) {
					sb.append (chars[++idx]);
					continue;
				}	
			default:
			}
			sb.append (c);
		}

		return idx;
	}
	
	/**
	 * Reads the whole file and decodes it with the platform default charset; gives null for
	 * missing paths, directories, files over 0x7ffffffe bytes or any I/O error.
	 */
	private String loadFileIntoString (String filePath) {
		if (null == filePath) return null;
		try {
			File file = new File (filePath);
			if (!file.exists() || !file.isFile()) return null;
			long fileSize = file.length ();
			if (fileSize > 0x7ffffffeL) return null;
			byte[] bytes = new byte [(int)fileSize];
			FileInputStream fis = new FileInputStream (file);
			byte[] buf = new byte [4096]; 
			int pos = 0, len = fis.read(buf);
			while (len > -1) {
				System.arraycopy (buf, 0, bytes, pos, len);
				pos += len;
				len = fis.read (buf);
			}
			fis.close ();
			return new String (bytes);
		} catch (Exception ignore) {
		}
		return null;
	}
	
	@Override
	public synchronized Object put (Object key, Object value) {
		Object previousValue = super.put(key, value);
		if (!(key instanceof String)) {
			throw new IllegalArgumentException ("key Object '" + key.toString() + "' must be instanceof String");
		}
		lastModified = System.currentTimeMillis();
		return previousValue;
	}
	
	@Override
	public synchronized Object remove (Object key) {
		lastModified = System.currentTimeMillis();
		return super.remove(key);
	}
	
	/**
	 * Walks the own table's keys only, not the defaults; removal through the iterator is
	 * unsupported.
	 */
	public Iterator<String> iterator() {
		return new Iterator<String>() {
			private Enumeration<Object> keys = keys();
			public boolean hasNext () { return keys.hasMoreElements(); }
			public String next () { return keys.nextElement().toString(); }
			public void remove () { throw new UnsupportedOperationException(); }
		};
	}

	private boolean containsPathSeparator (String path) {
		if (null == path) return false;
		int len = path.length();
		for (int i=0; i<len; ++i) {
			char c = path.charAt(i);
			if (File.separatorChar == c || '/' == c) return true;
		}
		return false;
	}
	
	/**
	 * Copies every raw non-empty value whose key does not start with '.', then for each prefix in
	 * order lets keys ".prefix.rest" overwrite rest, an empty value removing it; later prefixes
	 * win. With a=1, b=3, .dev.a=2 and .dev.b= empty, copyCase("dev") gives a=2 and no b.
	 */
	public Props copyCase (String...prefixes) {
		Props props = new Props (substituteFile);
		for (String key : this) {
			if (!key.startsWith (".")) {
				String val = getRawProperty (key); 
				if (null != val && !"".equals(val)) {
					props.setProperty (key, val);
				}
			}
		}
		if (prefixes != null) {
			for (String prefix : prefixes) {
				prefix = "." + prefix + ".";
				int prefixLen = prefix.length();
				for (String key : this) {
					if (key.startsWith (prefix)) {
						String val = getRawProperty (key); 
						if (val != null) {
							String defKey = key.substring(prefixLen);
							if ("".equals(val)) {
								props.remove(defKey);
								continue;
							}
							props.setProperty(defKey, val);
						}
					}
				}
			}
		}
		return props;
	}
	
	/**
	 * Values are copied raw, so substitution happens when the new Props is read.
	 */
	public Props expandKeys () {
		Props props = new Props (substituteFile);
		for (String key : this) {
			String val = getRawProperty (key);
			List<String> keyList = multiplyKey (key);
			for (String xkey : keyList) {
				props.setProperty (xkey, val);
			}
		}
		return props;
	}
	
	/**
	 * Breadth-first: splits the first [..] group on '|', trims each alternative and requeues the
	 * results until no complete group is left; "x[1|2][a|b]" yields x1a, x1b, x2a, x2b in that
	 * order.
	 */
	private List<String> multiplyKey (String key) {
		
		List<String> keyList = new ArrayList<String>();
		List<String> retList = new ArrayList<String>();
		
		keyList.add (key);

		while (!keyList.isEmpty()) {
			String k = keyList.remove (0);
			int pos1 = k.indexOf ("[");
			if (-1 == pos1 || -1 == k.indexOf ("]", pos1)) {
				retList.add (k);
				continue;
			}
			int pos2 = k.indexOf ("]", pos1);
			String before = k.substring (0, pos1);
			String subst = k.substring (pos1+1, pos2);
			String after = k.substring (pos2+1);
			
			String[] tokens = subst.split ("\\|");
			for (String t : tokens) {
				k = before + t.trim() + after;
				keyList.add (k);
			}
		}
		return retList;
	}
	
	@Override
	public synchronized String toString() {
		final int MAX_VALUE_LEN = 50;
		List<String> lines = new ArrayList<String>(size());
		int len = 0;
		for (String k : this) { 
			String v = null;
			try { 
				v = getProperty(k);
			} catch (Throwable t) {
				v = "ERROR[" + t.getMessage() + "]";
			}
			if (v != null) {
				v = v.replaceAll ("\n", " ");
				v = v.replaceAll ("\r", " ");
				if (v.length() > MAX_VALUE_LEN) {
					v = v.substring (0, MAX_VALUE_LEN) + "...";
				}
			}
			String line = k + "=" + v;
			len += line.length();
			lines.add(line);
		}
		StringBuilder sb = new StringBuilder ( len + (lines.size()*3));
		Collections.sort (lines);
		boolean isNotFirstLine = false;
		for (String line : lines) {
			if (isNotFirstLine) sb.append ('\n');
			else isNotFirstLine = true;
			sb.append (line);
		}
		
 		return sb.toString();
	}
}
