package de.obvetec.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * IntLookUpTable is a mapping from int keys to int values.
 * The keys are distributed over clusters by a bit mask. Every cluster keeps
 * its keys sorted and is searched by binary search. Access is thread-safe:
 * every cluster has its own read/write lock, so threads working on different
 * clusters don't block each other.
 * The key and value arrays of a cluster are extended dynamically as needed.
 */
public class IntLookUpTable {

    /**
     * Requested number of clusters. The constructor rounds it to a power of two, so 256 gives mask
     * 255 and 256 clusters.
     */
    public static final int DEFAULT_CLUSTER_SIZE = 256;
    /**
     * bitmask for cluster-index
     */
    private int clusterMask;
    /**
     * value returned for keys that are not in the table
     */
    private final int notAvailableValue;
    /**
     * position of the dummy-node for every cluster
     */
    private static final int NOT_AVAILABLE_INDEX = 0;

    /**
     * There is one cluster per mask value, so the length is always clusterMask + 1. key &
     * clusterMask picks the cluster, and negative keys fit too: -1 maps to the last cluster and
     * 257 to cluster 1.
     */
    private final LUTData[] lutData;

    /**
     * Every LUTData object is a cluster of INT values. The first position of
     * the key array holds the number of keys stored in the cluster, the first
     * position of the value array holds the "notAvailableValue". The keys
     * follow in ascending order from position 1 on.
     */
    private static class LUTData {
        /**
         * put and remove take the write lock of a cluster; get and keyIntSet take its read lock.
         */
        final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
        final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        /**
         * cached keys of the table
         */
        private int[] keys;
        /**
         * cached values of the table
         */
        private int[] values;

        public LUTData(final int notAvailableValue) {
            super();
            // Arrays made here start at length 4 and are only ever doubled by put, so their length
            // stays a power of two. findIndex relies on that.
            this.keys = new int[4];
            this.values = new int[4];
            reset(notAvailableValue);
        }

        public LUTData(final int[] keys, final int[] values) {
            super();
            this.keys = keys;
            this.values = values;
        }

        public void reset(final int notAvailableValue) {
            // Slot 0 of keys holds the count, so writing 0 empties the cluster. Entries above it
            // stay in place and are ignored, because every reader stops at the count.
            this.keys[IntLookUpTable.NOT_AVAILABLE_INDEX] = IntLookUpTable.NOT_AVAILABLE_INDEX;
            // get returns values[0] on a miss, so this slot must always hold notAvailableValue.
            this.values[IntLookUpTable.NOT_AVAILABLE_INDEX] = notAvailableValue;
        }
    }

    /**
     * @param clusterSize
     * @param notAvailableValue
     */
    public IntLookUpTable(final int clusterSize, final int notAvailableValue) {
        super();

        this.notAvailableValue = notAvailableValue;

        // calculate cluster mask
        int shiftedOne = clusterSize;
        // Builds a mask of all one bits, one bit per halving of clusterSize: 256 halves down to 2
        // in seven steps, giving 255. Sizes that are not powers of two round up (100 gives 127),
        // and sizes of 2 or less give 1, so there are always at least two clusters.
        this.clusterMask = 1; // 0x00000001
        while (shiftedOne > 2) {
            shiftedOne = shiftedOne >> 1;
            this.clusterMask = this.clusterMask << 1;
            ++this.clusterMask;
        }

        // Initialize cluster array to the given size
        this.lutData = new LUTData[this.clusterMask + 1];
        for (int counter = 0; counter < this.lutData.length; counter++) {
            this.lutData[counter] = new LUTData(notAvailableValue);
        }
    }

    /**
     * @param clusterSize
     */
    public IntLookUpTable(final int clusterSize) {
        // -1 is returned for absent keys, so a stored -1 cannot be told apart from a missing key
        // through get.
        this(clusterSize, -1);
    }

    public IntLookUpTable() {
        this(IntLookUpTable.DEFAULT_CLUSTER_SIZE);
    }

    /**
     * Reset all internal data structures including their size.
     */
    public void clear() {
        for (final LUTData data : this.lutData) {
            // Clusters are reset one after another under their own locks, not in a single step.
            data.writeLock.lock();
            try {
                data.reset(this.notAvailableValue);
            }
            finally {
                data.writeLock.unlock();
            }
        }
    }

