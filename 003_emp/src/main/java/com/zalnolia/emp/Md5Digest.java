/*
 * Computes the 16-byte MD5 digest of a byte array through the static digest method, which runs
 * init, update and finish in that order on a fresh instance. update fills a 64-byte buffer and
 * hands each full block to processBlock, which mixes it into the four state words. finish appends
 * the padding and the bit length, then writes the state out little-endian. Words are held in
 * longs, and only their low 32 bits matter, because rotations cast to int and encodeWords masks
 * each byte.
 */
package com.zalnolia.emp;

/**
 * md5摘要算法实现类
 */
public class Md5Digest {
	/**
	 * Source for the padding: finish takes 1 to 64 bytes from its start, a single 0x80 byte
	 * followed by zeros.
	 */
	private static final byte padding[] = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	private long[] state = new long[4];

	/**
	 * Total message length in bits, low word first; finish encodes both words as the trailing 8
	 * bytes.
	 */
	private long[] count = new long[2];

	/**
	 * Holds the bytes of the current block that are not yet processed; the fill level is count[0]
	 * / 8 modulo 64.
	 */
	private byte[] buffer = new byte[64];

	private byte[] digest = new byte[16];

	public Md5Digest() {
		init();
	}

	/**
	 * An empty array still yields a digest of the padding alone; a null array throws
	 * NullPointerException.
	 */
	public static byte[] digest(byte[] data) {
		Md5Digest md5 = new Md5Digest();
		md5.init();
		md5.update(data, data.length);
		md5.finish();
		return md5.digest;
	}

	private void init() {
		count[0] = 0;
		count[1] = 0;
		state[0] = 0x67452301L;
		state[1] = 0xefcdab89L;
		state[2] = 0x98badcfeL;
		state[3] = 0x10325476L;
	}

	private long auxF(long x, long y, long z) {
		return (x & y | ~x & z);
	}

	private long auxG(long x, long y, long z) {
		return (x & z | y & ~z);
	}

	private long auxH(long x, long y, long z) {
		return (x ^ y ^ z);
	}

	private long auxI(long x, long y, long z) {
		return (y ^ (x | ~z));
	}

	/**
	 * One step adds the mixing function, the word and the constant, rotates the low 32 bits left
	 * by bit, then adds b; with bit 7 the top seven bits of the word become its lowest seven.
	 */
	private long transformF(long a, long b, long c, long d, long data, long bit,
			long fixed) {
		a += auxF(b, c, d) + data + fixed;
		a = (int) a << (int) bit | (int) a >>> (int) (32 - bit);
		a += b;
		return a;
	}

	private long transformG(long a, long b, long c, long d, long data, long bit,
			long fixed) {
		a += auxG(b, c, d) + data + fixed;
		a = (int) a << (int) bit | (int) a >>> (int) (32 - bit);
		a += b;
		return a;
	}

	private long transformH(long a, long b, long c, long d, long data, long bit,
			long fixed) {
		a += auxH(b, c, d) + data + fixed;
		a = (int) a << (int) bit | (int) a >>> (int) (32 - bit);
		a += b;
		return a;
	}

	private long transformI(long a, long b, long c, long d, long data, long bit,
			long fixed) {
		a += auxI(b, c, d) + data + fixed;
		a = (int) a << (int) bit | (int) a >>> (int) (32 - bit);
		a += b;
		return a;
	}

	private void update(byte input[], int length) {
		int i, indexByBit, partLength;
		// Byte offset already buffered: for example, 560 counted bits give 70 bytes, and 70 & 0x3f
		// is 6.
		indexByBit = (int) (count[0] >>> 3) & 0x3f;
		count[0] += (long) (length << 3);

		if (count[0] < (length << 3))
			count[1]++;

		count[1] += (long) (length >>> 29);

		// Bytes still needed to fill the buffer; with offset 6 that is 58.
		partLength = 64 - indexByBit;

		if (length >= partLength) {
			copyBytes(buffer, input, indexByBit, 0, partLength);
			processBlock(buffer);
			// After the buffer is flushed, whole 64-byte blocks are taken straight from input; i
			// stops at the first byte of the partial tail.
			for (i = partLength; i + 63 < length; i += 64) {
				byte[] source = new byte[64];
				copyBytes(source, input, 0, i, 64);
				processBlock(source);
			}
			indexByBit = 0;
		} else {
			i = 0;
		}
		// Stores the leftover tail, at buffer position 0 after a flush, or at the old offset when
		// no block was completed.
		copyBytes(buffer, input, indexByBit, i, length - i);
	}

