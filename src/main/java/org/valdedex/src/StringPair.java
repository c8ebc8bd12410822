/*
 * Holds two public strings; the constructor ignores its requester and sets nothing.
 */
package org.valdedex.src;

public final class StringPair{

	public String first;
	public String second;
	
	public StringPair(HttpRequester requester) {
	}
	
	
};
