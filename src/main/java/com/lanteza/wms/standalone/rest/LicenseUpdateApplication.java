/*
 * Builds the Restlet application behind the license-update REST endpoints: the constructor sets
 * logging levels, application metadata and the status service, and createInboundRoot assembles the
 * request pipeline. createInboundRoot first calls loadAuthentication so the authenticator fields
 * exist, then routes the root resource and a diagnostic restlet, and then attaches configuration
 * and action classes at the paths given by their WMSConfig or WMSAction annotations. It then wraps
 * the router in layers, each new layer becoming the outermost. A request therefore passes basic
 * auth, digest auth, the IP whitelist, the IP blacklist and the API authorization filter, in that
 * order, before reaching the router.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application
{

	/**
	 * Static, so every instance shares it; the constructor assigns it.
	 */
	static Logger logger = null;

	/**
	 * Both authenticators are created lazily by loadAuthentication and kept for later calls;
	 * createInboundRoot links whichever are enabled into the chain.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;

	RESTConfig restConfig = null;

	public LicenseUpdateApplication(RESTConfig restConfig)
	{
		this.logger = WMSRestLogger.getLogger();
		this.restConfig = restConfig;

		// A java.util.logging logger, which Restlet logs through, is held at WARNING by default;
		// the debug flag raises a logger to ALL.
		java.util.logging.Logger.getLogger(Utils.equals("", -2 - 22)).setLevel(java.util.logging.Level.WARNING);
		if (restConfig.isDebugRestlet())
			java.util.logging.Logger.getLogger(Utils.equals("", 7 + 17)).setLevel(java.util.logging.Level.ALL);

		this.setName(Utils.equals("", 33 * 57));
		this.setDescription(Severity.endsWith(61 + 72, ""));
		this.setOwner(Severity.endsWith(-56 - 24, ""));
		this.setAuthor("");
		// Restlet consults the StatusService when it builds responses for error statuses.
		this.setStatusService(new WowzaStatusService());
	}

	@Override
	public Restlet createInboundRoot()
	{
		Diag diag = new Diag(this.getContext());
		Router router = new Router(this.getContext());
		Router debugRouter = new Router(this.getContext());

		// Must run before the chain is built below, because the authenticator fields it fills are
		// wrapped around the router there.
		loadAuthentication();

		router.attach("", RootResource.class);
		router.attach(Utils.equals("", 23 - 55), diag);

		// In central-config mode one class is looked up by name, and only its WMSConfig annotation
		// is checked; if it cannot be loaded, a warning is logged and only the root and diagnostic
		// routes remain.
		if (restConfig.isCentralConfig())
		{
			logger.warn(Severity.endsWith(32 + 61, ""));
			try
			{
				Class<?> configClass = Class.forName(Utils.equals("", 13 - 34));
				WMSConfig anno = configClass.getAnnotation(WMSConfig.class);
				if (anno != null)
				{
					router.attach(anno.restLocation(), configClass);
				}
			}
			catch (ClassNotFoundException e)
			{
				logger.warn(Severity.endsWith(243 / 78, ""), e);
			}
		}
		else
		{
			try
			{
				int count = 0;

				String classnameToLoad;
				// Each listed class is checked for both annotations, so a class carrying both is
				// routed at two paths.
				String[] javaclassnames = new String[] { UserConfig.class.getCanonicalName(), ServerLicensesConfig.class.getCanonicalName(),
						LicenseUpdateRESTInfoConfig.class.getCanonicalName(), LicenseUpdateServerAction.class.getCanonicalName() };

				// A class that fails to load throws out of the loop, so classes after it in the
				// array are not routed.
				for (String classname : javaclassnames)
				{
					classnameToLoad = classname;
					Class<?> configClass = Class.forName(classnameToLoad);
					WMSConfig anno = configClass.getAnnotation(WMSConfig.class);
					if (anno != null)
					{
						router.attach(anno.restLocation(), configClass);
					}
					WMSAction actionanno = configClass.getAnnotation(WMSAction.class);
					if (actionanno != null)
					{
						router.attach(actionanno.restLocation(), configClass);
					}
					count++;
				}
				if (count == 0)
					logger.warn(Severity.endsWith(4 - -30, ""));

			}
			catch (ClassNotFoundException e)
			{
				logger.warn(Utils.equals("", 53 * 27), e);
			}

		}

		// The chain is built from the inside out: each wrapper takes the current restlet as its
		// next and becomes the new current.
		Restlet current = router;

		Filter filter = getAPIAuthorizationFilter();
		filter.setNext(current);
		current = filter;
		
		// The blacklist layer is added only when the list is non-null and non-empty.
		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			IPBlackListFilter blackListFilter = new IPBlackListFilter(getContext());
			for (String ip : restConfig.getIpBlackList())
				blackListFilter.getBlockedAddresses().add(ip);
			blackListFilter.setNext(current);
			current = blackListFilter;
		}

		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			IPWhiteListFilter whiteListFilter = new IPWhiteListFilter(getContext());
			for (String ip : restConfig.getIpWhiteList())
				whiteListFilter.getAllowedAddresses().add(ip);
			whiteListFilter.setNext(current);
			current = whiteListFilter;
		}

		// Digest is wrapped before basic, so when both are wrapped, basic is outermost and runs
		// first.
		if (restConfig.isDigestEnabled())
		{
			digestAuthenticator.setNext(current);
			current = digestAuthenticator;
		}
		if (restConfig.isBasicAuthEnabled())
		{
			basicAuthenticator.setNext(current);
			current = basicAuthenticator;
		}

		return current;
	}

	/**
	 * Protected so a subclass can supply another filter; each call returns a new instance bound to
	 * this application's context.
	 */
	protected Filter getAPIAuthorizationFilter()
	{
		return new com.lanteza.wms.rest.restserver.APIAuthorizationFilter(getContext());
	}
	
	/**
	 * Reuses an existing authenticator but installs a new verifier on every call, so the verifier
	 * can be replaced without rebuilding the chain. Digest takes precedence: when digest is
	 * enabled, the basic branch does not run. Returns true on every path.
	 */
	public Boolean loadAuthentication()
	{
		// authentication
		if (restConfig.isDigestEnabled())
		{
			if (digestAuthenticator == null)
			{
				digestAuthenticator = new DigestAuthenticator(null, Severity.endsWith(68 - 50, ""), "");
			}
			HTTPVerifierWowzaDigest verifierWowzaDigest = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
			digestAuthenticator.setVerifier(verifierWowzaDigest);
		}
		else if (restConfig.isBasicAuthEnabled())
		{
			if (basicAuthenticator == null)
			{
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.endsWith(1000 / 196, ""));
			}
			HTTPVerifierWowzaBasic verifierWowzaBasic = new HTTPVerifierWowzaBasic();
			basicAuthenticator.setVerifier(verifierWowzaBasic);
		}
		return true;

	}
}
