package com.tm.util;

/**
 * Static helpers for working on byte buffers holding ascii text.
 * 
 * 
 */
public class ByteBuilder {
	/**
	 * The method builds an integer value of a byte interpreted as ascii string.
	 * 
	 * 
	 * @param text
	 * @return
	 */
	public static final int intValue(byte[] text) {
		return intValue(text, 0, text.length);
	}
	
	/**
	 * The method returns a value of text interpreted as signed integer
	 * at the given offset with the given length. the length may not exceed
	 * the range. 
	 * 
	 * @param text
	 * @param offset
	 * @param len
	 * @return
	 */
	public static final int intValue(byte[] text, int offset, int len) {
		// offset+len<0 catches int overflow when both are large. In that case the sum wraps
		// negative and would pass the upper-bound test.
		if (offset<0 || offset>text.length || len<0 || offset+len>text.length ||
			offset+len<0) {

			throw new IndexOutOfBoundsException();
		}
		
		// An empty range yields 0.
		if (len==0) {
			return 0;
		}
		
		int value = 0;
		int index = len-1;
		int decimal = 1;
		
		// Digits are read from right to left with a growing power of ten. A '-' in the first
		// position negates the total, e.g. "-42": 2 + 4*10 = 42, then -42.
		for (;index>=0;) {
			// check if we have a sign
			if (index==0 && text[offset]=='-') {
				value = -value;
			} else {
				value += decimal*(text[offset+index]-'0');
				decimal *= 10;
			}
			
			index--;
		}
		
		return value;
	}
	
	/**
	 * The method returns a value of text interpreted as signed long
	 * 
	 * @param text
	 * @return
	 */
	public static final long longValue(byte[] text) {
		return longValue(text, 0, text.length);
	}
	
	/**
	 * The method returns a value of text interpreted as signed long
	 * at the given offset with the given length. the length may not exceed
	 * the range. 
	 * 
	 * @param text
	 * @param offset
	 * @param len
	 * @return
	 */
	public static final long longValue(byte[] text, int offset, int len) {
		// offset+len<0 catches int overflow when both are large. In that case the sum wraps
		// negative and would pass the upper-bound test.
		if (offset<0 || offset>text.length || len<0 || offset+len>text.length ||
			offset+len<0) {

			throw new IndexOutOfBoundsException();
		}
		
		if (len==0) {
			return 0;
		}

		long value = 0;
		int index = len-1;
		long decimal = 1;
		
		for (;index>=0;) {
			// check if we have a sign
			if (index==0 && text[offset]=='-') {
				value = -value;
			} else {
				value += decimal*(text[offset+index]-'0');
				decimal *= 10;
			}
			
			index--;
		}
		
		return value;
	}
	
	/**
	 * The method returns a set of bytes with the ascii content of the intValue fitted
	 * into len bytes. Digits not used for the number itself are prefilled with zeros. 
	 * 
	 * @param intValue
	 * @param len
	 * @return
	 */
	public static final byte[] bytes(int intValue, int len) {
		// Digits are written from the right, so bytes(42, 4) gives "0042". Higher digits that do
		// not fit are dropped: bytes(12345, 3) gives "345".
		byte[] bytes = new byte[len];
		int index = bytes.length-1;
		int decimal = 10;
		int current = intValue;
		
		for (;index>=0;) {
			int digit = current%decimal;
			current /= decimal;
			bytes[index] = (byte)('0'+digit);
			index--;
		}
		
		return bytes;
	}
	
	/**
	 * The method appends the newcontent to the given to content an returns it.
	 * 
	 * 
	 * @param to
	 * @param newcontent
	 * @param len
	 * @return
	 */
	public static final byte[] append(byte[] to, byte[] newcontent, int len) {
		// Returns a new array, and neither input is modified. Only the first len bytes of
		// newcontent are taken.
		byte[] tmp = new byte[to.length+len];
		System.arraycopy(to, 0, tmp, 0, to.length);
		System.arraycopy(newcontent, 0, tmp, to.length, len);
		return tmp;
	}
	
	/**
	 * The method copies the whole newcontent buffer into the to buffer.
	 * 
	 * 
	 * @param to
	 * @param newcontent
	 * @return
	 */
	public static final byte[] insert(byte[] to, byte[] newcontent) {
		// With where 0 the result is newcontent followed by all of to.
		return insert(to, newcontent, 0, newcontent.length);
	}
	
	/**
	 * The method inserts the newcontent into the to-buffer. If the buffer is empty
	 * only newcontent is returned.
	 * 
	 * @param to
	 * @param newcontent
	 * @param where
	 * @param len
	 * @return
	 */
	public static final byte[] insert(byte[] to, byte[] newcontent, int where, int len) {
		byte[] tmp = new byte[to.length+len];
		System.arraycopy(to, 0, tmp, 0, where);
		System.arraycopy(to, where, tmp, where+len, to.length-where);
		System.arraycopy(newcontent, 0, tmp, where, len);
		
		return tmp;
	}
	
	public static final byte[] delete(byte[] from, int where, int len) {
		// Removes from[where .. where+len). For example delete("abcde", 1, 2) gives "ade".
		byte[] tmp = new byte[from.length-len];
		System.arraycopy(from, 0, tmp, 0, where);
		System.arraycopy(from, where+len, tmp, where, from.length-where-len);
		
		return tmp;
	}
	
