package de.obvetec.cache;

import de.obvetec.util.ErrorLogger;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map implementation that uses SoftReferences as values. Elements are therefore clear from the cache
 * when the according values are not referenced programmatically and no more memory is available.
 * We keep the keys in the map, so we may check for a key, whether there is value but clear the reference afterwards!
 */
public class MemorySensitiveCache<K, V> implements Map<K, V>{
	/**
	 * Used from the static cleaner thread too, so it must stay static; the thread serves every
	 * instance.
	 */
	private static final ErrorLogger logger = ErrorLogger.getLogger(MemorySensitiveCache.class);
	
	/** Underlying map that contains the SoftReferences to the values. */
	protected Map<K,SoftReference<V>> map = null;
	/** should the elements kept in the map that are accessed frequently (that is, have been accessed more often than the average access frequency of all elements*/  
	private boolean keepFrequentlyUsedElements = false;
	/** sum of the frequencies*/
	private double averageAccessSum = 0;
	/** number of elements for the average*/
	private int averageCount;
	/**
	 * Set only when keepFrequentlyUsedElements is true and then shared by all such caches;
	 * otherwise null and values use plain SoftReferences.
	 */
	private ReferenceQueue<V> queue;
	/**
	 * -1 means no limit; any value above -1 caps the number of keys in put().
	 */
	private int maxElements = -1;
	/** for logging purposes only */
	private String cacheName = null;
	
	/**
	 * Creates a new MemorySensitiveCache with 'keepFrequentlyUsedElements' set to 'false'.
	 */
	public MemorySensitiveCache(){
		map = new HashMap<K, SoftReference<V>>();
	}
	
	/**
	 * Creates a new MemorySensitiveCache with the given value for 'keepFrequentlyUsedElements'
	 * @param keepFrequentlyUsedElements
	 */
	public MemorySensitiveCache(boolean keepFrequentlyUsedElements){
		this();
		this.keepFrequentlyUsedElements = keepFrequentlyUsedElements;
		// Only CacheEntry values are enqueued, so the queue and its cleaner thread are created
		// only for this mode.
		if (keepFrequentlyUsedElements) queue = getReferenceQueue();
	}
	
	/**
	 * Creates a new MemorySensitiveCache with the given arguments
	 * @param keepFrequentlyUsedElements keep elements that are more often used than the average
	 * @param cacheName this name is used for the toString method
	 */
	public MemorySensitiveCache(boolean keepFrequentlyUsedElements, String cacheName){
		this(keepFrequentlyUsedElements);
		this.cacheName = cacheName;
	}
	
	/**
	 * Creates a new MemorySensitiveCache with a maximum number of elements, using the given value for 'keepFrequentlyUsedElements'
	 * @param maxElements maximum number of elements that are cached. more elements may be added only if the old are unused (garbage collection)
	 * @param keepFrequentlyUsedElements
	 */
	public MemorySensitiveCache(int maxElements, boolean keepFrequentlyUsedElements){
		this(keepFrequentlyUsedElements);
		this.maxElements = maxElements;
	}
	
	/**
	 * Creates a MemorySensitiveCache with the given Map. 'keepFrequentlyUsedElements' is set to false!
	 * @param map
	 */
	public MemorySensitiveCache(Map<K,SoftReference<V>> map){
		// keepFrequentlyUsedElements stays false and the queue stays null here, so dead entries
		// are found only by size() and the lookup methods.
		this.map = map;
	}
	
	/********** Static ReferenceQueue handling ***********/
	private static ReferenceQueue singleQueueInstance = null;
	private static ReferenceCleaner singleCleanerThread = null;
	
	/** returning a ReferenceQueue for internal use; All instantiated MSCs use the same ReferenceQueue and a single
	 * ReferenceCleaner! The instantiation is synchronized on the MSC class to avoid problems. */ 
	private synchronized static <T> ReferenceQueue<T> getReferenceQueue(){
		if (singleQueueInstance == null){
			singleQueueInstance = new ReferenceQueue<T>();
			singleCleanerThread = new ReferenceCleaner(singleQueueInstance);
			singleCleanerThread.start();
		}
		return singleQueueInstance;
	}
	
	public String toString(){
		if (cacheName != null)
			return cacheName + " (" + map.size() + " elements)";
		else
			return super.toString() + " (" + map.size() + " elements)";
	}
	/*********************************** implementation of Map ***************************************/
	
