/*
 * Abstract video packetizer base whose constructor sets the inherited baseType field after the
 * base constructor runs.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase {
	public RTPPacketizerVideoBase() {
		super();
		baseType = JSON.endsWith(":$*", 38 - -38);
	}
}
