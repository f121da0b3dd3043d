// Stands in for Restlet's org.restlet.security.Verifier (small replacement, see stubs/org-restlet).
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;

/** Checks the credentials of a call. */
public interface Verifier
{
	int RESULT_MISSING = 0;
	int RESULT_INVALID = -1;
	int RESULT_VALID = 4;
	int RESULT_STALE = 2;
	int RESULT_UNSUPPORTED = 3;

	int verify(Request request, Response response);
}
