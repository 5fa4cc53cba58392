package de.cm.osm2po.primitives;

/**
 * A fixed 2-dim boolean array with some nice features.
 *
 * Can be re/-serialized.
 */
public class VarBooleanArray2D implements Var<VarBooleanArray2D> {
  private VarBooleanArray arr1D;
  private int capY;
  private int capX;

  /**
   * Creates a zero sized matrix.
   */
  public VarBooleanArray2D() {
    arr1D = new VarBooleanArray();
    capY = 0;
    capX = 0;
  }

  /**
   * Create a matrix with specified capacity.
   *
   * @param capY First dim.
   * @param capX Second dim.
   */
  public VarBooleanArray2D(int capY, int capX) {
    // The product is computed as a long so that y*x fits an int; 65536 x 65536 is rejected.
    if (capY < 1 || capX < 1 || ((long) capY) * capX > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(
          "Positive y and x expected where y*x must not exceed Int.MAX");
    }
    this.capY = capY;
    this.capX = capX;
    this.arr1D = new VarBooleanArray(capY * capX);
  }

  public int getCapacityY() {
    return capY;
  }

  public int getCapacityX() {
    return capX;
  }

  /**
   * Check array range and throw exception.
   */
  private void checkRange(int y, int x) {
    // Each dimension is checked on its own. Otherwise an x past the row end would silently alias
    // the next row, so [0][capX] would hit [1][0].
    if (y < 0 || x < 0 || y >= capY || x >= capX) {
      throw new ArrayIndexOutOfBoundsException("[" + y + "][" + x + "]");
    }
  }

  /**
   * Set a value on [y][x].
   */
  public final void set(int y, int x, boolean bit) {
    checkRange(y, x);
    // Row-major order: with capX 10, [2][3] maps to index 23.
    int idx = y * capX + x;
    arr1D.set(idx, bit);
  }

  /**
   * Get a value on [y][x].
   */
  public final boolean get(int y, int x) {
    checkRange(y, x);
    int idx = y * capX + x;
    return arr1D.get(idx);
  }

	public VarBooleanArray2D copy() {
		VarBooleanArray2D ba2 = new VarBooleanArray2D();
		ba2.capY = capY;
		ba2.capX = capX;
		ba2.arr1D = arr1D.copy();
		return ba2;
	}

  @Override
  public void writeToStream(OutStream outStream) {
    // Layout is capY, capX, then the flat bit array; readFromStream expects the same order.
    outStream.writeInt(capY);
    outStream.writeInt(capX);
    arr1D.writeToStream(outStream);
  }

  @Override
  public VarBooleanArray2D readFromStream(InStream inStream) {
    capY = inStream.readInt();
    capX = inStream.readInt();
    arr1D = new VarBooleanArray().readFromStream(inStream);
    return this;
  }
}
