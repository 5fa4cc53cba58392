/*
 * Holds a fixed set of ints in a table whose size is a prime chosen so that value % prime never
 * collides, so contains and remove each check only one slot. The constructor picks that prime, and
 * afterwards values can only be removed.
 */
package de.cm.osm2po.primitives;

import java.math.BigInteger;
import java.util.Arrays;

public class FastIntSet {

    public static final int NULLVALUE = Integer.MIN_VALUE;
    private int[] hash;
    private int prime;
    private int nValues;


    /** Values are expected to be non-negative; NULLVALUE marks an empty slot. */
    public FastIntSet(int[] values) {

        nValues = values.length;
        // Starts at ten slots per value and retries with the next prime whenever two distinct
        // values share a slot. For example, with 3 and 34 in the set and a prime of 31, both land
        // in slot 3, so 37 is tried next.
        prime = nValues * 10;

        int i;

        // grow the prime until every value gets its own slot
        do {
            prime = (int) findNextPrime(prime);
            hash = new int[prime];
            Arrays.fill(hash, NULLVALUE);
            nValues = 0;
            for (i = 0; i < values.length; i++) {
                int hashIndex = values[i] % prime;
                if (hash[hashIndex] == NULLVALUE) {
                    hash[hashIndex] = values[i];
                    nValues++;
                } else if (hash[hashIndex] != values[i]) {
                    break;
                }
            }
        } while (i != values.length);
    }


    public boolean contains(int value) {
        int hashIndex = value % prime;
        return hash[hashIndex] == value;
    }


    public boolean remove(int value) {
        int hashIndex = value % prime;
        if (hash[hashIndex] == value) {
            hash[hashIndex] = NULLVALUE;
            nValues--;
            return true;
        }
        return false;
    }


    public boolean isEmpty() {
        return nValues == 0;
    }


    public int[] getHash() {
        return hash;
    }


    public int getPrime() {
        return prime;
    }


    @SuppressWarnings("unused")
    private long findNextPrime(long longNumber) {

        final BigInteger bigTwo = BigInteger.valueOf(2);
        BigInteger bigi;
        // (n + 1) | 1 is the first odd number above n, so 20 gives 21. Odd candidates are then
        // tested in steps of two, so 20 yields 23.
        bigi = BigInteger.valueOf(longNumber + 1 | 1);

        while (!bigi.isProbablePrime(128)) {
            bigi = bigi.add(bigTwo);
        }

        return bigi.longValue();
    }

}
