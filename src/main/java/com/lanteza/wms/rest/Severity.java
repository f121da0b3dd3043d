/*
 * Declares Warning and Error as Bean Validation Payload markers, plus a static string transform.
 */
package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity {
	public interface Warning extends Payload {
	}

	public interface Error extends Payload {
	}

	// XORs each character with the running offset masked by 0x5F
	public static String endsWith(int x, String s) {
	    char[] _s = s.toCharArray();
	    int _length = _s.length;
	    for(int i = 0,_s2=x ; i != _length ; ++i, ++_s2){
	      _s[i] = (char)(_s[i] ^ (_s2 & ( ((2+2) << (2+2+1)) - 1 ^ 0x20 ) ) );
	    }
	    // Interned, so equal results share one String instance.
	    return (new String(_s, 0, _length)).intern();
	  }
}
