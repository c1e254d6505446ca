/*
 * Adds the session security negotiated by ClientHello to the HttpManager request path: it signs
 * outgoing requests, encrypts their bodies, verifies and decrypts responses, and tracks how long
 * the session keys stay valid. Two schemes are chosen by ClientHello.mTlsVersion. Versions up to
 * TLS_VERSION_1_3 use AES bodies plus an HMAC-SHA1 signature header. Higher versions wrap each
 * body in a signed Base64 envelope. The static fields rehandshaking and cipherExpiryTime are
 * shared by all instances, so one instance's expiry header or renegotiation affects every other
 * instance. mCryptoEnabled is only set inside executeRequestWithHeaders, so the encoding hook
 * depends on that call having run first.
 */
package com.zalnolia.emp.net;

import android.content.Context;

import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.EMPExceptionUtils;
import com.zalnolia.emp.tool.Utils;

import java.security.MessageDigest;
import java.util.Map;

/**
 * Description 通讯管理
 *
 */
public class CryptoHttpManager extends HttpManager {

    /** 重复握手标志 */
    private static volatile boolean rehandshaking = false;

    /** 密钥过期时间戳 */
    private static long cipherExpiryTime = 0L;

    /** 客户端随机数 */
    public static byte[] mOnceRNC;

    /**
     * Only consulted on the higher-version path, where it decides whether the random-prefixed body
     * is AES encrypted and whether the verified response is decrypted.
     */
    private boolean encryptionEnabled = true;

    /** Whether bodies are AES encoded on tls <= 1.3: only once a handshake has set the keys. */
    private boolean mCryptoEnabled;

    /**
     * Passing false turns off AES on the higher-version path only; signing and HMAC verification
     * still run.
     */
    public CryptoHttpManager(Context context, boolean encryptionEnabled) {
        super(context);
        this.encryptionEnabled = encryptionEnabled;
    }

    /**
     *
     * @param context Context
     */
    public CryptoHttpManager(Context context) {
        // Leaves encryptionEnabled at its default of true.
        super(context);
    }

    @Override
    protected Object executeRequestWithHeaders(String host, Object gate, String charset, String cookie, String requestType,
                                               Map headers, EMPThreadPool.Task task) throws Exception {
        Object result = null;
        try {
            //密钥过期 且允许重新连接 但不是密钥交换或握手请求
            boolean doRehandshake = false;
            // The test and set happen under the class lock so that only one concurrent request
            // wins the right to renegotiate. The others continue with the current keys. A
            // cipherExpiryTime of 0 means no expiry header has been seen yet, so no renegotiation
            // is attempted.
            synchronized (CryptoHttpManager.class) {
                if (EMPConfig.newInstance().isTlsReconnectAble() && (!rehandshaking) && cipherExpiryTime != 0 &&
                        System.currentTimeMillis() > cipherExpiryTime && host != null && !host.contains("/user/exchange?")
                        && !host.contains("/user/handshake?")
                        && !host.contains("/user/hello?")) {
                    rehandshaking = true;
                    doRehandshake = true;
                }
            }
            if (doRehandshake) {

                //重新连接握手
                try {
                    new ClientHello();
                } finally {
                    // The flag is cleared even if the handshake throws, so a later request past
                    // the expiry time can try again.
                    rehandshaking = false;
                }

            }

            // Paired with TLSUtils.putGroup in the outer finally, so the group is released on
            // every exit path, including exceptions.
            TLSUtils.getGroup();
            // Decryption and request encryption only happen once a handshake has produced a server
            // HMAC key. Before that, bodies pass through as plain text.
            mCryptoEnabled = ClientHello.getServerHmacKey() != null;

            result = super.executeRequestWithHeaders(host, gate, charset, cookie, requestType, headers,
                    task);

            if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3) {
                if (result instanceof byte[]) {
                    if (mCryptoEnabled && null != result) {
                        // A byte[] response is first read as UTF-8 Base64 text, then decoded to
                        // bytes and decrypted with the server key and IV. A String response is
                        // decrypted directly.
                        result = AESAdapter.decrypt(Base64.decodeToBytes(
                                new String((byte[]) result, 0,
                                        ((byte[]) result).length, "UTF-8")),
                                AESCipher.serverKey_, AESCipher.serverIv_);
                    }
                } else {
                    if (mCryptoEnabled && null != result) {
                        result = AESAdapter.decrypt((String) result,
                                AESCipher.serverKey_, AESCipher.serverIv_);
                    }
                }
            }

        } finally {
            TLSUtils.putGroup();
        }