	/**
	 * Returns a SoftReference to a value as CacheEntry, which holds some additional fields, used
	 * for determining the access frequency and holding a fixed reference to the value in case 
	 * it is "worth" keeping it (see property 'keepFrequentlyUsedElements')
	 */
	private static class CacheEntry<K,V> extends SoftReference<V> {
		private long createTime;
		private int accessCount;
		private double accessFrequency = 0;
		private V fixedReference = null;
		private final K entryKey;
		private final MemorySensitiveCache containingMsc;
		
		public CacheEntry(V referent,ReferenceQueue<V> referenceQueue,MemorySensitiveCache cache,K key) {
			super(referent,referenceQueue);
			this.createTime = System.currentTimeMillis();
			this.entryKey = key;
			this.containingMsc = cache;
		}
	}
	
	public synchronized V get(Object key){
		
		@SuppressWarnings({"SuspiciousMethodCalls"}) SoftReference<V> soft = map.get(key);
		return checkAndGetValue(key, soft, keepFrequentlyUsedElements);
	}
	
	/**
	 * Little helper method that gets the value for a given key, using the soft reference and 
	 * checks if the value is still in memory.
	 * @param key the key of the value to be returned
	 * @param soft the SoftReference that points to the value, or @null
	 * @param incAccessCount whether the access count of the entry has to be incremented
	 * @return the value for the given key or @null
	 */
	private V checkAndGetValue(Object key, SoftReference<V> soft, boolean incAccessCount) {
		if (soft != null){
			V val = soft.get();
			if (val == null){
				// reference is empty, remove
				doRemove(key);
			} else if (incAccessCount) {
				// The cast holds because incAccessCount is true only when
				// keepFrequentlyUsedElements is set, and then put() stores only CacheEntry values.
				incrementAccessCount(((CacheEntry) soft), key);
			}
			return val;
		}
		return null;
	}
	
	// the access frequency is only recalculated every ACCESS_MODULO accesses;
	// this means that a value below ACCESS_MODULO always has an access frequency of 0 
	private static int ACCESS_MODULO = 8;
	/**
	 * The mask matches the modulo only while ACCESS_MODULO is a power of two: 8 gives mask 7, so a
	 * recalculation happens at counts 8, 16, 24.
	 */
	private static int ACCESS_MODULO_MASK = ACCESS_MODULO - 1;
	/**
	 * Counts the number of accesses to a cache entry. The access frequency is not recalculated on every get-call,
	 * as it would make the get() method a bit slower; instead, a hardcoded ACCESS_MODULO is used, which
	 * means that the access count has to match accessCount % ACCESS_MODULO == 0 for the recalculation.
	 * ATTENTION: if the ACCESS_MODULO type or value changes, this has to be considered in the get-Method! 
	 * @param key the key of the item (used for logging)
	 */
	private void incrementAccessCount(CacheEntry cacheEntry, Object key) {
		cacheEntry.accessCount++;
		if ((cacheEntry.accessCount &  ACCESS_MODULO_MASK) == 0) {
			double oldAverage = cacheEntry.accessFrequency;
			// An entry joins the average the first time it reaches ACCESS_MODULO; reduceAverage()
			// subtracts only entries at or above that count, which keeps averageCount balanced.
			if (cacheEntry.accessCount == ACCESS_MODULO) averageCount++; 
			// Frequency is accesses per minute since creation: 16 accesses after 4 minutes give
			// 4.0. At least one millisecond counts, so the frequency stays finite.
			double cachedMinutes = Math.max(1, System.currentTimeMillis() - cacheEntry.createTime) / 60000D;
	        cacheEntry.accessFrequency = cacheEntry.accessCount / cachedMinutes;
			if (logger.isDebugEnabled())
				logger.debug("accessAverage for " + key.toString() + " = " + cacheEntry.accessFrequency);
			// Adds only the change since the last recalculation, so the sum holds each counted
			// entry's latest frequency once.
			averageAccessSum += (cacheEntry.accessFrequency - oldAverage);
			double averageAccessFrequency = averageAccessSum / averageCount;
			if (logger.isDebugEnabled())
				logger.debug("accessAverage for total cache: " + (int)averageAccessSum + " / minute (" + averageCount + " elements; average per element: " + (int)averageAccessFrequency + ")");
			adjustFixedReference(cacheEntry, averageAccessFrequency);
		}
	}
	
