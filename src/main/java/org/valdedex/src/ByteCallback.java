package org.valdedex.src;

/**
 * Receives a one-byte result code; DialogController sends ACTION_NO or ACTION_YES.
 */
public interface ByteCallback {

	void onByte(byte value);

}
