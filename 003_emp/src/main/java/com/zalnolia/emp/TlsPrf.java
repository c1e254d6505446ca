/*
 * Expands a secret, a label and a seed into length bytes of key material. The secret is split into
 * two halves, and each half drives pHash with a different HMAC algorithm over the label followed
 * by the seed. The two outputs are then XORed byte by byte.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.tool.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class TlsPrf
{
	
	private static byte[] xorBytes(byte[] first, byte[] second) throws Exception {
	    int length = first.length;
	    if (length != second.length) {
	      return null;
	    }
		
	    byte[] result = new byte[length];
	    for (int j = 0; j < length; j++) {
	      result[j] = ((byte) (first[j] ^ second[j]));
	    }
	    return result;
	}

	
  public static byte[] derive(byte[] secret, byte[] label, byte[] seed, int length) throws Exception {
	    int even = secret.length % 2 == 0 ? 1 : 0;
	    // Odd lengths round the half up, so a 5-byte secret gives halves of bytes 0-2 and 2-4.
	    int half = secret.length / 2 + (even != 0 ? 0 : 1);
	    byte[] secret1 = new byte[half];
	    byte[] secret2 = new byte[half];
	    System.arraycopy(secret, 0, secret1, 0, half);
	    // 奇数长度时两半共享中间一个字节
	    System.arraycopy(secret, secret.length - half, secret2, 0, half);
	    byte[] labelAndSeed = new byte[label.length + seed.length];
	    System.arraycopy(label, 0, labelAndSeed, 0, label.length);
	    System.arraycopy(seed, 0, labelAndSeed, label.length, seed.length);
	    
	    byte[] p1 = pHash(secret1, labelAndSeed, length , "HmacMD5");
	    
	    byte[] p2 = pHash(secret2, labelAndSeed, length, "HmacSHA1");
	    
	    // Both pHash outputs are exactly length bytes, so the lengths always match here.
	    byte[] ps = xorBytes(p1, p2);
	    return ps;
	    
  } 

   static private byte[] pHash(byte[] secret, byte[] seed, int length, final String hmac) throws Exception {
	    ArrayList hashes = new ArrayList();
	    hashes.add(seed);
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    // Each pass derives the next chained value from the previous one (the seed first) and
	    // writes one HMAC of that value joined with the seed. 48 bytes take three 16-byte HmacMD5
	    // blocks, or three 20-byte HmacSHA1 blocks cut from 60 bytes. A length of 0 skips the loop
	    // and returns an empty array.
	    while (output.size() < length)
	    {
	      byte[] current = (byte[])hashes.get(hashes.size() - 1);
	      current = HMacAdapter.encryptHMAC(current, secret, hmac);
	      
	      hashes.add(current);
	      
	      byte[] block = HMacAdapter.encryptHMAC(Utils.joinBytes(current, seed), secret, hmac);
	     
	      output.write(block);
	    }
	    output.flush();
	    byte[] data = output.toByteArray();
	    byte[] result = new byte[length];
	    System.arraycopy(data, 0, result, 0, result.length);
	    
	    return result;
	    
    }
}
