/*
 * Contract for map objects that serialize themselves: identity, class byte, flags, name, optional
 * custom value and a settable index.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

public interface OsmObject<T> extends Var<T> {

	long getId();
	byte getClazz();
	int getFlags();
	VarString getName();
	Var<?> getCustom();
	
	void setIndex(int index);
	int getIndex();
}
