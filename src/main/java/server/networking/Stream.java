package server.networking;

/**
 * Big-endian writer. The first two bytes are reserved for the total length, which writeSize fills
 * in.
 */
public class Stream {
	
	private int defaultSize;
	
	private byte[] buffer = null;
	public int bufferOffset;
	
	public Stream(int bufferSize) {
		defaultSize = bufferSize;
		
		buffer = new byte[bufferSize];
		
		// Starts at 2 to leave room for the length header.
		bufferOffset = 2;
	}
	
	public byte[] getByteBuffer() {
		return buffer;
	}
	
	/*
	 * EnsureCapacity makes sure we can fit bytes into our byte array.
	 */
	public void ensureCapacity(int len) {
		// Doubles the buffer until offset+len+1 fits, keeping one spare byte. For example, length
		// 16, offset 14, len 4 gives 19 >= 16, so the buffer grows to 32.
		if ((bufferOffset + len + 1) >= buffer.length) {
			byte[] oldBuffer = buffer;
			
			int newLength = buffer.length * 2;
			
			buffer = new byte[newLength];
			
			System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
			
			ensureCapacity(len);
		}
	}
	
	/*
	 * resetBuffer resets our buffer so we can rewrite our stream.
	 */
	public void resetBuffer() {
		buffer = new byte[defaultSize];
		
		bufferOffset = 2;
	}
	
	public void writeSize() {
		// The header counts itself: after one writeInt the offset is 6, which is written as bytes
		// 0, 6.
		short bufferLength = (short)bufferOffset;
		
		buffer[0] = (byte) (bufferLength >> 8);
		buffer[1] = (byte) bufferLength;
	}
	
	public void writeByte(byte b) {
		ensureCapacity(1);
		
		buffer[bufferOffset++] = b;
	}
	
	public void writeShort(short s) {
		ensureCapacity(2);
		
		buffer[bufferOffset++] = (byte) (s >> 8);
		buffer[bufferOffset++] = (byte) s;
	}
	
	public void writeInt(int i) {
		ensureCapacity(4);
		
		buffer[bufferOffset++] = (byte) (i >> 24);
		buffer[bufferOffset++] = (byte) (i >> 16);
		buffer[bufferOffset++] = (byte) (i >> 8);
		buffer[bufferOffset++] = (byte) i;
	}
	
	public void writeFloat(float f) {
		// Sent as int hundredths, truncated toward zero: 1.239f is sent as 123.
		writeInt((int) (f * 100));
	}
	
	public void writeString(String s) {
		// The length prefix is one byte, so the cap is 255 bytes. Longer strings only print a
		// message; nothing is written.
		byte[] bytes = s.getBytes();
		if (bytes.length > 255) {
			System.out.println("Cannot send strings over 255 characters in length across network");
			
			return;
		}
		
		ensureCapacity(bytes.length + 1);
		
		buffer[bufferOffset++] = (byte) bytes.length;
		System.arraycopy(bytes, 0, buffer, bufferOffset, bytes.length);
		
		bufferOffset += bytes.length;
	}
	
	public void writeLongString(String s) {
		byte[] bytes = s.getBytes();
		if (bytes.length > 255) {
			System.out.println("Cannot send strings over 255 characters in length across network");
			
			return;
		}
		
		ensureCapacity(bytes.length + 4);
		
		// The length goes out as a 4-byte int, though the same 255-byte cap applies.
		writeInt(bytes.length);
		System.arraycopy(bytes, 0, buffer, bufferOffset, bytes.length);
		
		bufferOffset += bytes.length;
	}
}
