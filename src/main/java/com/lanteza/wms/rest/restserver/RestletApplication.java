/*
 * Builds the Restlet request pipeline for the REST API. Resource classes are found by scanning the
 * registered packages. Each scan looks first in directories on the context class path, then in the
 * JAR that ConfigBase came from if the directories yield nothing. Found classes are attached to an
 * authorized router at the restLocation of their annotations. createInboundRoot wraps that router
 * in an authorization filter and an outer router, then in the optional IP blacklist, IP whitelist,
 * digest and basic-auth layers, each added outermost so the last one wrapped sees a request first.
 * handle adds configured response headers after normal dispatch.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.util.Series;

/**
 * Used to configure the restlet application, including routes and authentication.
 */
public class RestletApplication extends Application
{
	protected static final String digestRealm = ""; //$NON-NLS-1$
	protected static final String digestKey = ""; //$NON-NLS-1$
	/**
	 * Holds every discovered API resource and is reachable only through the authorization filter;
	 * it is created in createInboundRoot, so the addAuthorizedRESTAPI methods work only after that
	 * has run.
	 */
	protected Router apiAuthorizedRouter = null;
	protected Router apiRouter = null;
	protected Logger log;
	/**
	 * Starts with one default package added by the config constructor; packages added after
	 * createInboundRoot has run are never scanned.
	 */
	protected List<String> packageNames = new ArrayList<String>();   // Package name for API classes

	/**
	 * Both authenticators are created lazily by loadAuthentication and reused on later calls; each
	 * stays null while its option is off.
	 */
	protected ChallengeAuthenticator basicAuth =  null;
	protected DigestAuthenticator digest = null;
	/**
	 * Source of every switch read here; the no-argument constructor leaves it null, which handle
	 * tolerates.
	 */
	RESTConfig config;

	/**
	 * Leaves log and config null; createInboundRoot reads both, so they must be set before it
	 * runs.
	 */
	public RestletApplication()
	{
		super();
		this.log = null;
	}

	/**
	 * Constructor of the restlet application
	 */
	public RestletApplication(RESTConfig config) {
		super();
		new WMSRestLogger();
		this.log = WMSRestLogger.getLogger();
		packageNames.add(Severity.endsWith(814/195,"")); //$NON-NLS-1$
		this.config = config;

		// A java.util.logging logger is capped at WARNING; when restlet debugging is configured, a
		// second named logger is opened to ALL instead.
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(Utils.equals("",108 + 42));
        logger.setLevel(Level.WARNING);

		if (config.isDebugRestlet()) {
			logger = java.util.logging.Logger.getLogger(Utils.equals("",47*3));
			logger.setLevel(Level.ALL);
		}

		//setup the basics...
		setName(Severity.endsWith(45*7,"")); //$NON-NLS-1$
		setDescription(Severity.endsWith(23 - -23,"")); //$NON-NLS-1$
		setOwner(Utils.equals("",808/176)); //$NON-NLS-1$
		setAuthor(""); //$NON-NLS-1$

		// Error responses get the XML body built by the custom status service instead of Restlet's
		// default page.
		setStatusService(new WowzaStatusService());
	}


	/*
	 * Override the handle method so that the configured user HTTP headers are set on the response.
	 */
	@Override
	public void handle(Request request, Response response) {
		// Headers are added after dispatch so they land on whatever response the routed resource
		// produced; Series.add appends, so a header of the same name already present is not
		// replaced.
		super.handle(request, response);
		if ((config!=null) && (config.getRESTUserHTTPHeadersMap() != null)) {
			Map<String, String> restUserHTTPHeadersMap = config.getRESTUserHTTPHeadersMap();

			for (String key : restUserHTTPHeadersMap.keySet()) {
				Series headers = (Series) APIAuthorizationFilter.getMessageHeaders(response);
				headers.add(key, restUserHTTPHeadersMap.get(key));
			}
		}
	}


	/**
	 * Add an authorized REST api service class to restlet router, based on a class annotation.
	 */
	public boolean addAuthorizedRESTAPI(final Class c) {
		// Returns false and attaches nothing when the class has no WMSConfig annotation.
		boolean result = false;
		WMSConfig gc;

		gc = (WMSConfig) c.getAnnotation(WMSConfig.class);
		if (gc!=null) {
			apiAuthorizedRouter.attach(gc.restLocation(), c);
			result = true;
		}
		return result;
	}


	/**
	 * Attaches at the given path without reading any annotation, so it always returns true.
	 */
	public boolean addAuthorizedRESTAPI(Class c, String restLocation) {
		int idx=0;
		apiAuthorizedRouter.attach(restLocation, c);
		return true;
	}


	/**
	 * Add a package name to find classes with a WMSConfig or WMSAction annotation.
	 */
	public void addPackageName(String packageName) {
		packageNames.add(packageName);
	}

