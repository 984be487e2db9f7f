package de.obvetec.cache;

/**
 * Implement this to facilitate the transparent entity loading
 */
public interface TypeIdProvider {

	/**
	 * @return find the corresponding type id for an record id. When resolving edges only the iid is know and this is
	 * used to find the corresponding type 
	 */
	int getTypeIdForRecordId(int iid);
}
