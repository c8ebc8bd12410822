package org.valdedex.src;

public interface ByteArraySink {

	/**
	 * offset is a signed byte, so only values from -128 to 127 can be passed.
	 */
	void write(byte[] buffer, byte offset);

	void writeByte(byte value);

	void writeWith(byte[] data, Object handler);

	void writeTagged(byte value, Object handler);

}
