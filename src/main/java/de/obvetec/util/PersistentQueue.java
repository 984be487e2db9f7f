package de.obvetec.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Persistent Queue, the items are stored on disk.
 * Only parts of the queue items are hold in memory. Synchronized.
 */
public class PersistentQueue {
	
	/** store for the queue elements */
	private File persistentItemStore;
	/** store for the queue entries which are always kept in memory */
	private List memoryItemStore;
	/** maximum entries which are kept in memory */
	private int maxMemoryStoreSize;
	/** largest id of all stored items */
	private long maxItemID = 0;
	/** largest id of the items which are kept in memory */
	private long maxItemIDInMemory = 0;
	
	/**
	 * The directory holds one serialized file per item, named by its sequence id. The oldest
	 * items, up to memoryItemSize, are also held in memory. Ids above maxItemIDInMemory up to
	 * maxItemID exist only on disk and must be contiguous.
	 */
	public PersistentQueue(File persistentItemStore, int memoryItemSize) throws IOException, ClassNotFoundException {
		this.persistentItemStore = persistentItemStore;
		memoryItemStore = new ArrayList(memoryItemSize);
		maxMemoryStoreSize = memoryItemSize;
		readPersistentValues();
	}
	
	@SuppressWarnings("unchecked")
	private void readPersistentValues() throws IOException, ClassNotFoundException {
		// Every file name must parse as an int, or sorting throws NumberFormatException.
		File[] _files = persistentItemStore.listFiles();
		Arrays.sort(_files, new Comparator() {					
			public int compare(Object o1, Object o2) {
				File f1 = (File)o1;
				File f2 = (File)o2;
				int i1 = Integer.parseInt(f1.getName());
				int i2 = Integer.parseInt(f2.getName());				
				return i1-i2;
			}				
		});
		
		if(_files.length > 0) {   
			maxItemID = Long.parseLong(_files[_files.length-1].getName());
			// Id of the last file that fits in memory. With files present, a memoryItemSize below
			// 1 makes the index -1 and throws.
			maxItemIDInMemory = Long.parseLong(_files[Math.min(_files.length, maxMemoryStoreSize)-1].getName());
			for(int i=0; i<_files.length; i++) {
				if(memoryItemStoreIsFull()) break;
				File _file = _files[i];
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(_file));
				try {
					memoryItemStore.add(new ItemEntry(new ObjectInputStream(in).readObject(), _file));
				} finally {
					in.close();
				}
			}
		}
	}
	
	private synchronized boolean memoryItemStoreIsFull() {
		return memoryItemStore.size() >= maxMemoryStoreSize;
	}
	
	/** whether the queue contains at least one element*/
	public synchronized boolean hasMoreItems() {
		return !memoryItemStore.isEmpty();
	}
	
	/** returns the first element of the queue */
	public synchronized Object getItem() {
		Object item = null;
		if(memoryItemStore.size() > 0) {
			item = ((ItemEntry)memoryItemStore.get(0)).getItem();
		}
		return item;
	}
	
	/** removes the first element from the queue and returns it   */
	public synchronized Object popItem() throws IOException, ClassNotFoundException {
		Object item = null;
		if(memoryItemStore.size() > 0) {
			
			ItemEntry itemEntry = (ItemEntry)memoryItemStore.remove(0);
			item = itemEntry.getItem();
			if(!itemEntry.getPersistentStore().delete()) {
				throw new RuntimeException("Couldn't delete item "+itemEntry.getItem()+" at "+itemEntry.getPersistentStore().getAbsolutePath());
			}
			// The removal freed a slot, so the next disk-only item (id maxItemIDInMemory+1) is
			// loaded to keep the queue head in memory.
			if(maxItemID > maxItemIDInMemory) {
				File _file = new File(persistentItemStore, String.valueOf(maxItemIDInMemory+1));
				if(!_file.exists()) {
					throw new RuntimeException("Cannot find persistent item!"+
							" (maxItemID:"+maxItemID+", maxItemIDInMemory:"+maxItemIDInMemory+")");
				}
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(_file));
				try {
					if(!memoryItemStoreIsFull()) {
						memoryItemStore.add(new ItemEntry(new ObjectInputStream(in).readObject(), _file));
						maxItemIDInMemory++;
					}
				} finally {
					in.close();
				}	
			} else {
				// Ids restart at 1 once the queue is fully drained.
				if(memoryItemStore.isEmpty()) {
					maxItemID = 0;
					maxItemIDInMemory = 0;
				}
			}
		}
		return item;
	}
	
	/** adds an item at the end of the queue */
	public synchronized void addItem(Object item) throws IOException {
		// The item is written to disk before it may enter memory, so every in-memory entry has a
		// backing file for popItem to delete.
		maxItemID++;
		File fileStore = new File(persistentItemStore, String.valueOf(maxItemID));
		ObjectOutputStream oos = new ObjectOutputStream(
								new BufferedOutputStream(new FileOutputStream(fileStore)));
		boolean written = false;
		try {
			oos.writeObject(item);
			written = true;
		} finally {
			oos.close();
			// An item that could not be written leaves neither its file nor its id behind.
			if(!written) {
				fileStore.delete();
				maxItemID--;
			}
		}
		if(!memoryItemStoreIsFull()) {
			memoryItemStore.add(new ItemEntry(item, fileStore));
			// Without room the item stays disk-only and popItem loads it in id order.
			maxItemIDInMemory = maxItemID;
		}		
	}

	/** struct holding item and file */
	private static final class ItemEntry {
		File persistentStore;
		Object item;
		
		public ItemEntry(Object item, File persistentStore) {
			this.item = item;
			this.persistentStore = persistentStore;
		}
		public Object getItem() {
			return item;
		}
		public File getPersistentStore() {
			return persistentStore;
		}
	}
}
