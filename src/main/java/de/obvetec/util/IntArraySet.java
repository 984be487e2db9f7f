/*
 * Keeps a set of ints as an ascending, duplicate-free prefix of intArray plus a small unsorted
 * buffer for values that arrived below the current largest sorted value. New maxima are appended
 * straight to the sorted part. Other values are checked against both parts and buffered. The
 * buffer is sorted and merged into the prefix when it fills, and also before contains, toArray,
 * clone and the set operations, which need one sorted view. The or, and, andNot and xor operations
 * walk both sorted prefixes in lockstep, and an or-buffer mode collects many unions for a single
 * sort and deduplication in endOrBuffer.
 */
package de.obvetec.util;

import java.util.Arrays;

//CHECKSTYLE:OFF
public class IntArraySet extends AbstractIntSet
{
    /**
     * Number of valid values in intArray[0..sortedCount), which are kept ascending and without
     * duplicates.
     */
    private int sortedCount = 0;

    /**
     * Number of valid values in unsortedArray; each is absent from the sorted part and, by the way
     * add routes values, below the largest sorted value.
     */
    private int unsortedCount = 0;

    /**
     * Capacity of intArray; every reallocation below updates it together with the array.
     */
    private int arrayLength = 8;

    /**
     * Capacity of the unsorted buffer and the count at which appendToUnsorted merges it; set to
     * half of arrayLength whenever a merge or endOrBuffer replaces the sorted array.
     */
    private int unsortedLength = 4;

    private int[] intArray;

    /**
     * Allocated lazily by getUnsortedArray and set back to null when its length has to change.
     */
    private int[] unsortedArray = null;

    public IntArraySet()
    {
        intArray = new int[arrayLength];
    }

    /**
     * A length of zero is accepted; the first append then grows the array to 8 slots through
     * assureEnoughSpace.
     */
    public IntArraySet(final int arrayLength)
    {
        this.arrayLength = arrayLength;
        intArray = new int[arrayLength];
    }

    /**
     * The argument is copied before sorting, so the caller's array keeps its order. Duplicates
     * are kept once.
     */
    public IntArraySet(final int[] startValues)
    {
        arrayLength = startValues.length;
        intArray = new int[arrayLength];
        System.arraycopy(startValues, 0, intArray, 0, arrayLength);
        Arrays.sort(intArray);
        // Compacts in place after sorting, e.g. {5,1,5,3} sorts to {1,3,5,5} and ends with
        // sortedCount 3; arrayLength stays the input length, so the stale trailing slot becomes
        // free capacity.
        for (int i = 0; i < arrayLength; i++)
        {
            if (sortedCount == 0 || intArray[i] != intArray[sortedCount - 1])
            {
                intArray[sortedCount++] = intArray[i];
            }
        }
    }

    private synchronized int[] getUnsortedArray()
    {
        // The buffer is created at the current unsortedLength, so a buffer discarded after growth
        // returns at the new size.
        if (unsortedArray == null)
        {
            unsortedArray = new int[unsortedLength];
        }
        return unsortedArray;
    }

    /**
     * Grows by a factor of four once the sorted part is full, e.g. 8 to 32 slots (an empty array
     * to 8), keeping the sorted prefix.
     */
    private synchronized void assureEnoughSpace()
    {
        // Growing when sortedCount reaches capacity keeps intArray[sortedCount] writable for the
        // append in add.
        if (sortedCount >= arrayLength)
        {
            arrayLength = Math.max(arrayLength << 2, 8);
            final int[] oldArray = intArray;
            intArray = new int[arrayLength];
            copyArray(intArray, oldArray, sortedCount);
        }
    }

    @Override
    public synchronized void add(final int value)
    {
        assertModifiable();
        // A value above the largest sorted value can be in neither part, because every buffered
        // value is below that maximum, so it is appended without any search and the prefix stays
        // ascending.
        if (sortedCount == 0 || value > intArray[sortedCount - 1])
        {
            assureEnoughSpace();
            intArray[sortedCount] = value;
            sortedCount++;
        }
        else
        {
            // Otherwise the sorted prefix is binary-searched, and only on a miss does the value go
            // to the buffer, which runs its own linear duplicate check.
            if (getIndexInSortedArray(value, intArray, sortedCount) > -1)
            {
                return;
            }
            appendToUnsorted(value);
        }
    }

