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

  /**
   * Create a matrix with specified capacity.
   *
   * @param capY First dim.
   * @param capX Second dim.
   */
  public VarDoubleBooleanArray2D(int capY, int capX) {
    arr2D = new VarBooleanArray2D(capY, 2 * capX);
  }

  public int getCapacityY() {
    return arr2D.getCapacityY();
  }

  public int getCapacityX() {
    return arr2D.getCapacityX() / 2;
  }

  private static void checkK(int k) {
    if (k != 0 && k != 1) {
      throw new ArrayIndexOutOfBoundsException("k=" + k);
    }
  }

  /**
   * Set boolean k (0 or 1) on [y][x].
   */
  public final void set(int y, int x, int k, boolean bit) {
    checkK(k);
    arr2D.set(y, 2 * x + k, bit);
  }

  /**
   * Get boolean k (0 or 1) on [y][x].
   */
  public final boolean get(int y, int x, int k) {
    checkK(k);
    return arr2D.get(y, 2 * x + k);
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
