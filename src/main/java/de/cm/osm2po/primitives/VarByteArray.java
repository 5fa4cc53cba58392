/*
 * Serializes a byte array as an int length followed by that many single bytes. Reading allocates a
 * new array of the read length and fills it byte by byte.
 */
package de.cm.osm2po.primitives;

/**
 * <p>
 * The &apos;Primitive&apos; Byte Array.
 * </p>
 */
public class VarByteArray implements Var<VarByteArray> {

	private byte[] bytes;

	public VarByteArray() {
	}

	public VarByteArray(byte[] bytes) {
	  // A null argument becomes an empty array, so this constructor never stores null.
	  if(null==bytes) {
	    this.bytes = new byte[0];
    } else {      
      this.bytes = bytes;
    }
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public VarByteArray readFromStream(InStream inStream) {
	  int n = inStream.readInt();
		bytes = new byte[n];
		for(int i=0; i<n; i++) {
			bytes[i] = inStream.readByte();
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
	  // A null array is written as length 0 and reads back as an empty array.
	  int n = null==bytes ? 0 : bytes.length;
	  outStream.writeInt(n);
		for(int i=0; i<n; i++) {
			outStream.writeByte(bytes[i]);
		}
	}
	
	@Override
	public String toString() {
	  String s = "[";
	  int n = null == bytes ? 0 : bytes.length;
	  // Only the first ten bytes are shown, e.g. bytes 1, 2, 3 print as "[1,2,3,...]".
	  if(n>10) { n=10; }
	  for(int i=0; i<n; i++) {
	    s+=bytes[i] + ",";
	  }
	  if(n>0) { s+="..."; } 
	  s+=  "]";
	  return s;
	}
}