    @Override
    public void add(final IntSet intSet)
    {
        if (!(intSet instanceof IntArraySet))
        {
            super.add(intSet);
            return;
        }
        final IntArraySet setB = (IntArraySet) intSet;
        // Merging setB's buffer first puts all its values in its sorted prefix, which is then fed
        // in ascending order through add, so values above this set's maximum take the append path.
        setB.mergeUnsortedToSorted();
        for (int i = 0; i < setB.sortedCount; i++)
        {
            add(setB.intArray[i]);
        }
    }

    private synchronized void appendToUnsorted(final int value)
    {
        // unsortedArray can still be null here only while unsortedCount is 0, so the loop never
        // reads it then.
        for (int i = 0; i < unsortedCount; i++)
        {
            if (value == unsortedArray[i])
                return;
        }
        getUnsortedArray()[unsortedCount] = value;
        unsortedCount++;
        // A full buffer is merged at once so the next append has room; with the default
        // unsortedLength of 4, the fourth buffered value triggers the merge.
        if (unsortedCount >= unsortedLength)
        {
            mergeUnsortedToSorted();
        }
    }

    private synchronized void mergeUnsortedToSorted()
    {
        if (unsortedCount == 0)
        {
            return;
        }

        // Only the used part of the buffer is sorted, since the merge needs both inputs ascending.
        Arrays.sort(unsortedArray, 0, unsortedCount);
        int[] targetArray = intArray;
        // Capacity doubles until it is strictly larger than the combined count, e.g. 6 sorted plus
        // 2 buffered with capacity 8 gives 16; only the last allocation is kept. Without growth
        // the merge runs in place from the back of intArray, where writes never overtake unread
        // sorted values.
        while (unsortedCount + sortedCount >= arrayLength)
        {
            arrayLength = arrayLength << 1;
            targetArray = new int[arrayLength];
        }
        // The merge returns the plain sum of both counts without removing duplicates; this holds
        // because the buffer only receives values missing from the sorted prefix.
        sortedCount = mergeSortedArrays(targetArray, intArray, sortedCount, unsortedArray, unsortedCount);
        if (targetArray != intArray)
        {
            intArray = targetArray;
            // After growth the buffer may hold half the new capacity, e.g. 8 of 16; nulling it
            // makes getUnsortedArray allocate that size. This must follow the merge, which still
            // reads the old buffer.
            unsortedLength = arrayLength >> 1;
            unsortedArray = null;
        }
        unsortedCount = 0;
    }

    @Override
    public boolean remove(final int value)
    {
        assertModifiable();
        final int position = getIndexInSortedArray(value, intArray, sortedCount);
        if (position > -1)
        {
            sortedCount--;
            // Removing the largest sorted value lowers the maximum, so buffered values could
            // exceed it and add's fast path would skip their duplicate check; merging the buffer
            // at once empties it and restores that rule.
            if (position >= sortedCount)
            {
                mergeUnsortedToSorted();
                return true;
            }
            // Closes the gap by shifting every later sorted value one slot left.
            for (int index = position; index < sortedCount; index++)
            {
                intArray[index] = intArray[index + 1];
            }
            return true;
        }
        // Not in the sorted part, so the buffer is scanned; a hit is overwritten by the last
        // buffered value, since buffer order does not matter.
        for (int i = 0; i < unsortedCount; i++)
        {
            if (value == unsortedArray[i])
            {
                unsortedCount--;
                unsortedArray[i] = unsortedArray[unsortedCount];
                return true;
            }
        }
        return false;
    }

    /**
     * Collects raw, possibly duplicated values from every set ored while or-buffer mode is active;
     * orBufferSize counts the used slots.
     */
    private int[] orBuffer = null;
    private int orBufferSize = 0;
    private static final int DEFAULT_OR_BUFFER_LENGTH = 256;

