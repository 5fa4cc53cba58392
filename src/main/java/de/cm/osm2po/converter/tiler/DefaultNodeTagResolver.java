/*
 * Keeps per-node routing hints while a node's tags are read: onTags clears them, onTag marks a
 * railway level crossing or a bollard barrier, and onObj stores a custom Var object passed under
 * TAG_CUSTOM. The getters are read after the tags, while the name, class, flags and validity
 * answers never depend on the node.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.Var;

public class DefaultNodeTagResolver implements NodeTagResolver {

	private boolean levelCrossing;
	private boolean barrier;
	private Var<?> custom;

	@Override
	public void open(Config config) {
	}

	@Override
	public void onTags(long entityId) {
		// This is the only reset point: without it, a crossing, bollard or custom value from the
		// previous node would carry over to the next.
		this.levelCrossing = false;
		this.barrier = false;
		this.custom = null;
	}

	@Override
	public void onTag(String key, String value) {
		if ("railway".equals(key) && "level_crossing".equals(value)) {
			this.levelCrossing = true;
		} else if ("barrier".equals(key) && "bollard".equals(value)) {
			this.barrier = true;
		}
	}

	@Override
	public void onObj(String key, Object value) {
		if (TAG_CUSTOM.equals(key)) {
			// Values that are not a Var are ignored, so custom stays null for this node.
			if (value instanceof Var) {
				this.custom = (Var<?>) value;
			}
		}
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isLevelCrossing() {
		return this.levelCrossing;
	}

	@Override
	public boolean isBarrier() {
		return this.barrier;
	}

	@Override
	public Var<?> getCustom() {
		return this.custom;
	}

	@Override
	public void onAction(String action) {
	}

	@Override
	public byte getClazz() {
		return 0;
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public void onTagsComplete() {
	}

	@Override
	public void onCoordinate(double lat, double lon) {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String getName() {
		return null;
	}
}
