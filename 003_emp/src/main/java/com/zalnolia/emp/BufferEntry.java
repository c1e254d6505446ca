/*
 * Holds one named byte buffer; both fields are public and are set here only by the constructor.
 */
package com.zalnolia.emp;

/**
 * One script chunk of a page: its name (the script's src, or null inline) and its bytes.
 */
public class BufferEntry {
	public String name;
	public byte[] buffer;

	public BufferEntry(String name, byte[] buffer) {
		this.name = name;
		this.buffer = buffer;
	}
}
