/*
 * Contract for objects that store themselves through a DataHelper.
 */
package com.tm.util;

public interface IDBSerialization {
	
	String getTag();
	
	void store_db(DataHelper dataHelper);
	
	boolean createCopyforDB();
	
	void clearCopyforDB();
	
}
