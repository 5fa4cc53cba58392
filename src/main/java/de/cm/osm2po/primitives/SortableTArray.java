package de.cm.osm2po.primitives;

/**
 * Adds the ability to 'sort' this array by using a quicksort. SortableT arrays support only
 * Comparable objects, because each action must be comparative.
 * 
 * @param <T> the element type
 */
public class SortableTArray<T extends Comparable<T>> extends TArray<T> implements Swappable {
  /**
   * True only right after sort(). Every set, including those made by swaps during sorting, clears
   * it again.
   */
  private boolean isSorted = false;
  private Swappable swappable;

  public SortableTArray() {
    // plain TArray
  }

  public SortableTArray(Swappable swappable) {
    this.swappable = swappable;
  }

  @Override
  public void set(long idx, T obj) {
    // Allows appending at maxIdx + 1 but leaves no gaps. Null is rejected because sorting and
    // searching call compareTo and equals on elements.
    if (idx > maxIdx + 1 || null == obj) {
      throw new RuntimeException("Illegal Index or NULL-Object");
    }
    super.set(idx, obj);
    isSorted = false;
  }

  public synchronized void sort() {
    quicksort(0, maxIdx);
    isSorted = true;
  }

  private void quicksort(long low, long high) {
    long i = low;
    long j = high;

    // Middle element as pivot; low + (high - low) / 2 cannot overflow the way low + high could.
    T pivot = get(low + (high - low) / 2);

    // divide into two lists
    while (i <= j) {
      // If the current value from the left list is smaller then the pivot
      // element then get the next element from the left list
      while (get(i).compareTo(pivot) < 0) {
        i++;
      }
      // If the current value from the right list is larger then the pivot
      // element then get the next element from the right list
      while (get(j).compareTo(pivot) > 0) {
        j--;
      }

      // If we have found a values in the left list which is smaller then
      // the pivot element and if we have found a value in the right list
      // which is larger then the pivot element then we exchange the
      // values.
      // As we are done we can increase i and j
      if (i <= j) {
        swap(i, j);
        i++;
        j--;
      }
    }
    // Recursion
    if (low < j)
      quicksort(low, j);
    if (i < high)
      quicksort(i, high);
  }

  @Override
  public void swap(long i, long j) {
    T tmp = get(i);
    set(i, get(j));
    set(j, tmp);
    if (swappable != null) {
      // Forwards each swap so that a parallel structure is reordered in step with this array.
      swappable.swap(i, j);
    }
  }

  /**
   * Use binary search if the array is sorted, plain search else.
   */
  @Override
  public final long searchAny(T searchValue) {
    // Binary search is valid only while isSorted holds. With duplicates it may return any matching
    // index, not the first one.
    if (isSorted) {
      long left = 0L, right = maxIdx;
      return binarySearch(searchValue, left, right);
    } else {
      for (long i = 0L; i <= maxIdx; i++) {
        // An unsorted search matches with equals, while a sorted search matches with compareTo.
        if (get(i).equals(searchValue)) {
          return i;
        }
      }
      return NOTFOUND;
    }
  }

  private final long binarySearch(T searchValue, long left, long right) {
    if (right < left)
      return NOTFOUND;

    // The unsigned shift keeps mid non-negative even if left + right overflows; left 0 and right 6
    // give 3.
    long mid = (left + right) >>> 1; // mid = (left + right) / 2
    int cmp = searchValue.compareTo(get(mid));
    if (cmp > 0) {
      return binarySearch(searchValue, mid + 1, right);
    } else if (cmp < 0) {
      return binarySearch(searchValue, left, mid - 1);
    }
    return mid; // found match, return that position
  }

}
