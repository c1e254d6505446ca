/*
 * Gives one digest call that uses SMCipher's SM3 when EMPConfig's isUseSM flag is set and
 * Md5Digest otherwise. Unlike HMacAdapter.MD5, it does not catch exceptions.
 */
package com.zalnolia.emp.security.adapter;

import com.zalnolia.emp.Md5Digest;
import com.zalnolia.emp.security.sm.SMCipher;
import com.zalnolia.emp.tool.EMPConfig;

/**
 * The <tt>MD5Adapter</tt>supply a cipher wrapper for Md5 or SM3.
 */
public class MD5Adapter {

    /**
     * Digests the input with SM3 when SM is enabled, otherwise with MD5.
     */
    public static byte[] getMD5(byte[] plain) {
        byte[] ret = null;
        if (EMPConfig.newInstance().isUseSM()) {
            ret = SMCipher.getInstance().hashSM3(plain);
        } else {
            ret = Md5Digest.digest(plain);
        }
        return ret;
    }
}
