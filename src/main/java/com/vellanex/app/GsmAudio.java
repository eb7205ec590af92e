package com.vellanex.app;

import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

import java.nio.ByteBuffer;

/**
 * Decodes GSM 06.10 audio sent as WAV49 blocks: each 65-byte block holds two frames of 260 bits,
 * packed LSB-first. Calls alternate between the first 33 bytes and the last 32 of a block; the
 * high nibble of the 33rd byte starts the second frame.
 */
class GsmAudio {
	// Bit widths of a frame's 76 parameters: 8 LARc, then 17 per sub-frame (Nc, bc, Mc, xmaxc, 13 xmc).
	static final int[] LAR_BITS = {6, 6, 5, 5, 4, 4, 3, 3};
	static final int[] SUB_FRAME_BITS = {7, 2, 2, 6, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};

	GSMDecoder decoder;
	int carriedNibble;

	int InitDecoder() {
		decoder = new GSMDecoder();
		carriedNibble = 0;
		return 0;
	}

	// Repacks one half-block into a standard 33-byte frame (0xD, then the parameters MSB-first),
	// and writes its 320 bytes of 16-bit little-endian PCM.
	int DecodeAudio(ByteBuffer gsm, ByteBuffer pcm, int len) throws InvalidGSMFrameException {
		int in = len == 32 ? carriedNibble : 0;
		int inBits = len == 32 ? 4 : 0;
		int inPos = 0;
		int out = 0xD;
		int outBits = 4;
		int outPos = 0;
		byte[] frame = new byte[33];
		for (int p = 0; p < 76; p++) {
			int width = p < 8 ? LAR_BITS[p] : SUB_FRAME_BITS[(p - 8) % 17];
			while (inBits < width) {
				in |= ByteCodec.toUnsigned(gsm.get(inPos++)) << inBits;
				inBits += 8;
			}
			out = out << width | in & ((1 << width) - 1);
			outBits += width;
			in >>>= width;
			inBits -= width;
			while (outBits >= 8) {
				outBits -= 8;
				frame[outPos++] = (byte) (out >> outBits);
			}
		}
		carriedNibble = in;
		byte[] samples = new byte[320];
		decoder.decode(frame, 0, samples, 0, false);
		for (int i = 0; i < samples.length; i++) {
			pcm.put(i, samples[i]);
		}
		return samples.length;
	}

	void KillDecoder() {
		decoder = null;
	}
}
