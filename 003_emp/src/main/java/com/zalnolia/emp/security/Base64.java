/*
 * Encodes bytes to Base64 text in the standard alphabet with "=" padding, and decodes such text
 * back to bytes or a string. Encoding works on 3-byte groups producing 4 characters each. Decoding
 * reads 4-character groups, skipping characters with code 32 or below only before and between
 * groups.
 */
package com.zalnolia.emp.security;

import java.io.ByteArrayOutputStream;

/** 
 * Base64 编码解码。 
 * */  
public final class Base64 {  
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    
    /** 
     * Base64 编码。 
     * @param bytes 二进制数据 
     * @return 编码的字符串 
     * */  
    public static String encode(byte[] bytes) {  
    	StringBuffer stringbuffer = encode(bytes, 0, bytes.length, null);  
        return stringbuffer.toString();  
    }  

    /**
     * Encodes j bytes starting at offset i, appending to the given buffer or to a new one sized at
     * 1.5 times the whole array.
     */
    public static StringBuffer encode(byte[] bytes, int i, int j, StringBuffer stringbuffer){ 
    	if (stringbuffer == null){
    		stringbuffer = new StringBuffer(bytes.length*3/2);  
    	} 
    	// k is the last offset at which a full 3-byte group still fits.
    	int k = i + j - 3;
    	int l;
        for (l = i; l <= k; l += 3) { 
            // Example: bytes "Man" (0x4D,0x61,0x6E) form 0x4D616E, whose 6-bit pieces 19,22,5,46
            // give "TWFu".
            int i1 = (bytes[l] & 0xff) << 16 | (bytes[l + 1] & 0xff) << 8 | bytes[l + 2] & 0xff;  
            stringbuffer.append(ALPHABET[(i1 >> 18) & 0x3f]);  
            stringbuffer.append(ALPHABET[(i1 >> 12) & 0x3f]);  
            stringbuffer.append(ALPHABET[(i1 >> 6) & 0x3f]);  
            stringbuffer.append(ALPHABET[i1 & 0x3f]);  
        }  

        // Two leftover bytes give three characters plus "="; one leftover gives two plus "==",
        // e.g. "M" becomes "TQ==".
        if (l == i + j - 2) { 
            int j1 = (bytes[l] & 0xff) << 16 | (bytes[l + 1] & 0xff) << 8;  
            stringbuffer.append(ALPHABET[(j1 >> 18) & 0x3f]);  
            stringbuffer.append(ALPHABET[(j1 >> 12) & 0x3f]);  
            stringbuffer.append(ALPHABET[(j1 >> 6) & 0x3f]);  
            stringbuffer.append("=");  
        } else if (l == i + j - 1) { 
            int k1 = (bytes[l] & 0xff) << 16;  
            stringbuffer.append(ALPHABET[k1 >> 18 & 0x3f]);  
            stringbuffer.append(ALPHABET[k1 >> 12 & 0x3f]);  
            stringbuffer.append("==");  
        }  
        return stringbuffer;  
    }   
    
	/**
	 * Maps one character to its 6-bit value; "=" counts as 0 so padded groups still combine, and
	 * any other character throws.
	 */
	private static int decodeChar(char c){ 
    	if (c >= 'A' && c <= 'Z'){
    		return c - 'A';
    	}
        
    	if (c >= 'a' && c <= 'z'){ 
           return c - 'a' + 26;  
    	}
           
        if (c >= '0' && c <= '9'){ 
            return c - '0' + 26 + 26;  
        }  
  
        if (c == '+'){
        	return 62;
        }
        if (c == '/'){
        	return 63;
        }
        if (c == '='){
        	return 0;
        }
        
        throw new RuntimeException((new StringBuffer("错误的数据格式引起decode出错: ")).append(c).toString());  
    }  
    private static ByteArrayOutputStream decodeToStream(String s){  
        int i = 0;  
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();  
        int j = s.length();  
        // Leading spaces and control characters are skipped; an all-blank string decodes to no
        // bytes.
        for (; i < j && s.charAt(i) <= 32; i++);  
        if (i == j){  
            return bytearrayoutputstream;  
        }  
        do{  
            if (i >= j){  
                break;  
            }  
            // Input must come in whole groups of four; a truncated final group reads past the end
            // and throws.
            int k = decodeChar(s.charAt(i));  
            k = (k << 6) + decodeChar(s.charAt(i + 1));  
            k = (k << 6) + decodeChar(s.charAt(i + 2));  
            k = (k << 6) + decodeChar(s.charAt(i + 3));  
            bytearrayoutputstream.write((k >> 16) & 0xff);  
            // Padding ends decoding, so anything after the first padded group is ignored.
            if (s.charAt(i + 2) == '='){  
                break;  
            }  
            bytearrayoutputstream.write((k >> 8) & 0xff);  
            if (s.charAt(i + 3) == '='){  
                break;  
            }  
            bytearrayoutputstream.write(k & 0xff);  
            for (i += 4; i < j && s.charAt(i) <= 32; i++);  
        }  while (true);  
        return bytearrayoutputstream;  
    }  

    public static byte[] decodeToBytes(String s){  
        return s != null ? decodeToStream(s).toByteArray() : null;  
    }  

    public static String decodeToString(String s){  
        // Bytes are turned into text with the platform default charset.
        return s != null ? decodeToStream(s).toString() : null;  
    }  
}
