package org.valdedex.src;

public interface ByteArraySink {

	/**
	 * kind is a signed byte, so only values from -128 to 127 can be passed.
	 */
	void onReply(byte[] reply, byte kind);

	void onFailure(byte kind);

	void onReplyWith(byte[] reply, Object context);

	void onFailureWith(byte kind, Object context);

}
