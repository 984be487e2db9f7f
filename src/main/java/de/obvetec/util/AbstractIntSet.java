package de.obvetec.util;

/**
 * Base of the IntSet implementations. The set operations use the subclass's optimized version
 * when the argument is of the same class, and otherwise work element by element through toArray,
 * contains, add and remove. A set made unmodifiable refuses every change.
 */
public abstract class AbstractIntSet implements IntSet {

	/**
	 * True between startOrBuffer and endOrBuffer. Subclasses may then collect the operands of or
	 * and merge them once in endOrBuffer.
	 */
	protected boolean orBufferActive = false;

	private boolean modifiable = true;

	public void setModifiable(final boolean b) {
		modifiable = b;
	}

	/**
	 * Called by every changing method before it changes anything.
	 *
	 * @throws UnsupportedOperationException if the set was made unmodifiable
	 */
	protected void assertModifiable() {
		if (!modifiable) {
			throw new UnsupportedOperationException("this IntSet is unmodifiable");
		}
	}

	/**
	 * Adds the elements one by one. Subclasses may do better for a set of their own class.
	 */
	public void add(final IntSet set) {
		assertModifiable();
		for (final int value : set.toArray()) {
			add(value);
		}
	}

	/**
	 * The element-wise path adds every value of someSet that is missing here.
	 */
	public void or(final IntSet someSet) {
		assertModifiable();
		if (isSameClass(someSet)) {
			optimizedOr(someSet);
			return;
		}
		for (final int value : someSet.toArray()) {
			add(value);
		}
	}

	/**
	 * The element-wise path removes every value of this set that someSet does not contain.
	 */
	public void and(final IntSet someSet) {
		assertModifiable();
		if (isSameClass(someSet)) {
			optimizedAnd(someSet);
			return;
		}
		for (final int value : toArray()) {
			if (!someSet.contains(value)) {
				remove(value);
			}
		}
	}

	/**
	 * The element-wise path removes every value of someSet from this set.
	 */
	public void andNot(final IntSet someSet) {
		assertModifiable();
		if (isSameClass(someSet)) {
			optimizedAndNot(someSet);
			return;
		}
		for (final int value : someSet.toArray()) {
			remove(value);
		}
	}

	/**
	 * The element-wise path removes the values of someSet that are here and adds the others.
	 * Example: [1,2] xor [2,3] gives [1,3].
	 */
	public void xor(final IntSet someSet) {
		assertModifiable();
		if (isSameClass(someSet)) {
			optimizedXor(someSet);
			return;
		}
		for (final int value : someSet.toArray()) {
			if (contains(value)) {
				remove(value);
			} else {
				add(value);
			}
		}
	}

	/**
	 * Subclasses that buffer call this first and then set up their buffer.
	 */
	public void startOrBuffer() {
		orBufferActive = true;
	}

	/**
	 * Subclasses that buffer call this first and then merge their buffer.
	 */
	public void endOrBuffer() {
		orBufferActive = false;
	}

	public int size() {
		return cardinality();
	}

	public boolean containsAll(final IntSet someSet) {
		for (final int value : someSet.toArray()) {
			if (!contains(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty someSet gives false.
	 */
	public boolean containsAny(final IntSet someSet) {
		for (final int value : someSet.toArray()) {
			if (contains(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Equal cardinality is checked first, so optimizedEquals only has to find every value of this
	 * set in the other one. An IntArraySet and an IntBitSet with the same values are not equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		final IntSet set = (IntSet) obj;
		return cardinality() == set.cardinality() && optimizedEquals(set);
	}

	/**
	 * The sum of all values, so the order in which toArray returns them does not matter, e.g.
	 * [1,5,8] gives 14.
	 */
	@Override
	public int hashCode() {
		int hashCode = 0;
		for (final int value : toArray()) {
			hashCode += value;
		}
		return hashCode;
	}

	/**
	 * Declared again so that the public clone of IntSet is not met by the protected one of Object.
	 */
	@Override
	public abstract Object clone();

	private boolean isSameClass(final IntSet set) {
		return set != null && set.getClass() == getClass();
	}

	/**
	 * Union with a set of the same class as this one.
	 */
	protected abstract void optimizedOr(IntSet set);

	/**
	 * Intersection with a set of the same class as this one.
	 */
	protected abstract void optimizedAnd(IntSet set);

	/**
	 * Difference with a set of the same class as this one.
	 */
	protected abstract void optimizedAndNot(IntSet set);

	/**
	 * Symmetric difference with a set of the same class as this one.
	 */
	protected abstract void optimizedXor(IntSet set);

	/**
	 * Only called by equals, with a set of the same class and the same cardinality.
	 *
	 * @return true if every value of this set is in the given set
	 */
	abstract boolean optimizedEquals(IntSet set);
}
