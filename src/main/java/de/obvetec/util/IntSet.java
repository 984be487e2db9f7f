package de.obvetec.util;

/**
 * IntLookUpTable.keyIntSet returns its keys through this type. The operations or, and, andNot and
 * xor return nothing and change this set itself. cardinality and size are documented as the same
 * count. Every startOrBuffer call must be followed by endOrBuffer once the chain of or calls is
 * finished.
 */
public interface IntSet {

	public void setModifiable(boolean b);

	/**
	 * Add the given int to this set.
	 */
	public void add(int i);

	/**
	 * Add all ints from the given set to this set.
	 */
	public void add(IntSet set);

	/**
	 * @param i
	 * @return the true if the element was found and removed
	 */
	public boolean remove(int i);

	/**
	 * Merge this set with another set by OR-ing all elements.
	 */
	public void or(IntSet someSet);

	/**
	 * Keep only those elements in this set that are also available in the
	 * parameter set.
	 */
	public void and(IntSet someSet);

	/**
	 * Remove all elements from this set, which are also available in
	 * <code>someSet</code>.
	 */
	public void andNot(IntSet someSet);

	/**
	 * Keep only those elements that are available in exactly one of this set
	 * and <code>someSet</code>.
	 */
	public void xor(final IntSet someSet);

	/**
	 * Notify the set, that next <code>or</code>-operations are
	 * self-enclosed, or in other words: won't interfere with each other. This
	 * call is used to activate an extra internal buffer, if the merging
	 * operations are used to determine contour lines for example. Be sure to
	 * call <code>endOrBuffer</code> after finishing the chain of
	 * <code>or</code>-operations!
	 */
	public void startOrBuffer();

	/**
	 * Cleanup the extra internal buffer, if it was activated by a prior
	 * <code>startOrBuffer</code>-call.
	 */
	public void endOrBuffer();

	/**
	 * @return the cardinality (number of set bits) of this set.
	 */
	public int cardinality();

	/**
	 * @return the number of elements in this set (its cardinality).
	 */
	public int size();

	/**
	 * @param i
	 * @return true if the int value given is contained in the set
	 */
	public boolean contains(int i);

	/**
	 * @param someSet
	 * @return true if this set contains all elements of <code>someSet</code>
	 */
	public boolean containsAll(IntSet someSet);

	/**
	 * @param someSet
	 * @return true if this set contains any of the elements <code>someSet</code>
	 */
	public boolean containsAny(IntSet someSet);

	/**
	 * @param obj
	 * @return true if the obj is of the same type and both have the same
	 *         contents
	 */
	public boolean equals(Object obj);

	/**
	 * @return this set's hashCode
	 */
	public int hashCode();

	/**
	 * @return the elements of this set as an integer array
	 */
	public int[] toArray();

	/**
	 * Remove all elements from this set.
	 */
	public void clear();

	/**
	 * @return the cloned set
	 */
	public Object clone();

}