	private void adjustFixedReference(CacheEntry cacheEntry, double averageAccessFrequency) {
		// Above average, the value is also held strongly, so the garbage collector cannot clear
		// it; otherwise only the soft reference remains.
		if (cacheEntry.accessFrequency > averageAccessFrequency) {
			// strongly referenced objects will never be cleared anymore which can very fast clog the memory
			// but for infrequently used objects, there is no point in disallowing garbage collection
			cacheEntry.fixedReference = cacheEntry.get();
			if (logger.isDebugEnabled()) logger.debug("created fixedReference for key " + cacheEntry.entryKey);
		} else {
			cacheEntry.fixedReference = null;
			if (logger.isDebugEnabled()) logger.debug("removed fixedReference for key " + cacheEntry.entryKey);
		}
	}
	
	/**
	 * Called by the cleaner thread after collections change the average; entries without a fixed
	 * reference are left for their next recalculation.
	 */
	private synchronized void adjustAllFixedReferences(){
		if (keepFrequentlyUsedElements) {
			double averageAccessFrequency = averageAccessSum / averageCount;
			for (Map.Entry<K, SoftReference<V>> entry : map.entrySet()) {
				CacheEntry cacheEntry = ((CacheEntry)entry.getValue());
				// only change if currently used as fixed reference
				if (cacheEntry.fixedReference != null) 
					adjustFixedReference(cacheEntry, averageAccessFrequency);
			}
		}
	}
	
	public synchronized V put(K key, V value) {
		logAdd(key, value);
		SoftReference<V> old = map.get(key);
		// A new key is dropped without notice once the limit is reached, and null is returned;
		// replacing an existing key is always allowed.
		if (old == null && (this.maxElements > -1) && (this.size() >= this.maxElements)) return null;
		
		SoftReference<V> soft;
		if (keepFrequentlyUsedElements) {
			soft = new CacheEntry<K, V>(value, queue, this, key);	
		} else {
			soft = new SoftReference<V>(value);
		}
		map.put(key, soft);
		if (old == null) return null;
		// The replaced entry's frequency is removed from the average; the new entry starts again
		// at zero accesses.
		reduceAverage(old);
		// Null if the old value was already collected.
		return old.get();
	}
	
	public synchronized void clear() {
		map.clear();
		// Every counted entry is gone, so the running average is reset with it.
		if (keepFrequentlyUsedElements) {
			averageAccessSum = 0;
			averageCount = 0;
		}
	}

	public synchronized boolean containsKey(Object obj) {
		if (map.containsKey(obj)){
			SoftReference sf = map.get(obj);
			// A key whose value was collected counts as absent and is removed on the spot.
			if (sf.get() != null) return true;
			else {
				doRemove(obj);
				return false;
			}
		}
		return false;
	}
	
	public synchronized boolean containsValue(Object obj){
		Iterator<Map.Entry<K,SoftReference<V>>> it = map.entrySet().iterator();
		V realVal;
		while(it.hasNext()){
			Entry<K,SoftReference<V>> entry = it.next();
			realVal  = entry.getValue().get();
			// Collected values are skipped but not removed; a null argument never matches.
			if (realVal != null && realVal.equals(obj))
				return true;
		}
		return false;
	}
	
	public synchronized boolean isEmpty(){
		return (size() == 0);
	}
	
	public synchronized V remove(Object key) {
		SoftReference<V> removed = doRemove(key);
		if (removed != null) return removed.get();
		else return null;
	}
	
	/**
	 * Also called by the cleaner thread; the lock on this cache keeps it in step with put() and
	 * get().
	 */
	private synchronized SoftReference<V> doRemove(Object key) {
		SoftReference<V> removed = map.remove(key);
		logRemove(key);
		reduceAverage(removed);
		return removed;
	}

	private void reduceAverage(Object removed) {
		if (keepFrequentlyUsedElements && removed != null && ((CacheEntry)removed).accessCount >= ACCESS_MODULO) {
			averageAccessSum -= ((CacheEntry)removed).accessFrequency;
			averageCount--;
			if (averageCount < 0) logger.fatal("wrong calculation of averageCount");
		}
	}
	
	public synchronized int size(){
		// In keepFrequentlyUsedElements mode the cleaner thread removes dead entries, so the count
		// may briefly include collected values.
		if (!keepFrequentlyUsedElements) checkContent();
		return map.size();
	}
	
