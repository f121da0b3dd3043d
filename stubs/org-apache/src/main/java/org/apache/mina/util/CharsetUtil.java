// Stand-in for org.apache.mina.util.CharsetUtil of the patched MINA 1.x the server was built with (mina-core 1.1.7 lacks it): the charset the text encoders use.
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	/** the JVM's default charset */
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
