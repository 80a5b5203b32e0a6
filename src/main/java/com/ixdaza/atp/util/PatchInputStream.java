/*
 * Wraps a stream so that skip keeps going until n bytes are passed or the stream ends.
 */
package com.ixdaza.atp.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitmapFactory解码网络流时skip可能少跳字节，这里保证skip真正跳过n个字节（或到流尾）
 */
public class PatchInputStream extends FilterInputStream {

	public PatchInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			long s = in.skip(n - skipped);
			// A zero skip cannot tell a stall from the end, so one read settles it: it consumes a
			// byte if there is one and stops at -1.
			if (s == 0) {
				if (in.read() < 0)
					break;
				s = 1;
			}
			skipped += s;
		}
		return skipped;
	}
}
