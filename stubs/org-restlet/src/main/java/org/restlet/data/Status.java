// Stands in for Restlet's org.restlet.data.Status (small replacement, see stubs/org-restlet).
package org.restlet.data;

public final class Status
{
	public static final Status SUCCESS_OK = new Status(200, "OK");
	public static final Status SUCCESS_CREATED = new Status(201, "Created");
	public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");
	public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized");
	public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden");
	public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");
	public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed");
	public static final Status CLIENT_ERROR_CONFLICT = new Status(409, "Conflict");
	public static final Status CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE = new Status(415, "Unsupported Media Type");
	public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");

	private static final Status[] KNOWN = { SUCCESS_OK, SUCCESS_CREATED, CLIENT_ERROR_BAD_REQUEST, CLIENT_ERROR_UNAUTHORIZED,
			CLIENT_ERROR_FORBIDDEN, CLIENT_ERROR_NOT_FOUND, CLIENT_ERROR_METHOD_NOT_ALLOWED, CLIENT_ERROR_CONFLICT, CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE,
			SERVER_ERROR_INTERNAL };

	private final int code;
	private final String reasonPhrase;
	private final String description;

	public Status(int code, String reasonPhrase)
	{
		this(code, reasonPhrase, reasonPhrase);
	}

	public Status(int code, String reasonPhrase, String description)
	{
		this.code = code;
		this.reasonPhrase = reasonPhrase;
		this.description = description;
	}

	/** The same status with another description. */
	public Status(Status status, String description)
	{
		this(status.code, status.reasonPhrase, description);
	}

	/**
	 * Only the ten codes above give their constants; any other, such as 204, gets the phrase
	 * "Status 204", where Restlet knows the standard phrase.
	 */
	public static Status valueOf(int code)
	{
		for (Status s : KNOWN)
			if (s.code == code)
				return s;
		return new Status(code, "Status " + code);
	}

	public int getCode()
	{
		return code;
	}

	public String getReasonPhrase()
	{
		return reasonPhrase;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isSuccess()
	{
		return code >= 200 && code < 300;
	}

	/**
	 * Codes above 599 count as errors here, unlike Restlet.
	 */
	public boolean isError()
	{
		return code >= 400;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Status && ((Status)obj).code == code;
	}

	@Override
	public int hashCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return reasonPhrase + " (" + code + ")" + (description != null && !description.equals(reasonPhrase) ? " - " + description : "");
	}
}
