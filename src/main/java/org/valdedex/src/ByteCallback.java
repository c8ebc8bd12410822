package org.valdedex.src;

/**
 * Receives a one-byte result code; DialogController sends ACTION_OK or ACTION_EXIT.
 */
public interface ByteCallback {

	void onAnswer(byte action);

}