	/**
	 * Method to remove all dead entries.
	 */
	protected synchronized void checkContent() {
		// Keys are collected first because removing from the map while iterating its entry set
		// would break the iteration.
		List<K> keysToRemove = new ArrayList<K>();
		for (Map.Entry<K,SoftReference<V>> entry : map.entrySet()) {
			V value = entry.getValue().get();
			if (value == null) keysToRemove.add(entry.getKey());
		}
		for (K key : keysToRemove) doRemove(key);
	}
	
	/**
	 * no function here, to be overloaded
	 * @param key
	 * @param value
	 */
	protected synchronized void logAdd(Object key, Object value) {
		
	}
	
	protected synchronized void logRemove(Object key) {
		if (logger.isDebugEnabled())
			logger.debug("Value of key [" + key + "] removed from " + cacheName);
	}
	
	/**
	 * Returns the backing key view, which can still hold keys whose values were collected.
	 */
	public synchronized Set<K> keySet() {
		
		return map.keySet();
	}
	
	public synchronized Iterator<K> keyIterator() {
		
		return (map.keySet().iterator());
	}

	/**
	 * Each put() locks on its own and honours maxElements, so some entries may be dropped.
	 */
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Entry<? extends K,? extends V> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Not implemented
	 * @throws UnsupportedOperationException Method is not supported
	 */	
	public Set<Entry<K, V>> entrySet() {
		throw new UnsupportedOperationException();
	}

	public synchronized Collection<V> values() {
		ArrayList<V> values = new ArrayList<V>(map.size());
		for (Entry<K,SoftReference<V>> referenceEntry:  new ArrayList<Entry<K,SoftReference<V>>>(map.entrySet())) {
			// Reading through values() does not count as an access. The entries are copied first,
			// because a collected value is removed from the map on the way.
			V value = checkAndGetValue(referenceEntry.getKey(), referenceEntry.getValue(), false);
			if (value != null) values.add(value);
		}
		values.trimToSize();
		return values;
	}

	/**************************** inner Class ReferenceCleaner *************************************/
	/**
	 * Thread to clean up the references that have been garbage collected.
	 */
	private static class ReferenceCleaner extends Thread{
		private final ReferenceQueue queue;
		
		public ReferenceCleaner(ReferenceQueue queue){
			// Daemon, so this endless thread does not keep the JVM alive.
			this.setDaemon(true);
			this.queue = queue;
			
			// Keeps the default name's trailing number: "Thread-3" becomes "MSC-RC-3".
			String oldName = this.getName();
			int pos = oldName.lastIndexOf("-");
			String number = "";
			if (pos > -1) number = "-" + oldName.substring(pos+1);
			this.setName("MSC-RC" + number);
		}
		
		@SuppressWarnings({"SuspiciousMethodCalls"})
		public void run(){
			logger.info("start ReferenceCleaner thread");
			
			Reference ref;
			Object key;
			
			while(true){
				try{
					// Blocks until the first collected entry arrives; poll() then drains the rest
					// without blocking.
					ref = queue.remove();
					logger.info("new entries in ReferenceQueue");
					Set<MemorySensitiveCache> queuedCaches = new HashSet<MemorySensitiveCache>();
					
					do {
						if (ref instanceof CacheEntry) {
							CacheEntry cacheEntry = (CacheEntry) ref;
							key = cacheEntry.entryKey;
							// A value put again under the key since the collection stays.
							synchronized (cacheEntry.containingMsc) {
								if (cacheEntry.containingMsc.map.get(key) == cacheEntry) cacheEntry.containingMsc.doRemove(key);
							}
							if (queuedCaches.add(cacheEntry.containingMsc))
								logger.info("GC removed entries from " + cacheEntry.containingMsc);
						}
						ref = queue.poll();
					} while (ref != null);
					
					// Each affected cache is adjusted once per batch, not once per collected
					// entry.
					for (MemorySensitiveCache msc : queuedCaches) {
						msc.adjustAllFixedReferences();
						logger.info("adjusted fixed references for MSC: " + msc.toString());
					}
				} catch(InterruptedException ie){
					logger.info("MSC-Thread interrupted");
					break;
				} catch (Throwable t) {
					logger.error(t.getMessage(), t);
				}
			}
		}
	}
}