    /**
     * Store the value for the given key.
     * @return the previous value, or "notAvailableValue" if the key was new
     */
    public int put(final int key, final int value) {
        // with the cluster mask the cluster is found
        final int clusterIndex = key & this.clusterMask;

        // get the node list for this cluster
        final LUTData data = this.lutData[clusterIndex];

        // get exclusive lock
        data.writeLock.lock();

        // Read only once the write lock is held, because a resize by another put replaces these
        // arrays.
        final int[] keys = data.keys;
        final int[] values = data.values;

        try {
            // with binary search the index of the given key is found
            final int keyIndex = findIndex(keys, key);

            // The key is NOT available yet. Search for the index to store the
            // info.
            if (keyIndex == IntLookUpTable.NOT_AVAILABLE_INDEX) {

                // get the length of the new key-list
                final int newLength = keys[IntLookUpTable.NOT_AVAILABLE_INDEX] + 1;
                // The count is raised before the copy below, so a resize carries the new count
                // into slot 0 of the new array.
                keys[IntLookUpTable.NOT_AVAILABLE_INDEX] = newLength;

                // the arrays have to grow if they cannot hold the new key
                final boolean resizeArray = (newLength >= keys.length);

                // Keys occupy slots 1 to count, so an array of length 4 holds 3 keys. A fourth key
                // makes newLength 4, and both arrays double to 8.
                int[] newKeys, newValues;

                // The key array is too short for the key
                if (resizeArray) {
                    newKeys = new int[keys.length << 1];
                    newValues = new int[values.length << 1];
                }
                else {
                    newKeys = keys;
                    newValues = values;
                }

                // Works from the top down, reading the old arrays and writing the new ones. This
                // order stays correct when both are the same array. Example: with keys 2,5 and new
                // key 4, the 5 moves from slot 2 to slot 3, then 2 < 4 stops the loop and 4 goes
                // into slot 2.
                int i = newLength;
                // This loop is safe to be done on the old (old-sized) field.

                while (i > 1) {
                    // Shift all keys greater than the new key one position up

                    final int tmpKey = keys[i - 1];

                    // Never compares with slot 0, which holds the count. Equal keys cannot occur,
                    // because findIndex found none.
                    if (key > tmpKey) {
                        // i is already at the correct location
                        break;
                    }

                    newKeys[i] = tmpKey;
                    newValues[i] = values[i - 1];

                    i--;
                }

                newKeys[i] = key;
                newValues[i] = value;

                // Slots below the insert position, including the count in slot 0, only need
                // copying when the arrays were replaced.
                if (resizeArray) {
                    // Copy the keys before the insert position from old to new
                    // field
                    i--;
                    while (i >= 0) {
                        newKeys[i] = keys[i];
                        newValues[i] = values[i];

                        i--;
                    }

                    // Set new fields
                    data.keys = newKeys;
                    data.values = newValues;
                }

                // Return "notAvailableValue" entry for this key
                return this.notAvailableValue;
            }

            // The key is already available: replace and return the old value
            final int oldValue = values[keyIndex];
            // Overwritten in place; the count and the key order stay unchanged.
            values[keyIndex] = value;
            return oldValue;
        }
        finally {
            // release the lock
            data.writeLock.unlock();
        }
    }

    /**
     * Retrieve the value for the given key.
     * @param key
     * @return "notAvailableValue" if the key isn't available, otherwise
     *         returns the value for this index.
     */
    public int get(final int key) {
        // with the cluster mask the cluster is found
        final int clusterIndex = key & this.clusterMask;

        // get the node list for this cluster
        final LUTData data = this.lutData[clusterIndex];

        // On a miss findIndex gives 0 and values[0] holds notAvailableValue, so no extra branch is
        // needed.
        data.readLock.lock();
        try {
            // with binary search the index is found
            final int keyIndex = findIndex(data.keys, key);

            // return the value
            return data.values[keyIndex];
        }
        finally {
            // release the lock
            data.readLock.unlock();
        }
    }

