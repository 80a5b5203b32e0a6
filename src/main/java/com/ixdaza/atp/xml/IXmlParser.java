/*
 * Contract for turning an XML response string into a parsed result object.
 */
package com.ixdaza.atp.xml;

import android.os.Handler;

public interface IXmlParser {
	public Object parse(String xml,Handler hanlder);
}
