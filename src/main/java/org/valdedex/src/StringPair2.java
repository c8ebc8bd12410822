/*
 * Holder for two public strings. Both fields start as "" instead of null.
 */
package org.valdedex.src;

public final class StringPair2 {
	public String first = "";

	public String second = "";

	public StringPair2() {
	}
}