    private void appendToOrBuffer(final IntArraySet set)
    {
        int bufferLength = orBuffer.length;
        final int neededSize = orBufferSize + set.cardinality();

        // Capacity quadruples until the values fit, e.g. 256 slots holding 200 values plus 100
        // more grow to 1024, and only the used slots are copied over.
        if (neededSize > bufferLength)
        {
            while (neededSize > bufferLength)
            {
                bufferLength = bufferLength << 2;
            }
            final int[] newOrBuffer = new int[bufferLength];
            copyArray(newOrBuffer, orBuffer, orBufferSize);
            orBuffer = newOrBuffer;
        }

        int i;
        // Both the sorted part and the unmerged buffer of the set are copied as they are, because
        // endOrBuffer sorts everything anyway.
        int[] setArray = set.intArray;
        for (i = 0; i < set.sortedCount; i++)
        {
            orBuffer[orBufferSize++] = setArray[i];
        }
        // The buffer array may be null here only when unsortedCount is 0, in which case the loop
        // does not run.
        setArray = set.unsortedArray;
        for (i = 0; i < set.unsortedCount; i++)
        {
            orBuffer[orBufferSize++] = setArray[i];
        }
    }

    @Override
    public void startOrBuffer()
    {
        super.startOrBuffer();

        // Each start begins with a fresh buffer of 256 slots and no collected values.
        orBuffer = new int[DEFAULT_OR_BUFFER_LENGTH];
        orBufferSize = 0;
    }

    @Override
    public void endOrBuffer()
    {
        super.endOrBuffer();

        // When no set was ored in this mode, the set's contents are left untouched.
        if (orBufferSize == 0)
        {
            return;
        }

        // This set's own values are added last so the union includes them, and one sort then
        // covers everything collected.
        appendToOrBuffer(this);
        Arrays.sort(orBuffer, 0, orBufferSize);

        // eliminate doublets
        int i = 0;
        int targetIndex = 0;
        int value;
        // Reading orBuffer[0] is valid because of the early return above. targetIndex marks the
        // last kept slot, and each value differing from its predecessor moves just after it, e.g.
        // {1,1,2,3,3} keeps {1,2,3} with targetIndex 2.
        int lastValue = orBuffer[0];
        while (++i < orBufferSize)
        {
            value = orBuffer[i];
            if (lastValue == value)
            {
                continue;
            }
            lastValue = value;
            if (++targetIndex != i)
            {
                orBuffer[targetIndex] = value;
            }
        }
        // The collected buffer itself becomes the sorted storage, so arrayLength and
        // unsortedLength follow its length, and orBuffer is dropped so later buffering cannot
        // write into the live array.
        intArray = orBuffer;
        sortedCount = targetIndex + 1;
        unsortedArray = null;
        unsortedCount = 0;
        arrayLength = intArray.length;
        unsortedLength = arrayLength >> 1;
        orBuffer = null;
    }

    @Override
    protected synchronized void optimizedOr(final IntSet set)
    {
        assertModifiable();
        // The cast requires an IntArraySet; any other type fails with ClassCastException.
        final IntArraySet setB = (IntArraySet) set;
        if (setB.cardinality() == 0)
        {
            return;
        }

        // In or-buffer mode values are only collected, and sorting and deduplication wait for
        // endOrBuffer.
        if (orBufferActive)
        {
            appendToOrBuffer(setB);
            return;
        }

        // With both buffers merged, only the two sorted prefixes have to be combined.
        mergeUnsortedToSorted();
        setB.mergeUnsortedToSorted();

        if (cardinality() == 0)
        {
            // When this set is empty, it takes setB's capacity if it differs and copies setB's
            // already sorted, duplicate-free prefix.
            if (arrayLength != setB.arrayLength)
            {
                arrayLength = setB.arrayLength;
                intArray = new int[arrayLength];
            }
            sortedCount = setB.sortedCount;
            copyArray(intArray, setB.intArray, sortedCount);
            return;
        }

        fasterOr(setB);
    }