    /**
     * @param key
     * @return the value or "notAvailableValue" if the key was not found
     */
    public int remove(final int key) {
        // with the cluster mask the cluster is found
        final int clusterIndex = key & this.clusterMask;

        // get the node list for this cluster
        final LUTData data = this.lutData[clusterIndex];

        // get exclusive lock
        data.writeLock.lock();

        final int[] keys = data.keys;
        final int[] values = data.values;

        try {
            // with binary search the index is found
            final int keyIndex = findIndex(keys, key);

            // The key is NOT available yet. Do nothing.
            if (keyIndex == IntLookUpTable.NOT_AVAILABLE_INDEX) {
                return this.notAvailableValue;
            }

            // return the correct value
            final int oldValue = values[keyIndex];

            // With old count n, the shift reads up to slot n, which is below keys.length. Slot n
            // keeps a stale copy outside the new count.
            final int newLength = keys[IntLookUpTable.NOT_AVAILABLE_INDEX] - 1;
            keys[IntLookUpTable.NOT_AVAILABLE_INDEX] = newLength;

            // shift the following entries one position down
            for (int i = keyIndex; i <= newLength; i++) {
                keys[i] = keys[i + 1];
                values[i] = values[i + 1];
            }
            return oldValue;
        }
        finally {
            // release the lock
            data.writeLock.unlock();
        }
    }

    /**
     * @return the keys of the hash as a new int set.
     */
    public IntSet keyIntSet() {
        // Clusters are read one by one, each under its own read lock, so concurrent puts may show
        // in some clusters and not in others.
        final IntSet result = new IntArraySet(this.lutData.length); // very
        // optimistic

        for (final LUTData data : this.lutData) {
            data.readLock.lock();
            try {
                // Read only once the read lock is held, because a resize by a put replaces it.
                final int[] keys = data.keys;
                final int length = keys[IntLookUpTable.NOT_AVAILABLE_INDEX];
                for (int i = 1; i <= length; i++) {
                    result.add(keys[i]);
                }
            }
            finally {
                data.readLock.unlock();
            }
        }
        return result;
    }

    /**
     * @return the notAvailableValue
     */
    public int getNotAvailableValue() {
        return this.notAvailableValue;
    }

    /**
     * Find the index of the given key in the key array by binary search.
     * @param keys
     * @param key
     * @return the index of the key, or NOT_AVAILABLE_INDEX if the key wasn't
     *         found.
     */
    private int findIndex(final int[] keys, final int key) {
        // Searches the whole power-of-two array rather than just the count. For length 8 it starts
        // at slot 4 and steps 2, then 1, reaching slots 1 to 7. Slots above the count are treated
        // as too large.
        int result;

        // number of keys stored in the cluster
        final int length = keys[IntLookUpTable.NOT_AVAILABLE_INDEX];

        if (length == 0) {
            // key not found
            return IntLookUpTable.NOT_AVAILABLE_INDEX;
        }

        // start in the middle of the (power of two sized) array
        result = keys.length >> 1;

        // Number of places to move the search-index before the next check
        int nextStep = result >> 1;

        while (nextStep != 0) {
            // If the search-index is higher than the length. This can happen
            // if the start position is invalid.
            if (result > length) {
                result -= nextStep;
            }
            else {
                final int cmp = Integer.compare(key, keys[result]);

                if (cmp < 0) // key < midVal
                {
                    result -= nextStep;
                }
                else if (cmp == 0) {
                    return result; // key found
                }
                else {
                    result += nextStep;
                }
            }
            nextStep >>= 1;
        }

        // ADDITIONAL check if the last step was wrong
        // If the search-index is higher than the length. This can happen
        // if the start position is invalid.
        if ((result > length) || (keys[result] != key)) {
            // A final slot above the count, or one holding another key, means a miss. result never
            // reaches 0, because the steps add up to half the length minus one.
            result = IntLookUpTable.NOT_AVAILABLE_INDEX;
        }

        return result;
    }

    /**
     * @return the number of elements in this set (its cardinality)
     */
    public int size() {
        int size = 0;

        for (final LUTData aLutData : this.lutData) {
            // Sums the count in slot 0 of each cluster without taking the cluster locks.
            size += aLutData.keys[IntLookUpTable.NOT_AVAILABLE_INDEX];
        }

        return size;
    }
}
