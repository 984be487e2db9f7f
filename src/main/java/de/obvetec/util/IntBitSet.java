/*
 * Stores ints as bits in BitSet clusters of 16384 values, held in an IntHashMap keyed by the
 * value's high bits, while the low 14 bits pick the bit. getBitSetForValue creates missing
 * clusters on demand, including from remove and contains, so the map can hold empty clusters that
 * equality skips. The set operations combine matching clusters pairwise. Where this set has no
 * cluster, they store a clone of the other set's cluster, so the two sets do not share BitSet
 * objects. Cardinality, toArray and clone each walk every stored cluster.
 */
package de.obvetec.util;

import java.util.BitSet;

public class IntBitSet extends AbstractIntSet
{
    /**
     * 14 bits per cluster give 16384 values each and a mask of 16383.
     */
    private static final int CLUSTERSIZESHIFT = 14;

    private static final int CLUSTERSIZE = 1 << CLUSTERSIZESHIFT;

    private static final int CLUSTERMASK = CLUSTERSIZE - 1;

    private IntHashMap<BitSet> bitSets = new IntHashMap<BitSet>();

    private synchronized BitSet getBitSetForValue(final int value)
    {
        // The arithmetic shift gives negative values negative cluster indexes, e.g. -1 lands in
        // cluster -1 at bit 16383.
        final int bitSetIndex = value >> CLUSTERSIZESHIFT;

        BitSet bitSet = bitSets.get(bitSetIndex);
        if (bitSet == null)
        {
            bitSet = new BitSet(CLUSTERSIZE);
            bitSets.put(bitSetIndex, bitSet);
        }

        return bitSet;
    }

    @Override
    public synchronized void add(final int value)
    {
        assertModifiable();
        getBitSetForValue(value).set(value & CLUSTERMASK);
    }

    @Override
    public synchronized boolean remove(final int value)
    {
        assertModifiable();
        // Removing an absent value still creates an empty cluster for it.
        final BitSet bitSet = getBitSetForValue(value);
        final int clusterValue = value & CLUSTERMASK;

        if (bitSet.get(clusterValue))
        {
            bitSet.clear(clusterValue);
            return true;
        }
        return false;
    }

    @Override
    protected synchronized void optimizedOr(final IntSet set)
    {
        assertModifiable();
        final IntBitSet setB = (IntBitSet) set;
        // Only setB's clusters are walked; clusters present only in this set are unchanged by a
        // union.
        final int[] allClusterIds = setB.bitSets.keySet();
        for (final int clusterIndex : allClusterIds)
        {
            final BitSet bitSetA = bitSets.get(clusterIndex);
            final BitSet bitSetB = setB.bitSets.get(clusterIndex);
            if (bitSetA == null)
            {
                bitSets.put(clusterIndex, (BitSet) bitSetB.clone());
            }
            else
            {
                bitSetA.or(bitSetB);
            }
        }
    }

    @Override
    public synchronized void optimizedAnd(final IntSet set)
    {
        assertModifiable();
        final IntBitSet setB = (IntBitSet) set;
        // This set's clusters are walked, and any cluster setB lacks is removed entirely, since
        // nothing in it can survive.
        final int[] allClusterIds = bitSets.keySet();
        for (final int clusterIndex : allClusterIds)
        {
            final BitSet bitSetA = bitSets.get(clusterIndex);
            final BitSet bitSetB = setB.bitSets.get(clusterIndex);
            if (bitSetB == null)
            {
                bitSets.remove(clusterIndex);
            }
            else
            {
                bitSetA.and(bitSetB);
            }
        }
    }

    @Override
    public synchronized void optimizedAndNot(final IntSet set)
    {
        assertModifiable();
        final IntBitSet setB = (IntBitSet) set;
        final int[] allClusterIds = bitSets.keySet();
        for (final int clusterIndex : allClusterIds)
        {
            final BitSet bitSetA = bitSets.get(clusterIndex);
            final BitSet bitSetB = setB.bitSets.get(clusterIndex);
            // Clusters that setB lacks keep all their bits.
            if (bitSetB != null)
            {
                bitSetA.andNot(bitSetB);
            }
        }
    }

    @Override
    public synchronized void optimizedXor(final IntSet set)
    {
        assertModifiable();
        final IntBitSet setB = (IntBitSet) set;
        final int[] allClusterIds = setB.bitSets.keySet();
        for (final int clusterIndex : allClusterIds)
        {
            final BitSet bitSetA = bitSets.get(clusterIndex);
            final BitSet bitSetB = setB.bitSets.get(clusterIndex);
            if (bitSetA == null)
            {
                // A cluster absent here takes a clone of setB's cluster, since xor with nothing
                // yields setB's bits.
                bitSets.put(clusterIndex, (BitSet) bitSetB.clone());
            }
            else
            {
                bitSetA.xor(bitSetB);
            }
        }
    }

    @Override
    public synchronized int cardinality()
    {
        int cardinality = 0;
        final int[] allClusterIds = bitSets.keySet();
        for (final int clusterIndex : allClusterIds)
        {
            final BitSet bitSet = bitSets.get(clusterIndex);
            cardinality += bitSet.cardinality();
        }
        return cardinality;
    }

    @Override
    public synchronized boolean contains(final int value)
    {
        // Looking up a value in an unseen cluster stores a new empty cluster.
        return getBitSetForValue(value).get(value & CLUSTERMASK);
    }

    @Override
    boolean optimizedEquals(final IntSet set)
    {
        final IntBitSet setB = (IntBitSet) set;
        final int[] allClusterIds = bitSets.keySet();
        for (final int clusterIndex : allClusterIds)
        {
            final BitSet bitSet = bitSets.get(clusterIndex);
            final BitSet bitSetB = setB.bitSets.get(clusterIndex);
            // ignore bitsets that are empty
            if (bitSetB == null && bitSet.cardinality() == 0)
            {
                continue;
            }
            // BitSet.equals compares set bits, so a non-empty cluster missing from setB fails
            // here; only this set's clusters are walked.
            if (!bitSet.equals(bitSetB))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized int[] toArray()
    {
        final int[] result = new int[cardinality()];
        int index = 0;
        final int[] allClusterIds = bitSets.keySet();
        for (final int clusterIndex : allClusterIds)
        {
            final BitSet bitSet = bitSets.get(clusterIndex);
            int offset = bitSet.nextSetBit(0);
            while (offset >= 0)
            {
                // Reverses the split: cluster -1 at offset 16383 gives (-1 << 14) + 16383 = -1.
                // Values come out in keySet order.
                result[index++] = (clusterIndex << CLUSTERSIZESHIFT) + offset;
                offset = bitSet.nextSetBit(offset + 1);
            }
        }
        return result;
    }

    @Override
    public synchronized Object clone()
    {
        final IntBitSet clone = new IntBitSet();
        final int[] allClusterIds = bitSets.keySet();
        for (final int clusterIndex : allClusterIds)
        {
            final BitSet bitSet = bitSets.get(clusterIndex);
            // Each cluster is cloned, so later changes to the copy do not reach this set.
            clone.bitSets.put(clusterIndex, (BitSet) bitSet.clone());
        }
        return clone;
    }

    @Override
    public synchronized void clear()
    {
        assertModifiable();
        // Drops all clusters at once.
        bitSets.clear();
    }
}