    private void fasterOr(final IntArraySet setB)
    {
        // The worst-case size must fit the current array for the in-place merge below. A first
        // pass from the ends counts common values, which gives the exact result size, and a second
        // pass fills intArray from the back. For A {2,5} and B {1,5,7} there is one common value,
        // so sortedCount becomes 2+3-1=4; the pass writes 7, 5 and 2 and copies the remaining 1.
        final int maxNewCount = sortedCount + setB.sortedCount;
        if (maxNewCount > arrayLength)
        {
            // the result might not fit into the current array, so use oldOr
            oldOr(setB);
            return;
        }
        final int oldCount = sortedCount;
        int posA = oldCount - 1;
        int posB = setB.sortedCount - 1;
        int doublets = 0;

        // Both prefixes are non-empty here because optimizedOr returns early for an empty set on
        // either side.
        int intA = intArray[posA];
        int intB = setB.intArray[posB];
        while (true)
        {
            if (intA > intB)
            {
                // Once A reaches its start still above intB, the smaller B values left cannot
                // match any A value.
                if (posA == 0)
                {
                    break;
                }
                intA = intArray[--posA];
                continue;
            }
            if (intA == intB)
            {
                // there are doublets, so we have to remember that
                doublets++;
                if (posA == 0 || posB == 0)
                {
                    break;
                }
                intA = intArray[--posA];
                intB = setB.intArray[--posB];
                continue;
            }
            if (posB == 0)
            {
                break;
            }
            intB = setB.intArray[--posB];
        }
        sortedCount = oldCount + setB.sortedCount - doublets;

        // Writing from the back never overwrites an unread A value, because posNew stays at or
        // above posA.
        posA = oldCount - 1; // position in A
        posB = setB.sortedCount - 1; // position in B
        intA = intArray[posA];
        intB = setB.intArray[posB];
        int posNew = sortedCount - 1;
        while (true)
        {
            if (intA > intB)
            {
                intArray[posNew--] = intA;
                if (posA != 0)
                {
                    intA = intArray[--posA];
                    continue;
                }
                // A is exhausted, so B's remaining values 0..posB fill slots 0..posB exactly.
                copyArray(intArray, setB.intArray, posB + 1);
                return;
            }
            if (intA == intB)
            {
                intArray[posNew--] = intA;
                if (posB != 0)
                {
                    if (posA != 0)
                    {
                        intA = intArray[--posA];
                        intB = setB.intArray[--posB];
                        continue;
                    }
                    // A ran out on a common value, so B's posB values below it go to the front
                    // slots.
                    copyArray(intArray, setB.intArray, posB);
                }
                return;
            }
            // intA is lower
            intArray[posNew--] = intB;
            if (posB != 0)
            {
                intB = setB.intArray[--posB];
                continue;
            }
            // B is exhausted and posNew equals posA here, so A's remaining values already sit in
            // their final slots.
            return;
        }
    }

    private void oldOr(final IntArraySet setB)
    {
        // Forward merge into a new array whose capacity doubles until the worst-case count fits,
        // and common values are written once. The loop stops when either input runs out, and only
        // one of the two tail loops then has values left to copy.
        final int[] oldArray = intArray;
        final int oldCount = sortedCount;
        while (sortedCount + setB.sortedCount > arrayLength)
        {
            arrayLength = arrayLength << 1;
        }
        intArray = new int[arrayLength];

        int aIndex = 0;
        int bIndex = 0;
        int elementA = oldArray[aIndex];
        int elementB;
        sortedCount = 0;

        while (true)
        {
            if (bIndex >= setB.sortedCount)
            {
                break;
            }
            elementB = setB.intArray[bIndex];
            if (elementA > elementB)
            {
                intArray[sortedCount++] = elementB;
                bIndex++;
                continue;
            }
            if (elementA == elementB)
            {
                // doublet
                bIndex++;
            }
            intArray[sortedCount++] = elementA;
            if (++aIndex >= oldCount)
            {
                break;
            }
            elementA = oldArray[aIndex];
        }
        for (int i = bIndex; i < setB.sortedCount; i++)
            intArray[sortedCount++] = setB.intArray[i];
        for (int i = aIndex; i < oldCount; i++)
            intArray[sortedCount++] = oldArray[i];
    }

