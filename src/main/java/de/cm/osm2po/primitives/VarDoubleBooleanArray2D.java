package de.cm.osm2po.primitives;

/**
 * A fixed 2-dim array holding two booleans (k = 0 or 1) per cell [y][x],
 * kept as a <code>VarBooleanArray2D</code> of capY * (2 * capX).
 *
 * Can be re/-serialized.
 */
public class VarDoubleBooleanArray2D implements Var<VarDoubleBooleanArray2D> {
  private VarBooleanArray2D arr2D;

  /**
   * Creates a zero sized matrix.
   */
  public VarDoubleBooleanArray2D() {
    arr2D = new VarBooleanArray2D();
  }

  @Override
  public void writeToStream(OutStream outStream) {
    arr2D.writeToStream(outStream);
  }

  @Override
  public VarDoubleBooleanArray2D readFromStream(InStream inStream) {
    arr2D.readFromStream(inStream);
    return this;
  }
}