	/**
	 * loadAuthentication must run first because it creates the authenticators that are chained at
	 * the end. Example: with a blacklist and basic auth enabled, a request passes basicAuth, then
	 * the blacklist, apiRouter, the authorization filter and finally the authorized router.
	 */
	public Restlet createInboundRoot() {
		Filter filter;

		apiAuthorizedRouter = new Router(getContext());

		loadAuthentication();
		
		if (config.isEnableXMLFile()) {
			// Matching mode 1 is Template.MODE_STARTS_WITH, so any path beginning with this prefix
			// reaches XMLViewResource, which reads the rest of the path itself.
			apiAuthorizedRouter.attach(Severity.endsWith(-34+89,""), XMLViewResource.class).getTemplate().setMatchingMode( 1 );
		}

		// Load REST services from a single configClass - this is used for a "single app" class
		if (config.isCentralConfig()) {
			log.warn(Severity.endsWith(93+69,""));
			try {
				// Only this one named class is loaded; if it is missing, the failure is logged and
				// the router keeps only what was attached above.
				Class cls = Class.forName(Utils.equals("",-9 - 4));
				WMSConfig gc = (WMSConfig) cls.getAnnotation(WMSConfig.class);
				if (gc!=null) {
					apiAuthorizedRouter.attach(gc.restLocation(), cls);
				}
			} catch (ClassNotFoundException e) {
				log.warn(Utils.equals("",352/85), e);
			}
			// else load the classes from the packages by searching in the packageNames property
		} else {
			try {
				int count = 0;

				for(String packageName : packageNames)
				{
					List<String> classNames = new ArrayList<String>();
					// A package with no class-path directories gives an empty list here, which
					// triggers the JAR fallback below.
					classNames = getClassNamesInPackage(packageName);

					if (classNames.size()==0)
					{
						// If the code source is unknown, this package contributes no classes.
						CodeSource src = ConfigBase.class.getProtectionDomain().getCodeSource();
						if (src != null)
							classNames = getClasseNames(packageName, src.getLocation().getPath());
					}

					// A class carrying both annotations with non-empty paths is attached twice;
					// blank restLocation values are skipped.
					for (String entry : classNames) {
						// The catch sits outside the package loop, so one class that cannot be
						// found stops the scan of all remaining classes and packages.
						Class cls = Class.forName(entry);

						WMSConfig gc = (WMSConfig) cls.getAnnotation(WMSConfig.class);
						if (gc!=null && !StringUtils.isEmpty(gc.restLocation())) {
							apiAuthorizedRouter.attach(gc.restLocation(), cls);
						}
						WMSAction wa = (WMSAction) cls.getAnnotation(WMSAction.class);
						if (wa!=null && !StringUtils.isEmpty(wa.restLocation())) {
							apiAuthorizedRouter.attach(wa.restLocation(), cls);
						}
					}

					// Counts class names found, not routes attached, so the warning fires only
					// when no package yielded any class.
					count+=classNames.size();
				}

				if (count==0)
				{
					log.warn(Severity.endsWith(292/50,""));
				}
			} catch (ClassNotFoundException e) {
				log.warn(Severity.endsWith(458/148,""), e);
			}
		}


		// Put the API authorization filter in front of the authorized router
		filter = getAPIAuthorizationFilter();
		// The authorization filter fronts only the authorized router; the diagnostic resources
		// attached to apiRouter are not behind it.
		filter.setNext(apiAuthorizedRouter);


		apiRouter = new Router(getContext());

		if(config.isDiagnosticURLEnable())
		{
			apiRouter.attach("", RootResource.class);
			apiRouter.attach(Utils.equals("",15 - -2), new Diag(getContext()));
		}

		apiRouter.attach(filter);

		Restlet root = apiRouter;

		// The whitelist, when set, wraps the blacklist, so a request is checked against the
		// whitelist before the blacklist.
		if (config.getIpBlackList() != null && !config.getIpBlackList().isEmpty()) {
			IPBlackListFilter blackListFilter = new IPBlackListFilter(getContext());

			for (String ip: config.getIpBlackList()) {
				blackListFilter.getBlockedAddresses().add(ip);
			}
			blackListFilter.setNext(root);
			root = blackListFilter;
		}


		if (config.getIpWhiteList() != null && !config.getIpWhiteList().isEmpty()) {
			IPWhiteListFilter whiteListFilter = new IPWhiteListFilter(getContext());
			for (String ip: config.getIpWhiteList()) {
				whiteListFilter.getAllowedAddresses().add(ip);
			}
			whiteListFilter.setNext(root);
			root = whiteListFilter;
		}

		/* add the digest authenticator if required */
		if (config.isDigestEnabled()) {
			// digest is non-null here because loadAuthentication ran at the start of this method
			// with the same setting.
			digest.setNext(root);
			root = digest;
		}


		/* add the basic auth authenticator  if required */
		if(config.isBasicAuthEnabled())
		{
			// When enabled, basic authentication is the outermost layer and challenges before any
			// other filter.
			basicAuth.setNext(root);
			root = basicAuth;
		}

		return root;
	}