    @Override
    public synchronized void optimizedAnd(final IntSet set)
    {
        assertModifiable();
        final IntArraySet setB = (IntArraySet) set;
        // An intersection with an empty set is empty; the counts are zeroed and the array contents
        // are left as they are.
        if (setB.cardinality() == 0)
        {
            sortedCount = 0;
            unsortedCount = 0;
            return;
        }
        if (cardinality() == 0)
        {
            return;
        }

        mergeUnsortedToSorted();
        setB.mergeUnsortedToSorted();
        // The intersection is written in place from the front; the write index never passes
        // aIndex, so unread values survive. A values left after B runs out are dropped by not
        // being copied, e.g. A {1,3,5} and B {3,4,5} give {3,5}.
        final int oldCount = sortedCount;
        sortedCount = 0;

        int aIndex = 0;
        int bIndex = 0;
        int elementA = intArray[aIndex];
        int elementB;

        while (true)
        {
            if (bIndex >= setB.sortedCount)
            {
                break;
            }
            elementB = setB.intArray[bIndex];
            if (elementA > elementB)
            {
                bIndex++;
                continue;
            }
            if (elementA == elementB)
            {
                // only store if there is an intersection
                intArray[sortedCount++] = elementA;
                bIndex++;
            }
            if (++aIndex >= oldCount)
            {
                break;
            }
            elementA = intArray[aIndex];
        }
    }

    @Override
    public synchronized void optimizedAndNot(final IntSet set)
    {
        assertModifiable();
        final IntArraySet setB = (IntArraySet) set;
        // Removing nothing, or removing from an empty set, leaves the set unchanged.
        if (setB.cardinality() == 0 || cardinality() == 0)
        {
            return;
        }

        mergeUnsortedToSorted();
        setB.mergeUnsortedToSorted();
        // Works in place from the front: A values below the current B value are kept, equal ones
        // are dropped, and a larger A value advances B. Once B runs out, A's tail is copied. For
        // example, A {1,3,5,7} minus B {3,6} gives {1,5,7}.
        final int oldCount = sortedCount;
        sortedCount = 0;

        int aIndex = 0;
        int bIndex = 0;
        int elementA = intArray[aIndex];
        int elementB;

        while (true)
        {
            if (bIndex >= setB.sortedCount)
            {
                break;
            }
            elementB = setB.intArray[bIndex];
            if (elementA > elementB)
            {
                bIndex++;
                continue;
            }
            if (elementA < elementB)
            {
                intArray[sortedCount++] = elementA;
            }
            else
            {
                bIndex++;
            }
            if (++aIndex >= oldCount)
            {
                break;
            }
            elementA = intArray[aIndex];
        }
        for (int i = aIndex; i < oldCount; i++)
            intArray[sortedCount++] = intArray[i];
    }

