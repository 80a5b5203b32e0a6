/*
 * Contract for a key-based file cache: read and write streams, existence checks, invalidation,
 * cleanup, freeing space and file lookup.
 */
package com.ixdaza.atp.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ICache {

	public InputStream getInputStream(String key) throws IOException;
	public void store(String uri, InputStream is);
	public boolean exists(String key);
	public void invalidate(String key);
	public void cleanup();
	public void smartFree();
	public File getFile(String key);
}