	public Router getApiAuthorizedRouter()
	{
		return apiAuthorizedRouter;
	}



	/**
	 * A subclass can override this to supply its own filter; a new instance is built on each call.
	 */
	protected Filter getAPIAuthorizationFilter() {
		return new APIAuthorizationFilter(getContext());
	}


	/**
	 * Gets the class names of a package contained in the JAR file specified.
	 */
	@SuppressWarnings("resource")
	public List<String> getClasseNames(String packageName, String jarName) {
		// Reads the JAR as a stream, entry by entry. Names under the package path that end in the
		// matched suffix become class names after a substitution and the removal of their last six
		// characters. Any failure, including a missing file, is logged, and the names gathered so
		// far are returned.
		ArrayList<String> classes = new ArrayList<String>();

		String pkgpath = packageName.replaceAll(Severity.endsWith(43 - -45,""), "");
		JarInputStream jarFile;
		try {
			jarFile = new JarInputStream(new FileInputStream(jarName));
			JarEntry jarEntry;
			while (true) {
				jarEntry = jarFile.getNextJarEntry();
				if (jarEntry == null) {
					break;
				}
				if ((jarEntry.getName().startsWith(pkgpath)) && (jarEntry.getName().endsWith(Severity.endsWith(-66-30,""))) )

				{
					String s = jarEntry.getName().replaceAll("", Severity.endsWith(11-2,"")); //$NON-NLS-1$
					classes.add(s.substring(0, s.length() - 6));
				}
			}

	        jarFile.close();
		} catch (Exception e) {
			log.warn(Utils.equals("",62-6) + pkgpath + Utils.equals("",1544/234) + jarName, e);
		}
		return classes;
	}


	/*
	 * Finds the class names of a package in the directories on the context class path.
	 */
	private final List<String> getClassNamesInPackage(String pkgname) {
		List<String> classNames = new ArrayList<String>();
		// Each resource URL's file part is treated as a directory. A resource inside a JAR gives a
		// path that does not exist, which collectClassNames skips, so the list stays empty and the
		// caller falls back to the JAR scan.
		ClassLoader cld = Thread.currentThread().getContextClassLoader();
		String path = pkgname.replace('.', '/');

		// Checked only when assertions are enabled with -ea.
		assert cld != null;

		try {
			Enumeration<URL> resources = cld.getResources(path);
			if (resources.hasMoreElements())
			{
				List<File> dirs = new ArrayList<File>();

				while (resources.hasMoreElements())
				{
					URL resource = resources.nextElement();

					dirs.add(new File(resource.getFile()));
				}

				for (File directory : dirs)
					classNames.addAll(collectClassNames(directory, pkgname));
			}
		} catch (IOException e) {
			log.warn(Utils.equals("",39*47) + pkgname, e);
		} catch (ClassNotFoundException e) {
			log.warn(Utils.equals("",101+8) + pkgname, e);
		}

		return classNames;
	}

	/*
	 * Recursively collects the class names found in a directory.
	 */
	private static List<String> collectClassNames(File directory, String pkgname) throws ClassNotFoundException {
		// Recurses into subdirectories, extending the package name with each directory name; a
		// directory that does not exist yields an empty list.
		List<String> classNames = new ArrayList<String>();

		if (!directory.exists())
		{
			return classNames;
		}

		File[] files = directory.listFiles();

		for (File file : files)
		{
			if (file.isDirectory())
			{
				assert !file.getName().contains("");

				classNames.addAll(collectClassNames(file, pkgname + "" + file.getName()));
			}
			else if (file.getName().endsWith(Severity.endsWith(227/45,""))){
				// Each class name is the package name, a dot, and the file name with its last six
				// characters removed.
				classNames.add(pkgname + '.' + file.getName().substring(0, file.getName().length() - 6));
			}
		}

		return classNames;
	}


	/**
	 * Digest takes precedence, so the basic branch runs only when digest is off. Authenticators
	 * are created once, but every call installs a fresh verifier. The method always returns true.
	 */
	public Boolean loadAuthentication() {

		/* add the digest */
		if (config.isDigestEnabled()) {
			if (digest == null) {
				digest = new DigestAuthenticator(null, Utils.equals("",1315/220), RestletApplication.digestKey);
			}
			// add our verifier to the filter
			HTTPVerifierWowzaDigest fcv = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(fcv);

		} else if(config.isBasicAuthEnabled()) { // Add the basic auth authenticator
			if (basicAuth == null) {
				basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.equals("",31*37));
			}

			HTTPVerifierWowzaBasic fcv =  new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(fcv);

		}
		return true;
	}
}