    @Override
    public synchronized void optimizedXor(final IntSet set)
    {
        assertModifiable();
        final IntArraySet setB = (IntArraySet) set;
        if (setB.cardinality() == 0)
        {
            return;
        }
        mergeUnsortedToSorted();
        setB.mergeUnsortedToSorted();
        if (cardinality() == 0)
        {
            // The array grows only when setB's capacity is larger, then setB's sorted prefix is
            // copied.
            if (arrayLength < setB.arrayLength)
            {
                arrayLength = setB.arrayLength;
                intArray = new int[arrayLength];
            }
            sortedCount = setB.sortedCount;
            copyArray(intArray, setB.intArray, sortedCount);
            return;
        }

        // A forward merge into a new array like oldOr, except that a value present in both sets is
        // skipped on both sides, e.g. A {1,3} and B {3,4} give {1,4}.
        final int[] oldArray = intArray;
        final int oldCount = sortedCount;
        while (sortedCount + setB.sortedCount > arrayLength)
        {
            arrayLength = arrayLength << 1;
        }
        intArray = new int[arrayLength];

        int aIndex = 0;
        int bIndex = 0;
        int elementA = oldArray[aIndex];
        int elementB;
        sortedCount = 0;

        while (true)
        {
            if (bIndex >= setB.sortedCount)
            {
                break;
            }
            elementB = setB.intArray[bIndex];
            if (elementA > elementB)
            {
                intArray[sortedCount++] = elementB;
                bIndex++;
                continue;
            }
            if (elementA == elementB)
            {
                // doublet
                bIndex++;
            }
            else
            {
                // add non-matching element
                intArray[sortedCount++] = elementA;
            }
            if (++aIndex >= oldCount)
            {
                break;
            }
            elementA = oldArray[aIndex];
        }
        for (int i = bIndex; i < setB.sortedCount; i++)
            intArray[sortedCount++] = setB.intArray[i];
        for (int i = aIndex; i < oldCount; i++)
            intArray[sortedCount++] = oldArray[i];
    }

    @Override
    public int cardinality()
    {
        // Buffered values are counted too, so the result is right without a merge; unlike most
        // methods this one is not synchronized.
        return sortedCount + unsortedCount;
    }

    @Override
    public synchronized boolean contains(final int value)
    {
        // The lookup merges the buffer first, so even contains can reorganize storage.
        mergeUnsortedToSorted();
        return getIndexInSortedArray(value, intArray, sortedCount) > -1;
    }

    /**
     * Returns the position of searchInt in the first length ascending values, or -1 when it is
     * absent.
     */
    private static int getIndexInSortedArray(final int searchInt, final int[] intArray, final int length)
    {
        if (length == 0)
            return -1;
        // The loop below never probes index 0, because its steps add up to one less than the
        // starting index, so that slot is checked up front.
        if (intArray[0] == searchInt)
            return 0;

        // binary search starting at the largest power of two below length
        int index;
        // The loop ends at the smallest power of two not below length, and halving it gives the
        // starting probe. With length 5 the start is 4 and the first step is 2. Searching 7 in
        // {1,3,5,7,9}: 7<9 moves to 2, 7>5 moves to 3, the step reaches 0, and the final check
        // finds 7 at 3.
        for (index = 1; index < length; index <<= 1)
        {
        }
        index = index >> 1;
        int step = index >> 1;
        while (step != 0)
        {
            // When length is not a power of two the probe can pass the last value, and such
            // positions are treated as too large.
            if (index >= length || searchInt < intArray[index])
            {
                index -= step;
            }
            else
            {
                if (searchInt == intArray[index])
                {
                    return index;
                }
                index += step;
            }
            step = step >> 1;
        }
        if (index < length && intArray[index] == searchInt)
        {
            return index;
        }
        return -1;
    }

    @Override
    public int[] toArray()
    {
        mergeUnsortedToSorted();
        // After the merge the result is the ascending sorted prefix.
        final int[] result = new int[sortedCount];
        copyArray(result, intArray, sortedCount);
        return result;
    }

    @Override
    public Object clone()
    {
        mergeUnsortedToSorted();
        // The copy gets the same capacity and the merged prefix, but a default buffer size of 4.
        final IntArraySet result = new IntArraySet(arrayLength);
        result.sortedCount = sortedCount;
        copyArray(result.intArray, intArray, sortedCount);
        return result;
    }

    @Override
    synchronized
            boolean optimizedEquals(final IntSet set)
    {
        final IntArraySet setB = (IntArraySet) set;
        mergeUnsortedToSorted();
        setB.mergeUnsortedToSorted();
        // Compares position by position over this set's sortedCount; both sides are merged first,
        // so both prefixes are ascending and duplicate-free.
        for (int i = 0; i < sortedCount; i++)
        {
            if (intArray[i] != setB.intArray[i])
            {
                return false;
            }
        }
        return true;
    }