	/**
	 * The method compares the buffer with the value of target starting at offset with a given lenth.
	 * The length of value can exceed the given length and will keep hold. But lengths do not match
	 * the method will return with false instead of an {@link IndexOutOfBoundsException}
	 * 
	 * @param target
	 * @param offset
	 * @param len
	 * 
	 * @return
	 */
	public static final boolean equals(byte[] src, byte[] target, int offset, int len) {
		// Returns false only when src.length differs from len. target is indexed directly, so it
		// must hold at least offset+len bytes.
		if (src.length==len) {
			for (int index=0;index<len;index++) {
				if (src[index] != target[offset+index]) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * The method compares the buffer with the value of target. Sizes must be the same.
	 * 
	 * @param target
	 * @return
	 */
	public static final boolean equals(byte[] lhs, byte[] rhs) {
		// Compares against rhs.length, so arrays of different size are never equal.
		return equals(lhs, rhs, 0, rhs.length);
	}
	
	public static byte[] beginTag(String tag) {
		// Produces "<tag>". tag.length() is used as the byte count, so tag must encode to one byte
		// per character.
		byte[] beginTag = new byte[tag.length()+2];
		beginTag[0] = '<';
		beginTag[beginTag.length-1] = '>';
		System.arraycopy(tag.getBytes(), 0, beginTag, 1, tag.length());
		return beginTag;
	}
	
	public static byte[] beginTag(String tag, String attr) {
		// Produces "<tag attr>": tag plus attr plus three bytes for '<', the space and '>'.
		byte[] beginTag = new byte[tag.length()+3+attr.length()];
		beginTag[0] = '<';
		beginTag[beginTag.length-1] = '>';
		System.arraycopy(tag.getBytes(), 0, beginTag, 1, tag.length());
		beginTag[tag.length()+1] = ' ';
		System.arraycopy(attr.getBytes(), 0, beginTag, tag.length()+2, attr.length());
		return beginTag;
	}
	
	/**
	 * Returns -1 when the byte is absent or offset is at or past the end.
	 */
	public static int indexOf(byte[] text, int offset, byte value) {
		for (int index=offset;index<text.length;index++) {
			if (text[index]==value) {
				return index;
			}
		}
		
		return -1;
	}
	
	/**
	 * The method replace all occurrences of b in the text by newbytes.
	 * 
	 * @param text
	 * @param b
	 * @param newbytes
	 * @return
	 */
	public static byte[] replace(byte[] text, byte b, byte[] newbytes) {
		int found = 0;
		int len = text.length;
		for (int index=0;index<len;index++) {
			if (text[index] == b) {
				found++;
			}
		}
		
		if (found>0) {
			// Each match grows the array by newbytes.length-1. For example 5 bytes with 2 matches
			// and a 3-byte replacement gives 3*2+5-2 = 9.
			int newlen = newbytes.length*found+len-found;
			byte[] bs = new byte[newlen];
			int newindex = 0;
			
			for (byte c : text) {
				if (c == b) {
					System.arraycopy(newbytes, 0, bs, newindex, newbytes.length);
					newindex += newbytes.length;
				} else {
					bs[newindex++] = c;
				}
			}
			
			return bs;
		}
		
		// With no match the same array instance is returned, not a copy.
		return text;
	}
	
	
	/**
	 * 
	 * @param text
	 * @return String
	 */
	public static String asHex(byte[] text) {
		// Output is two lowercase hex characters per byte, so (byte)-1 becomes "ff".
		StringBuilder strbuf = new StringBuilder(text.length * 2);
		
		// iterate over all bytes
		for (int index=0;index<text.length;index++) {
			// pad single-digit values with a leading zero
			if ((text[index] & 0x000000FF) < 0x10) {
				strbuf.append("0");
			}
			
			// transform current byte into a long value and use Long.toString 
			// so negative byte values are handled
			strbuf.append(Long.toString((int) text[index] & 0x000000FF, 16));
		}
		
		return strbuf.toString();
	}
	
	public static byte[] hexToByte(byte[] hextext) {
		// Characters are consumed in pairs, high nibble first, and an odd trailing character is
		// ignored. A non-hex character throws IllegalArgumentException.
		int len = hextext.length >> 1;
		byte[] stream = new byte[len];
		
		for (int index=0;index<len;index++) {
			byte first = hexToByte(hextext[index*2]);
			byte second = hexToByte(hextext[index*2+1]);
			
			stream[index] = (byte)((first<<4)|second);
		}
		
		return stream;
	}

	public static byte hexToByte(byte hex) {
		byte b;
		
		if(hex >= '0' && hex <= '9'){
			b = (byte)(hex - '0');
		} else if (hex >= 'a' && hex <= 'f'){
			b = (byte)(hex - 'a' + 10);
		} else if(hex >= 'A' && hex <= 'F'){
			b = (byte)(hex - 'A' + 10);
		} else {
			throw new IllegalArgumentException("Invalid hex character.");
		}
		
		return b;
	}


	public static byte[] longToByte(long l) {
		// Big-endian: the most significant byte comes first, so 1L gives seven zero bytes followed
		// by 1.
		return new byte[]{ (byte)(l>>>56), (byte)(l>>>48), (byte)(l>>>40), (byte)(l>>>32), (byte)(l>>>24), (byte)(l>>>16), (byte)(l>>>8), (byte)(l>>>0) };		
	}
}
