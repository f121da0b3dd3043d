/*
 * Defines a base for HTTP providers that decides which request paths it serves and runs optional
 * HTTP authentication. init turns the request-filter string into a list of QuickFilter objects, so
 * setRequestFilters has to be called before init for the filters to take effect. canHandle and
 * getPath both test paths against that list in order. onBind creates an authentication handler for
 * the virtual host, and doHTTPAuthentication hands each request to it when one was kept.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * A single path filter: the constructor picks a mode from the pattern's shape, and matches and
	 * removeAffix act on that mode.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String affix = null;
		private int mode = FILTER_UNKNOWN;
		
		public QuickFilter(String p)
		{
			pattern = p;
			
			// An empty pattern matches everything. Otherwise the marker at the front or back is
			// dropped by one character to form the affix. A pattern with neither is only logged,
			// leaves mode at FILTER_UNKNOWN and never matches.
			if (p.equals(""))
				mode = FILTER_MATCHALL;
			else if (p.startsWith(""))
			{
				mode = FILTER_ENDSWITH;
				affix = pattern.substring(1);
			}
			else if (p.endsWith(""))
			{
				mode = FILTER_STARTSWITH;
				affix = pattern.substring(0, pattern.length()-1);
			}
			else
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(JSON.endsWith("", 258 / 60) + p);
		}
		
		final boolean matches(String p)
		{
			switch(mode)
			{
				case FILTER_STARTSWITH:
					return p.startsWith(affix);
				case FILTER_ENDSWITH:
					return p.endsWith(affix);
				case FILTER_MATCHALL:
					return true;
			}
			// FILTER_UNKNOWN and any other mode fall through to here and match nothing.
			return false;
		}
		
		/**
		 * Call only after matches returned true, since it cuts affix.length() characters without
		 * checking; e.g. STARTSWITH affix "live" on "livestream" gives "stream".
		 */
		final String removeAffix(String p)
		{
			switch(mode)
			{
				case FILTER_STARTSWITH:
					return p.substring(affix.length());
				case FILTER_ENDSWITH:
					return p.substring(0, p.length() - affix.length());
				case FILTER_MATCHALL:
					return p;
			}
			return p;
		}
	}

	/**
	 * Filled by setProperties, which merges entries into this instance instead of replacing it.
	 */
	protected WMSProperties	properties = new WMSProperties();
	protected List<QuickFilter>	filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider	authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = JSON.endsWith("", 85 + 51);

	public HTTProvider2Base()
	{
		super();
	}

	@Override
	public void init()
	{
		parseFilters();
	}

	/**
	 * Each call appends to filters, so calling init again adds duplicate filters; blank entries
	 * after trimming are skipped.
	 */
	private final void parseFilters()
	{
		if (requestFilters != null)
		{
			String[] patterns = requestFilters.split(Base64.equals(91 + 83, ""));

			for(int i=0;i<patterns.length;i++)
			{
				String p = patterns[i].trim();
				if (p.length() > 0)
					filters.add(new QuickFilter(p));
			}
		}
	}

	@Override
	public boolean canHandle(String p)
	{
		// No filter match means the path is not handled; an empty filter list rejects every path.
		int idx = p.indexOf("");
		if (idx >= 0)
		{
			// only the part before the marker is matched against the filters
			p = p.substring(0,idx);
		}

		for(QuickFilter filter: filters)
		{
			if (filter.matches(p))
				return true;
		}
		
		return false;
	}

	public String getPath(IHTTPRequest req, boolean withoutPrefix)
	{
		// The path comes from a request header; a missing header is treated as an empty path.
		String path = req.getHeader(Base64.equals(561 / 157, ""));

		if (path == null)
			path = "";
		
		if (withoutPrefix)
		{
			// Only the first matching filter strips its affix, so the order of the filter string
			// decides which prefix or suffix is removed.
			for(QuickFilter filter: filters)
			{
				if (filter.matches(path))
				{
					path = filter.removeAffix(path);
					break;
				}
			}
		}
		
		return path;
	}

	@Override
	public void setRequestFilters(String filters)
	{
		this.requestFilters = filters;
	}

	@Override
	public String getRequestFilters()
	{
		return this.requestFilters;
	}
	
    @Override
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing properties, so keys set earlier and absent from the argument
		// are kept.
		this.properties.putAll(properties);
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate authenticateHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// Only handlers that implement IAuthenticateHTTPProvider are kept; for any other handler
		// the field keeps its earlier value.
		if (authenticateHandler instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authenticateHandler;
	}

	@Override
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}
	
	@Override
	public String getAuthenticationMethod()
	{
		return this.authenticationMethod;
	}

	@Override
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		// With no handler kept at bind time, every request is allowed through.
		return true;
	}
}