    private static int mergeSortedArrays(final int[] targetArray, final int[] toArray,
            final int toCount, final int[] fromArray, final int fromCount)
    {
        // Merges two ascending arrays from the back into targetArray, which may be toArray itself,
        // and returns toCount+fromCount without deduplicating. For to {2,6} and from {3}: 6 goes
        // to slot 2, 3 to slot 1, and 2 already sits in slot 0, giving {2,3,6}. On equal values
        // the to value is placed first.
        int iTarget = toCount + fromCount - 1; // index-pointer in the new array 
        int iTo = toCount - 1; // index-pointer in the array to merge to
        int iFrom = fromCount - 1; // index-pointer in the array to merge from

        if (iFrom < 0)
        {
            if (targetArray != toArray)
            {
                copyArray(targetArray, toArray, toCount);
            }
            return toCount;
        }
        if (iTo < 0)
        {
            copyArray(targetArray, fromArray, fromCount);
            return fromCount;
        }

        int from = fromArray[iFrom];
        int to = toArray[iTo];

        while (true)
        {
            if (from > to)
            {
                targetArray[iTarget--] = from;
                --iFrom;
                if (iFrom >= 0)
                {
                    from = fromArray[iFrom];
                    continue;
                }
                // Once from is used up, the remaining to values must end exactly where they stand;
                // the exception reports broken index bookkeeping, and for a separate target they
                // are copied.
                if (iTo != iTarget)
                {
                    throw new RuntimeException("target index and to array index are not equal");
                }
                if (targetArray != toArray)
                {
                    copyArray(targetArray, toArray, iTo + 1);
                }
                return toCount + fromCount;
            }
            // from <= to
            targetArray[iTarget--] = to;
            --iTo;
            if (iTo >= 0)
            {
                to = toArray[iTo];
                continue;
            }
            if (iFrom != iTarget)
            {
                throw new RuntimeException("target index and from array index are not equal");
            }
            // When to is used up, the remaining from values fill the front slots.
            copyArray(targetArray, fromArray, iFrom + 1);
            return toCount + fromCount;
        }
    }

    /**
     * Copies the first length elements from the highest index down; a length of zero or less
     * copies nothing.
     */
    private static void copyArray(final int[] toArray, final int[] fromArray, int length)
    {
        while (length > 0)
        {
            length--;
            toArray[length] = fromArray[length];
        }
    }

    /**
     * Runs the same union demonstration first with IntBitSet and then with IntArraySet.
     */
    public static void main(final String[] args) // NO_UCD (test only)
    {
        testCase(0);
        testCase(1);
    }

    private static void testCase(final int type)
    {
        final IntSet setA = getIntSet(type);
        final IntSet setB = getIntSet(type);
        final IntSet setC = getIntSet(type);
        System.out.println(setA.getClass());
        setA.add(6);
        setA.add(7);
        setA.add(2);
        setA.add(3);
        setA.add(5);
        // For correct unions the printed sizes are 5, then 8, 3 and 6, and finally 10.
        System.out.println("size A = " + setA.cardinality());
        setB.add(1);
        setB.add(4);
        setB.add(8);
        setC.add(1);
        setC.add(5);
        setC.add(8);
        setC.add(9);
        setC.add(10);
        setA.or(setB);
        setC.or(setB);
        System.out.println("size A = " + setA.cardinality());
        System.out.println("size B = " + setB.cardinality());
        System.out.println("size C = " + setC.cardinality());
        setC.or(setA);
        System.out.println("size C = " + setC.cardinality());
    }

    private static IntSet getIntSet(final int type)
    {
        // Type 0 gives an IntBitSet, and any other value an IntArraySet.
        switch (type)
        {
        case 0:
            return new IntBitSet();
        default:
            return new IntArraySet();
        }
    }

    @Override
    public synchronized void clear()
    {
        assertModifiable();
        // Zeroes the whole capacity and drops the buffer; arrayLength and unsortedLength are kept.
        for (int i = 0; i < arrayLength; i++)
        {
            intArray[i] = 0;
        }
        unsortedArray = null;
        sortedCount = 0;
        unsortedCount = 0;
    }
}