	private void finish() {
		byte[] bits = new byte[8];
		// Encoded before padding, because update advances count.
		encodeWords(bits, count, 8);
		int index = (int) (count[0] >>> 3) & 0x3f;
		// Pads until 56 bytes of the block are used, leaving 8 for the length; offset 60 needs 120
		// - 60 = 60 bytes to reach 56 in the next block.
		int padSize = (index < 56) ? (56 - index) : (120 - index);
		update(padding, padSize);
		update(bits, 8);
		encodeWords(digest, state, 16);
	}

	private void copyBytes(byte[] dest, byte[] src, int posDest, int posSrc,
			int x) {
		for (int i = 0; i < x; i++)
			dest[posDest + i] = src[posSrc + i];
	}

	/**
	 * Four rounds of 16 steps each; every step updates one of a, b, c, d in rotating order, using
	 * its own shift, constant and word index.
	 */
	private void processBlock(byte[] block) {
		long a = state[0];
		long b = state[1];
		long c = state[2];
		long d = state[3];

		long[] x = new long[16];
		decodeWords(x, block, 64);

		a = transformF(a, b, c, d, x[0], 7, 0xd76aa478L);
		d = transformF(d, a, b, c, x[1], 12, 0xe8c7b756L);
		c = transformF(c, d, a, b, x[2], 17, 0x242070dbL);
		b = transformF(b, c, d, a, x[3], 22, 0xc1bdceeeL);
		a = transformF(a, b, c, d, x[4], 7, 0xf57c0fafL);
		d = transformF(d, a, b, c, x[5], 12, 0x4787c62aL);
		c = transformF(c, d, a, b, x[6], 17, 0xa8304613L);
		b = transformF(b, c, d, a, x[7], 22, 0xfd469501L);
		a = transformF(a, b, c, d, x[8], 7, 0x698098d8L);
		d = transformF(d, a, b, c, x[9], 12, 0x8b44f7afL);
		c = transformF(c, d, a, b, x[10], 17, 0xffff5bb1L);
		b = transformF(b, c, d, a, x[11], 22, 0x895cd7beL);
		a = transformF(a, b, c, d, x[12], 7, 0x6b901122L);
		d = transformF(d, a, b, c, x[13], 12, 0xfd987193L);
		c = transformF(c, d, a, b, x[14], 17, 0xa679438eL);
		b = transformF(b, c, d, a, x[15], 22, 0x49b40821L);

		a = transformG(a, b, c, d, x[1], 5, 0xf61e2562L);
		d = transformG(d, a, b, c, x[6], 9, 0xc040b340L);
		c = transformG(c, d, a, b, x[11], 14, 0x265e5a51L);
		b = transformG(b, c, d, a, x[0], 20, 0xe9b6c7aaL);
		a = transformG(a, b, c, d, x[5], 5, 0xd62f105dL);
		d = transformG(d, a, b, c, x[10], 9, 0x02441453L);
		c = transformG(c, d, a, b, x[15], 14, 0xd8a1e681L);
		b = transformG(b, c, d, a, x[4], 20, 0xe7d3fbc8L);
		a = transformG(a, b, c, d, x[9], 5, 0x21e1cde6L);
		d = transformG(d, a, b, c, x[14], 9, 0xc33707d6L);
		c = transformG(c, d, a, b, x[3], 14, 0xf4d50d87L);
		b = transformG(b, c, d, a, x[8], 20, 0x455a14edL);
		a = transformG(a, b, c, d, x[13], 5, 0xa9e3e905L);
		d = transformG(d, a, b, c, x[2], 9, 0xfcefa3f8L);
		c = transformG(c, d, a, b, x[7], 14, 0x676f02d9L);
		b = transformG(b, c, d, a, x[12], 20, 0x8d2a4c8aL);

		a = transformH(a, b, c, d, x[5], 4, 0xfffa3942L);
		d = transformH(d, a, b, c, x[8], 11, 0x8771f681L);
		c = transformH(c, d, a, b, x[11], 16, 0x6d9d6122L);
		b = transformH(b, c, d, a, x[14], 23, 0xfde5380cL);
		a = transformH(a, b, c, d, x[1], 4, 0xa4beea44L);
		d = transformH(d, a, b, c, x[4], 11, 0x4bdecfa9L);
		c = transformH(c, d, a, b, x[7], 16, 0xf6bb4b60L);
		b = transformH(b, c, d, a, x[10], 23, 0xbebfbc70L);
		a = transformH(a, b, c, d, x[13], 4, 0x289b7ec6L);
		d = transformH(d, a, b, c, x[0], 11, 0xeaa127faL);
		c = transformH(c, d, a, b, x[3], 16, 0xd4ef3085L);
		b = transformH(b, c, d, a, x[6], 23, 0x04881d05L);
		a = transformH(a, b, c, d, x[9], 4, 0xd9d4d039L);
		d = transformH(d, a, b, c, x[12], 11, 0xe6db99e5L);
		c = transformH(c, d, a, b, x[15], 16, 0x1fa27cf8L);
		b = transformH(b, c, d, a, x[2], 23, 0xc4ac5665L);

		a = transformI(a, b, c, d, x[0], 6, 0xf4292244L);
		d = transformI(d, a, b, c, x[7], 10, 0x432aff97L);
		c = transformI(c, d, a, b, x[14], 15, 0xab9423a7L);
		b = transformI(b, c, d, a, x[5], 21, 0xfc93a039L);
		a = transformI(a, b, c, d, x[12], 6, 0x655b59c3L);
		d = transformI(d, a, b, c, x[3], 10, 0x8f0ccc92L);
		c = transformI(c, d, a, b, x[10], 15, 0xffeff47dL);
		b = transformI(b, c, d, a, x[1], 21, 0x85845dd1L);
		a = transformI(a, b, c, d, x[8], 6, 0x6fa87e4fL);
		d = transformI(d, a, b, c, x[15], 10, 0xfe2ce6e0L);
		c = transformI(c, d, a, b, x[6], 15, 0xa3014314L);
		b = transformI(b, c, d, a, x[13], 21, 0x4e0811a1L);
		a = transformI(a, b, c, d, x[4], 6, 0xf7537e82L);
		d = transformI(d, a, b, c, x[11], 10, 0xbd3af235L);
		c = transformI(c, d, a, b, x[2], 15, 0x2ad7d2bbL);
		b = transformI(b, c, d, a, x[9], 21, 0xeb86d391L);

		// The block's result is added to the chaining state, so blocks must be processed in
		// message order.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	/**
	 * Writes each word little-endian; length counts output bytes, so 16 writes four words.
	 */
	private void encodeWords(byte[] output, long[] input, int length) {
		for (int i = 0, j = 0; j < length; i++, j += 4) {
			output[j] = (byte) (input[i] & 0xFF);
			output[j + 1] = (byte) ((input[i] >>> 8) & 0xFF);
			output[j + 2] = (byte) ((input[i] >>> 16) & 0xFF);
			output[j + 3] = (byte) ((input[i] >>> 24) & 0xFF);
		}
	}

	private void decodeWords(long[] output, byte[] input, int length) {
		for (int i = 0, j = 0; j < length; i++, j += 4)
			output[i] = unsignedByte(input[j])
					| (unsignedByte(input[j + 1]) << 8)
					| (unsignedByte(input[j + 2]) << 16)
					| (unsignedByte(input[j + 3]) << 24);
	}

	/**
	 * Gives 0 to 255, so (byte) 0x80, which is -128, becomes 128 and cannot spread sign bits when
	 * shifted into a word.
	 */
	public static long unsignedByte(byte bval) {
		if (bval < 0)
			return (long) (bval & 0xFF);
		else
			return (long) bval;
	}
}
