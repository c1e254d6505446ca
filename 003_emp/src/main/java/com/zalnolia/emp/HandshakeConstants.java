/*
 * Holds the byte values the handshake writes for message types and cipher suites. Each message
 * type's code is found by its enum ordinal.
 */
package com.zalnolia.emp;

/**
 * Message type codes and cipher suites of the handshake (ClientHello); the server uses the same
 * values.
 * <p>
 * Type codes by MessageType: client_hello 1, server_hello 2, certificate 11, certificate_request
 * 3, certificate_verify 15, client_key_exchange 16, server_key_exchange 17, ChangeCipherSpec 19,
 * finished 20, InitContent 21. 12, 13 and 14 are the offline request-hash, option-hash and result
 * blocks. Suites: primary 0x0035 (RSA, AES-256-CBC, SHA), secondary 0x002F (RSA, AES-128-CBC,
 * SHA), SM 0xE013 (ECC, SM4-CBC, SM3).
 */
public class HandshakeConstants {

    /**
     * client_hello has ordinal 0, so messageTypeCodes[client_hello.ordinal()] is 1, and
     * certificate (ordinal 2) maps to 11. Reordering the enum therefore changes the codes sent.
     */
    public static enum MessageType {
        client_hello,
        server_hello,
        certificate,
        certificate_request,
        certificate_verify,
        client_key_exchange,
        server_key_exchange,
        ChangeCipherSpec,
        finished,
        InitContent
    }

    /** Wire code of each MessageType, indexed by ordinal. */
    public static final byte[] messageTypeCodes = { 1, 2, 11, 3, 15, 16, 17, 19, 20, 21 };

    /**
     * Each suite is two bytes, high byte first.
     */
    public static final byte[] cipherSuitePrimary = { 0x00, 0x35 };
    public static final byte[] cipherSuiteSecondary = { 0x00, 0x2F };
    /**
     * The cast is needed because 0xE0 is outside the byte range; it is stored as -32.
     */
    public static final byte[] cipherSuiteSm = { (byte) 0xE0, 0x13 };
}
