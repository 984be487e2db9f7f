package de.obvetec.cache;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.IntSet;
import de.obvetec.util.SeekableIterable;
import de.obvetec.util.Timer;

import java.util.Iterator;

/**
 * ResultVector is a collection of Id-arrays and some internal information needed to retrieve the data.
 */
public abstract class ResultVector<T, I extends ResultVector.ResultIterator<T>> implements SeekableIterable<T>{
	private static final ErrorLogger logger = ErrorLogger.getLogger(ResultVector.class);
	/** ids of the resulting records */
	protected int[] idArray;
	/** if a ResultVector is generated with an entity query, it may be that the types of the entities are not
	 * to be re-retrieved at a later stage, because they are all the same for sure. */
	protected int typeId = 0;
	
	/**
	 * The array is kept, not copied, so orderBy() reorders the caller's array too.
	 */
	protected ResultVector(int[] resultIds) {
		this.idArray = resultIds;
	}
	
	protected ResultVector(IntSet resultIds) {
		this(resultIds.toArray());
	}
	
	public int size(){
		return idArray.length;
	}
	
	/**
	 * Orders the vector by a given ColumnComparator.
	 * @param comparator the comparator used for sorting the ids
	 */
	public void orderBy(ColumnComparator comparator) {
		long start = Timer.currentMillis();
		logger.debug("starting orderBy");
		ColumnComparator.sort(idArray,comparator,typeId);
		long runTime = Timer.currentMillis() - start;
		if (runTime > 1000L) {
			logger.warn("end orderBy " + runTime + " ms");
		} else if (logger.isDebugEnabled()) {
			logger.debug("end orderBy " + runTime + " ms");
		}
	}

	//-- implementation of SeekableIterable
	/**
	 * Getting an iterator over all records. 
	 */
	public I iterator(){
		return iterator(0, idArray.length);
	}
	
	/**
	 * @see #iterator()
	 * @param start the start index for the iterator
	 * @param length the length of elements for the iterator
	 * @return an iterator for the resultVector starting from index start with length elements
	 */
	public I iterator(int start, int length) {
		// Clamps to the remaining ids: with 10 ids, start 7 and length 5 give 3; a start past the
		// end gives 0.
		int iteratorSize = Math.min(idArray.length - start, length);
		if (iteratorSize < 0) iteratorSize = 0;
		int[] subArray = new int[iteratorSize]; 
		if (iteratorSize > 0) System.arraycopy(idArray, start, subArray, 0, iteratorSize);
		// The start is passed so the iterator can map its positions back to the whole vector.
		return createIterator(subArray, start);
	}
	
	public I iterator(int start) {
		return iterator(start, idArray.length - start);
	}
	
	protected abstract I createIterator(int[] subArray, int start);
	
	/** @see #typeId */
	public void setOneAndOnlyType(int typeId) {
		this.typeId = typeId;
	}

	/** @see #typeId */
	public int getOneAndOnlyType() {
		return typeId;
	}
	
	/**
	 * A copy, so callers cannot change the order held here.
	 */
	public int[] getResultIds() {
		final int[] result = new int[idArray.length];
		System.arraycopy(idArray,0,result,0,idArray.length);
		return result;
	}

	//-- inner classe ResultVector.IdVector for special handling
	public static class IdVector extends ResultVector<Integer, ResultIdIterator> {
		public IdVector(int[] resultIds) {
			super(resultIds);
		}

		public IdVector(IntSet resultIds) {
			super(resultIds);
		}

		protected ResultIdIterator createIterator(int[] subArray, int start) {
			return new ResultIdIterator(subArray, start);
		}
	}
	
	//-- inner class ResultVector.ResultIterator, returning the resulted instances or ids directly
	/** Simple iterator for intern iteration (and for others) */
	public static abstract class ResultIterator<T> implements Iterator<T> {
		private int[] idArray;
		private final int startPosition;
		private int index = 0;

		protected ResultIterator(int[] iteratorArray, int start) {
			this.idArray = iteratorArray;
			this.startPosition = start;
		}

		public void reset(){
			index = 0;
		}

		/**
		 * Removing is ignored, and the vector keeps all ids.
		 */
		public void remove() {
			// the iterator is not changing the container it iterates
		}
		
		public int size(){
			return idArray.length;
		}
		
		public boolean hasNext() {
			return (index < idArray.length);
		}

		public abstract T next();
		
		/**
		 * No bounds check; calling past the end throws ArrayIndexOutOfBoundsException, so check
		 * hasNext() first.
		 */
		public int nextId(){
			return idArray[index++];
		}
		
		/**
		 * Index of the last id returned within this sub-array, -1 before the first; add
		 * getStartPosition() for the position in the vector.
		 */
		public int getPosition(){
			return index-1;
		}
		
		protected int getIndex(){
			return index;
		}
		
		/** @return the start index of the iterator, as set during instantiation */
		public int getStartPosition() {
			return startPosition;
		}
	}
	
	protected static class ResultIdIterator extends ResultIterator<Integer> {
		private ResultIdIterator(int[] iteratorArray, int start) {
			super(iteratorArray, start);
		}

		public Integer next() {
			return nextId();
		}
	}	
}
