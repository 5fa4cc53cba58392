package de.cm.osm2po.primitives;

/**
 * A pair of key and value, ordered by key.
 * Reading fills the key and value instances given to the constructor (key first).
 */
public class VarKeyVal<K extends Var<K> & Comparable<K> & Proto<K>, V extends Var<V> & Proto<V>>
		implements Var<VarKeyVal<K, V>>, Comparable<VarKeyVal<K, V>>, Proto<VarKeyVal<K, V>> {

	private K key;
	private V val;

	public VarKeyVal(K key, V val) {
		this.key = key;
		this.val = val;
	}

	public K getKey() {
		return key;
	}

	public V getVal() {
		return val;
	}

	@Override
	public VarKeyVal<K, V> readFromStream(InStream inStream) {
		key.readFromStream(inStream);
		val.readFromStream(inStream);
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		key.writeToStream(outStream);
		val.writeToStream(outStream);
	}

	/**
	 * A new pair with copies of key and value.
	 */
	@Override
	public VarKeyVal<K, V> copy() {
		return new VarKeyVal<K, V>(key.copy(), val.copy());
	}

	@Override
	public VarKeyVal<K, V> clear() {
		key.clear();
		val.clear();
		return this;
	}

	@Override
	public int compareTo(VarKeyVal<K, V> that) {
		return key.compareTo(that.key);
	}
}