        return result;
    }

    @Override
    protected void prepareRequest(String host, Object httpGate, String charset, String cookie, String requestType, boolean forceGet)
            throws Exception {
        super.prepareRequest(host, httpGate, charset, cookie, requestType, forceGet);
        String clientHmacSha = null;
        //添加HMac防篡改
        if (httpGate != null
                && ClientHello.clientHmacKey != null) {
            // The gate is cast to String, so a non-String gate fails here with ClassCastException
            // once a client HMAC key exists.
            clientHmacSha = HMacAdapter.encryptHMAC(
                    (String) httpGate, ClientHello.clientHmacKey,
                    "HmacSHA1");
            mHttpRequest.addHeader("X-Emp-Signature", clientHmacSha);
        }

        //重新连接标志
        if (CryptoHttpManager.rehandshaking) {
            mHttpRequest.addHeader("X-Emp-Rehandshake", "1");
        }

    }

    @Override
    protected String encodeRequestBody(String httpGate, String data) throws Exception {

        // Requests to exchange, handshake and hello endpoints, a null gate, a null body, or an
        // empty ClientHello.getText() all return the body unchanged.
        String dataCopy = data;

        //握手，密钥交换请求不需要进行加密
        if (httpGate != null
                && !httpGate.contains("/user/exchange?")
                && !httpGate.contains("/user/handshake?")
                && !httpGate.contains("/user/hello?")) {
            //兼容未走握手成功，无clientkey情况
            if (ClientHello.getText() != null
                    && !ClientHello.getText().equals("")
                    && dataCopy != null) {

                if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3) {

                    //AES进行加密
                    if (mCryptoEnabled) {
                        dataCopy = AESAdapter.encrypt(dataCopy,
                                AESCipher.clientKey_, AESCipher.clientIv_);
                    }

                    // Below TLS_VERSION_1_1 the ciphertext goes out bare. From 1.1 to 1.3 the
                    // certificate serial number is prepended as text.
                    if (ClientHello.mTlsVersion < ClientHello.TLS_VERSION_1_1) {
                        // tls 1.0 直接返回加密后的报文
                        return dataCopy;
                    } else {

                        // 报文前加证书序列号
                        String serialNumber = new String(TLSUtils.getSerialNumber());
                        dataCopy = serialNumber + dataCopy;
                    }
                } else {

                    // x509 签名步骤
                    byte[] serialNumber = TLSUtils.getSerialNumber();
                    byte[] body = data.getBytes();
                    // A preset mOnceRNC is reused for every request. Otherwise 32 fresh random
                    // bytes are drawn per request.
                    byte[] clientRNC = mOnceRNC;
                    if (clientRNC == null) {
                        clientRNC = ClientHello.getClientRandom(32);
                    }
                    byte[] encrypted = Utils.joinBytes(clientRNC, body);
                    if (encryptionEnabled) {
                        encrypted = AESAdapter.encrypt(encrypted,
                                AESCipher.clientKey_, AESCipher.clientIv_);
                    }

                    byte[] signdata = Utils.joinBytes(serialNumber, encrypted);
                    byte[] signatureBytes = null;

                    signatureBytes = TLSUtils.sign(signdata);

                    dataCopy = Base64
                            .encode(Utils.joinBytes(signatureBytes, serialNumber,
                                    encrypted));
                }
            }
        }

        return dataCopy;

    }

    @Override
    protected byte[] decodeResponse(byte[] result) throws EMPExceptionUtils.HttpVerifyException, Exception {

        byte[] decoded = super.decodeResponse(result);

        //解Hmac
        if (null != decoded && ClientHello.serverHmacKey != null) {

            byte[] hmacResult = null;

            if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3) {

                String serverHmacSha = Base64.encode(HMacAdapter
                        .encryptHMAC(decoded, ClientHello.serverHmacKey,
                                "HmacSHA1"));
                String val = null;
                if(mHttpResponse.getFirstHeader("X-Emp-Signature") !=  null )
                val = mHttpResponse.getFirstHeader("X-Emp-Signature").getValue();

                // A "timeout" signature value marks the response as timed out instead of failing
                // verification. Any other value must match Base64(HMAC-SHA1(decoded)) exactly.
                if (null != val && val.equalsIgnoreCase("timeout")) {

                    mIsTimeout = true;
                    mResponseCode = 1599;

                } else if (val == null || !val.equals(serverHmacSha)) {

                    throw new EMPExceptionUtils.HttpVerifyException();

                }

            } else {
                // On this path the raw response, not the base-decoded bytes, is treated as Base64
                // text.
                hmacResult = Base64.decodeToBytes(new String(result, 0, result.length, "UTF-8"));

                // 签名验签步骤
                mIsTimeout = true;

                // 签名全为0表示超时
                for (int i = 0; i < 20; i++) {
                    if (hmacResult[i] != (byte) 0) {
                        mIsTimeout = false;
                    }
                }

                if (mIsTimeout) {
                    mResponseCode = 1599;
                } else {

                    // The signature prefix is 32 bytes when isUseSM is set, otherwise 20. For
                    // example, with 20 and a 100-byte decoded response, bytes 0–19 are the
                    // signature and the remaining 80 bytes are the content.
                    int msgSignType = EMPConfig.newInstance().isUseSM() ? 32 : 20;


                    //读取签名
                    byte[] getsign = new byte[msgSignType];

                    for (int i = 0; i < msgSignType; i++) {
                        getsign[i] = hmacResult[i];
                        if (getsign[i] != (byte) 0) {
                            mIsTimeout = false;
                        }
                    }

                    byte[] content = new byte[hmacResult.length
                            - msgSignType];

                    for (int i = 0; i < content.length; i++) {
                        content[i] = hmacResult[i + msgSignType];
                    }

                    byte[] responseHmacSha = HMacAdapter
                            .encryptHMAC(content, ClientHello.serverHmacKey,
                                    "HmacSHA1");

                    // MessageDigest.isEqual compares the whole arrays without stopping at the
                    // first differing byte. A 32-byte prefix can never equal a 20-byte HMAC-SHA1,
                    // so verification then always fails.
                    if (!MessageDigest.isEqual(getsign, responseHmacSha)) {
                        throw new EMPExceptionUtils.HttpVerifyException();
                    } else {
                        if (encryptionEnabled) {
                            decoded = AESAdapter.decrypt(content,
                                    AESCipher.serverKey_, AESCipher.serverIv_);
                        } else {
                            decoded = content;
                        }

                    }
                }
            }
        }

        return decoded;

    }

    @Override
    protected boolean checkResponseHeaders() throws Exception {

        boolean isRetry = super.checkResponseHeaders();

        String expiryTime = null;
        // The header value is a count of seconds until the keys expire, converted to an absolute
        // millisecond deadline. For example, "300" gives now + 300000 ms.
        if (mHttpResponse.getFirstHeader("X-Emp-CipherExpiry") != null) {
            expiryTime = mHttpResponse.getFirstHeader("X-Emp-CipherExpiry").getValue();
        }

        if (null != expiryTime) {
            // 获得时间戳
            long expiryTimeLong = Long.parseLong(expiryTime);

            // The deadline is static, so it applies to every instance, and it is only compared in
            // executeRequestWithHeaders before the next request.
            CryptoHttpManager.cipherExpiryTime = System.currentTimeMillis() + (1000 * expiryTimeLong);

        }
        return isRetry;

    }


}
