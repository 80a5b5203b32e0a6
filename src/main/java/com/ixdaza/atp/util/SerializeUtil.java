/*
 * Converts objects to and from Java serialization byte arrays using in-memory streams. serialize
 * writes one object graph and returns its bytes, and deserialize reads one object back. Each
 * returns null instead of throwing when the work fails.
 */
package com.ixdaza.atp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Android object serialization methods.
 */
public class SerializeUtil {
	static final String MAP_ITEM = "item";
	List<Map<String, Object>> parsingList;
	Map<String, Object> parsingMap;

	public static byte[] serialize(Object object) {
		ByteArrayOutputStream baos = null;
		ObjectOutput oos = null;

		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			// The bytes are copied out before the finally block closes the streams.
			byte[] bytes = baos.toByteArray();
			return bytes;
		} catch (Exception e) {
			// ignore, null result returned.
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception ex) {
				}
			}
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception ex) {
				}
			}
		}

		return null;
	}

	public static Object deserialize(byte[] bytes) {
		ByteArrayInputStream bais = null;
		ObjectInput ois = null;

		try {
			// A null array makes the stream constructor throw, and the catch turns that into a
			// null result.
			bais = new ByteArrayInputStream(bytes);
			ois = new ObjectInputStream(bais);
			// Reads a single object; data that is not valid serialization output, or that names a
			// class not present here, ends in null.
			return ois.readObject();
		} catch (Exception e) {
			// ignore, null result returned.
		} finally {
			if (bais != null) {
				try {
					bais.close();
				} catch (Exception ex) {
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception ex) {
				}
			}
		}

		return null;
	}

}
