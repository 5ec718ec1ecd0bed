/*
 * Declares a class whose only member is an empty public constructor.
 */
package com.priledex;

public class RILReader {

	public RILReader() {

	}	

}
