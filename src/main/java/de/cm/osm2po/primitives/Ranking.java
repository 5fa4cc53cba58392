package de.cm.osm2po.primitives;

/**
 * Ranking keeps the given ids with the lowest values, for instance distances, and returns them in
 * ascending order of their values.
 */
public class Ranking {

  private int[] pqIds;
  private double[] pqValues;
  private int pqSize = 0;
  private int pqCapacity;

  /**
   * Constructor.
   *
   * @param capacity The number of ids to store.
   */
  public Ranking(final int capacity) {
    pqCapacity = capacity;
    pqIds = new int[capacity + 1];
    pqValues = new double[capacity + 1];
  }

  public boolean isEmpty() {
    return pqSize == 0;
  }

  /**
   * Add an id.
   *
   * @param value The id's value, will be used to sort the ids. Lower values mean better rating of the given id.
   */
  public void add(final int id, final double value) {
    if (pqSize < pqCapacity) {
      pqInsert(id, value);
    } else if (value < pqValues[1]) {
      pqRemove();
      pqInsert(id, value);
    }
  }

  /**
   * Return ids in array, sorted ascending by their values.
   *
   * @return The ids.
   */
  public int[] flushIds() {
    int[] ids = new int[pqSize];
    while (pqSize > 0) {
      ids[pqSize - 1] = pqIds[1];
      // Move the element with the highest value to the rear of the queue
      pqRemove();
    }
    return ids;
  }

  private void pqInsert(final int id, final double rating) {
    int pqPos = ++pqSize;
    pqIds[pqPos] = id;
    pqValues[pqPos] = rating;
    pqUpheap();
  }

  private void pqRemove() {
    pqSwap(1, pqSize);
    pqSize--;
    pqDownheap();
  }

  private void pqSwap(int pos1, int pos2) {
    int id1 = pqIds[pos1];
    pqIds[pos1] = pqIds[pos2];
    pqIds[pos2] = id1;
    double rating1 = pqValues[pos1];
    pqValues[pos1] = pqValues[pos2];
    pqValues[pos2] = rating1;
  }

  private void pqUpheap() {
    int pos = pqSize;
    while (pos != 1) {
      int parentPos = pos >> 1;

      if (pqValues[parentPos] > pqValues[pos])
        break;

      pqSwap(pos, parentPos);
      pos = parentPos;
    }
  }

  private void pqDownheap() {
    int pos = 1;
    int childPos = pos << 1;

    while (childPos <= pqSize) {
      int childRightPos = childPos + 1;
      if (childRightPos <= pqSize && pqValues[childRightPos] > pqValues[childPos])
        childPos = childRightPos;

      if (pqValues[pos] > pqValues[childPos])
        break;

      pqSwap(pos, childPos);
      pos = childPos;
      childPos = pos << 1;
    }
  }

}
