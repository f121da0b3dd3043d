/*
 * Serves and stores configuration objects: each subclass maps its annotated fields onto nodes of
 * an XML file, exposes them as a Restlet resource answering GET, PUT, POST and DELETE in XML
 * (XStream) or JSON (Jackson), and can act as a REST client for the same objects. A GET builds a
 * fresh instance, checks existence and loads it through loadObject, loadObjectFromFile and
 * loadXMLNode; PUT and POST decode the body with getObject, validate it with callValidation and
 * write it through saveObject, saveObjectToFile, updateXML and saveDocumenttoFile. Nested configs
 * and config lists are reached by reflection over declared fields and wired by subConstructor, and
 * each one inherits or rebuilds the stringKeyMap whose entries fill placeholders in XPaths, file
 * names and URIs. saveFieldList and missingVariables decide which fields take part in comparing,
 * validating and saving, and the static readWriteLockObj serialises the file accesses made by
 * these paths.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.restserver.WMSRestLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Base class for WMS REST configuration classes
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@JsonIgnoreProperties(value={ "context" }, ignoreUnknown=true)
@JsonInclude(Include.NON_NULL)
@JsonSerialize()
@WMSFilterWhiteSpace()
@WMSConfig(xmlFilename="")
@ConfigBaseValid()

public class ConfigBase extends ServerResource
{
	// Per-thread map of request-scoped values. doInit and the put, post and delete handlers
	// install an empty map, while doRelease and those handlers remove it again.
	// getThreadLocalObject dereferences the map directly, so it only works between those two
	// points; on a thread without a map it throws NullPointerException.
	private static final ThreadLocal<HashMap<String, Object>> userThreadLocal = new ThreadLocal<HashMap<String, Object>>();

	private static final Method[] supportedMethods = {Method.OPTIONS, Method.GET, Method.PUT, Method.POST } ;

	private static final String supportedMethodNames = Method.OPTIONS.toString() + "" + Method.GET.toString() + "" + Method.PUT.toString() + "" + Method.POST.toString();

	// One converter shared by all instances; each create call builds its own ObjectMapper, so no
	// mapper state is carried from one representation to the next.
	private static final JacksonCustomConverter jacksonConverter = new JacksonCustomConverter();

	// Jackson converter whose representations only see members that carry an explicit Jackson
	// annotation such as @JsonProperty, matching the class-level @JsonAutoDetect that switches off
	// every auto-detected accessor.
	private static class JacksonCustomConverter extends JacksonConverter
	{
		/**
		 * Outgoing direction: wraps an object so it is written as the given media type with the
		 * restricted mapper.
		 */
		protected <T> JacksonRepresentation<T> create(MediaType mediaType, T source) {
			ObjectMapper objectMapper = createObjectMapper();
			JacksonRepresentation<T> result = new JacksonRepresentation<T>(mediaType, source);
			result.setObjectMapper(objectMapper);

			return result;
		}

		/**
		 * Incoming direction: reads the representation into an instance of objectClass with the
		 * restricted mapper.
		 */
		protected <T> JacksonRepresentation<T> create(Representation source, Class<T> objectClass) {
			ObjectMapper objectMapper = createObjectMapper();
			JacksonRepresentation<T> result = new JacksonRepresentation<T>(source, objectClass);
			result.setObjectMapper(objectMapper);

			return result;
		}

		/**
		 * Auto-detection is switched off in three places (mapper features, the default visibility
		 * checker and per-accessor visibility) while annotations stay enabled, so only annotated
		 * members become JSON properties. With FAIL_ON_EMPTY_BEANS off, an object that has no
		 * annotated members is written as an empty JSON object instead of raising an error.
		 */
		private final ObjectMapper createObjectMapper() {
			JsonFactory jf = new JsonFactory();
			ObjectMapper result = new ObjectMapper(jf);
			/**
			 * allow empty beans
			 */
			result.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			/**
			 * use the annotations on the POJO's
			 */
			result.configure(MapperFeature.USE_ANNOTATIONS, true);
			/**
			 * disable all auto detection
			 */
			result.configure(MapperFeature.AUTO_DETECT_CREATORS, false);
			result.configure(MapperFeature.AUTO_DETECT_FIELDS, false);
			result.configure(MapperFeature.AUTO_DETECT_GETTERS, false);
			result.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
			result.configure(MapperFeature.AUTO_DETECT_SETTERS, false);
			
			/**
			 * disable auto-detection by the various property accessors (fields, getter/setters, constructors)
			 */
			result.setVisibilityChecker(
					result
						.getSerializationConfig()
						.getDefaultVisibilityChecker()
						.withFieldVisibility(Visibility.NONE)
						.withGetterVisibility(Visibility.NONE)
						.withSetterVisibility(Visibility.NONE)
						.withCreatorVisibility(Visibility.NONE));
			
			// Repeats the visibility settings per accessor; this also covers is-getters, which the
			// visibility checker chain above leaves unchanged.
			result.setVisibility(PropertyAccessor.FIELD, Visibility.NONE);
			result.setVisibility(PropertyAccessor.CREATOR, Visibility.NONE);
			result.setVisibility(PropertyAccessor.GETTER, Visibility.NONE);
			result.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE);
			result.setVisibility(PropertyAccessor.SETTER, Visibility.NONE);
			

			return result;
		}		
	}
	
	// URI this object was served from or sent to, written as an XML attribute. Its server part
	// plus a nested class's restLocation forms the URI of each nested config in subConstructor and
	// loadXMLNode, and the REST client methods send requests to it.
	@XStreamAsAttribute
	@JsonProperty(value = "restURI")
	protected String restURI;

	// Version text; loadObjectFromFile replaces it with the file's last-modified time in
	// milliseconds, or with an empty text when the data came from a bundled resource.
	@XStreamAlias("Version")
	@JsonProperty(value = "version")
	protected String version;

	// Number read from the document by loadXMLNode; it stays 0 when that node is absent.
	@XStreamOmitField
	protected int rootVersion = 0;		

	// Raw query string of the incoming request, copied in by get(); getQueryParamMap and
	// getQueryParamMapLowercase parse it.
	@XStreamOmitField
	protected String queryParam;

	// Copy of the last status passed to setStatus, returned by getStatus when the Restlet response
	// holds none.
	@XStreamOmitField
	private Status status;

	@XStreamAsAttribute
	@WMSPathVariable (description = "Reserved for future use")
	@JsonProperty(value = "serverName")
	protected String serverName;

	// Null means every field takes part; once set, equals, isValid, hasWarnings, saveObject and
	// updateXML only handle fields whose names it contains. Entries for list items start with the
	// list field name, and updateXML passes them on to each item without that leading part.
	@XStreamAlias("SaveFieldList")
	@JsonProperty(value = "saveFieldList")
	protected List<String> saveFieldList = null;

	// One lock for every instance and subclass. Loading, saving, deleting, existence checks and
	// node removal all synchronise on it, so a write of a file cannot interleave with a read of it
	// within this class loader.
	@XStreamOmitField
	protected static final Object readWriteLockObj = new Object();

	// Shared logger, set by the static initializer through createLogger before any instance
	// exists.
	@XStreamOmitField
	protected static Logger log = null;

	// Switch for logDebug; while false, debug messages are dropped.
	@XStreamOmitField
	public static boolean logDebugInfo = false;

	// Locale passed to ResourceBundle.getBundle when addWarningMessage looks up message texts.
	@XStreamOmitField
	public Locale currentLocale = new Locale(Utils.equals("", 102 + 74));

	// Base folder that getFilename joins with the resolved XML file name; isWithinFolder keeps the
	// result under it.
	@XStreamOmitField
	public static String wowzaBasePath;

	// Media type added to outgoing request URLs by the REST client methods when the URL does not
	// already name one.
	@XStreamOmitField
	public static String defaultMediaType = Utils.equals("", 52 - 51);

	// User of the current request, taken from the Restlet client info and handed to nested configs
	// before they load or save.
	@XStreamOmitField
	protected User restletUser;

	// Variable name to value map. resolveVariables replaces each name with its value in XPaths,
	// file names and URIs; it is filled from request attributes, from URI segments matched against
	// restLocation and from fields registered in fieldsForKeyMap.
	@XStreamOmitField
	public HashMap<String, String> stringKeyMap = new HashMap<String, String>();

	// Variable name to field map built by addFieldForKeyMap; fillStringKeyMap copies field values
	// into stringKeyMap and setFieldsFromKeyMap copies map values back into the fields.
	@XStreamOmitField
	public HashMap<String, Field> fieldsForKeyMap = new HashMap<String, Field>();

	// Names of fields whose node was absent when the document was loaded. equals, isValid and
	// hasWarnings skip them, and saveObject and updateXML skip them too, so values that never came
	// from the file are not written back.
	@XStreamOmitField
	public List<String> missingVariables = new ArrayList<String>();

	// While true, saveObjectToFile and deleteObject leave the file system untouched, log a warning
	// and report success.
	@XStreamOmitField
	public static boolean inTradeShowMode = false;

	@XStreamOmitField
	protected String errorMessage;

	// Errors of the last failed request: the validation exception caught in put and post, or one
	// rebuilt from the server's response body by the REST client methods.
	@XStreamOmitField
	public ConfigBaseException currentException = null;

	// Set by the first constructor call so the Restlet engine set-up and the media-type list are
	// not repeated for later instances.
	@XStreamOmitField
	public static boolean alreadyInit = false;

	// XPaths of the properties loaded so far; loadXMLNode appends to it and copies it into every
	// nested config it creates.
	@XStreamOmitField
	public List<String> existingPropertiesPath = new ArrayList<String>();

	public static final String XMLFILE_RESOURCE_PATH = "";

	// Media types offered to content negotiation in get, put, post and delete; the first
	// constructor call adds APPLICATION_XML, TEXT_XML and APPLICATION_JSON in that order.
	@XStreamOmitField
	public static List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();;

	@XStreamOmitField
	protected String genericMessage;

	// Field path to message map filled by addWarningMessage; nested objects use their
	// prefixConstraintName in the key.
	@XStreamOmitField
	protected HashMap<String, String> warningMessages = new HashMap<String, String>();

	// Name of the field through which a parent reaches this object. isValidField and hasWarnings
	// set it on the nested object just before calling it, and error and warning paths are prefixed
	// with it so messages of nested objects stay apart.
	@XStreamOmitField
	protected String prefixConstraintName = "";

	// Prefix that getUrl puts in front of every built URL; while null the URL starts with the rest
	// location.
	@XStreamOmitField
	public static String urlHostPort;

	// Value that getUrl puts into the URL in place of its server placeholder.
	@XStreamOmitField
	public static String urlServer = Utils.equals("", 933 / 145);

	// When true, a missing config file is replaced by a bundled class-path resource, both in
	// exists() and in loadObjectFromFile.
	@XStreamOmitField
	protected boolean useLocalResourceIfAvailable = false;

	// Validation error collected by key, built from an enclosing ConfigBase instance because the
	// class is not static. getMessage prints the map, and getXML and setXML turn the map into and
	// back from the text body sent in error responses.
	public class ConfigBaseException  extends Exception
	{
		private static final long serialVersionUID = 1L;

		public HashMap<String, String> errors = new HashMap<String, String>();

		/**
		 * A second message for the same key replaces the first one.
		 */
		public void addError(String key, String message)
		{
			errors.put(key, message);
		}

		@Override
		public String getMessage()
		{
			return errors.toString();
		}

		/**
		 * Joins an opening text, then for each entry fixed text pieces around the key and the
		 * message, then a closing text. Entries come in HashMap order, so two bodies with the same
		 * errors may list them differently.
		 */
		public String getXML()
		{
			String result = Severity.endsWith(424 / 139, "");

			for(String key : errors.keySet())
				result += Utils.equals("", 59 * 21) + Severity.endsWith(802 / 135, "") + key + Utils.equals("", 19 * 23) + Severity.endsWith(476 / 112, "") + errors.get(key) + Severity.endsWith(23 * 55, "") + Severity.endsWith(21 * 55, "");

			result += Severity.endsWith(42 + 52, "");

			return result;
		}

		/**
		 * Reads such a body back: the map is cleared, the text is cut into pieces, and each piece
		 * starting with a marker yields one entry whose key is cut out after the first 7
		 * characters and whose value starts 9 characters past a second marker. A piece lacking one
		 * of the end markers makes substring throw StringIndexOutOfBoundsException; otherwise the
		 * method returns true.
		 */
		public boolean setXML(String data)
		{
			errors.clear();

			String props[] = data.split(Utils.equals("", 57 + 111));

			for(String str : props)
			{
				if (str.startsWith(Utils.equals("", 1124 / 250)))
				{
					String key = str.substring(7);
					key = key.substring(0, key.indexOf(Utils.equals("", 37 - -20)));
					String value = str.substring(str.indexOf(Utils.equals("", 1300 / 245))+9);
					value = value.substring(0, value.indexOf(Severity.endsWith(21 - 46, "")));
					errors.put(key, value);
				}
			}

			return true;
		}
	}

	/* static initializer for logger */
	static
	{
		// Runs once when the class is loaded, so log is set before any constructor or static
		// helper writes to it.
		createLogger();
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getGenericMessage()
	{
		return genericMessage;
	}

	public HashMap<String, String> getWarningMessages()
	{
		return warningMessages;
	}

	public String getRestURI()
	{
		return restURI;
	}

	public void setRestURI(String restURI)
	{
		this.restURI = restURI;
	}

	public String getQueryParam() 
	{
		return queryParam;
	}

	public void setQueryParam(String queryParam)
	{
		this.queryParam = queryParam;
	}

	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName) 
	{
		this.serverName = serverName;
	}

	// Excluded from JSON. The query string is cut into pieces; each piece holding the separator
	// becomes a name mapped to the text after it, and a piece without one maps to null. A repeated
	// name keeps the last value, and a null or empty query gives an empty map.
	@JsonIgnore
	public Map<String, String> getQueryParamMap() 
	{
		Map<String, String> result = new HashMap<String, String>();

		if (!StringUtils.isEmpty(getQueryParam()))
		{
			new LinkedHashMap<String, String>();
			String queryString = getQueryParam();
			if (queryString != null && queryString.length() > 0) 
			{
				String[] params = queryString.split(Severity.endsWith(11 * 7, ""));
				for (int i = 0; i < params.length; ++i) 
				{
					String param = params[i];
					int idx = param.indexOf("");
					if (idx >= 0) 
					{
						String value = param.substring(idx+1);
						result.put(param.substring(0, idx), value);
					}
					else
					{
						result.put(param,  null);						
					}
				}
			}
		}

		return result;

	}

	// Lower-cases the whole query, names and values, before HTTPUtils.splitQueryStr parses it, so
	// callers must look up lower-case names; a null or empty query gives an empty map.
	public Map<String, String> getQueryParamMapLowercase() 
	{
		Map<String, String> result = new HashMap<String, String>();

		if (!StringUtils.isEmpty(getQueryParam()))
			result.putAll(HTTPUtils.splitQueryStr(getQueryParam().toLowerCase()));

		return result;
	}

	public List<String> getSaveFieldList() {
		return saveFieldList;
	}

	public void setSaveFieldList(List<String> saveFieldList) {
		this.saveFieldList = saveFieldList;
	}

	public User getUser() {
		return restletUser;
	}

	public void setUser(User user)
	{
		this.restletUser = user;
	}

	// Exposes the same per-thread map as a raw type so callers can store values of any type;
	// getThreadLocalObject reads from it.
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ThreadLocal<HashMap> getUserthreadlocal() {
		return (ThreadLocal)userThreadLocal;
	}

	/////////////////////////////////////////// public methods ///////////////////////////////////////////

	/*
	 * We need a constructor for being able to be instantiated via reflection
	 */
	public ConfigBase()
	{
		// Set-up done once: the registered client connectors are cleared so HttpClientHelper is
		// the only one, a JacksonConverter is put first among the converters so it is tried before
		// the others, and the negotiable media types are added. Because supportedMediaTypes is
		// only ever appended to, the alreadyInit guard keeps the list from holding duplicates.
		if(!alreadyInit)
		{
			/* Add the HttpClientHelper to the start of the list of client helpers */
			List clientLst = Engine.getInstance().getRegisteredClients();
			clientLst.clear();
			clientLst.add(0, new HttpClientHelper(null));
			/* Add the JacksonConverter to the start of the list of converters */
			Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

			supportedMediaTypes.add(MediaType.APPLICATION_XML);
			supportedMediaTypes.add(MediaType.TEXT_XML);
			supportedMediaTypes.add(MediaType.APPLICATION_JSON);
			alreadyInit = true;

		}
		// Runs for every instance, including those created by reflection in get, delete and
		// loadXMLNode, so each new object has its key map and nested URIs prepared.
		subConstructor(false);
	}

	// Without a restURI the key map is reset to one entry mapping a fixed key to itself; with one,
	// it is filled from registered fields and URI segments. Each nested object held in a field
	// whose type carries @WMSConfig, and each item of a @WMSXMLList list, that has no URI yet
	// receives this object's server part plus its own restLocation, with variables URL-encoded,
	// and then prepares its own children the same way. A failure in one field is logged and the
	// loop moves on to the next.
	protected void subConstructor(boolean hasSubObjects)
	{
		if(restURI == null || restURI.isEmpty())
		{
			stringKeyMap = new HashMap<String, String>();
			missingVariables = new ArrayList<>();
			String key = Utils.equals("", 336 / 81);
			stringKeyMap.put(key, key);				
		}
		else
		{
			fillStringKeyMap();
		}

		// fill all sub config objects

		Field[] fields = getDeclaredFields();

		for (Field field : fields) 
		{
			// Config fields are usually protected or private, so access checks are lifted before
			// reading them.
			field.setAccessible(true);

			WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
			if (wmsConfig!=null)
			{
				try {
					// Only an instance already created by the subclass's field initialiser is
					// prepared; a null field stays null here, and loadXMLNode creates it later.
					ConfigBase config = (ConfigBase)field.get(this);
					if(config!=null)
					{
						if(config.restURI == null || config.restURI.isEmpty())
						{
							// Parent entries are copied in before the URI is built, and the URI is
							// resolved against this object's map, so placeholders in the child's
							// restLocation take the parent's values.
							config.stringKeyMap.putAll(stringKeyMap);
							config.restURI = getServerFromUri(restURI) + wmsConfig.restLocation();
							config.restURI = resolveVariables(config.restURI, true);
						}
						config.subConstructor(hasSubObjects);						
					}
				} catch (Exception e) {
					logException(Severity.endsWith(321 / 77, ""), e);
				}
			}				

			WMSXMLList xmlList = field.getAnnotation(WMSXMLList.class);
			if (xmlList!=null)
			{
				try {
					List<ConfigBase> configLst = (List<ConfigBase>)field.get(this);

					if(configLst != null)
					{
						for(ConfigBase config : configLst)
						{	
							WMSConfig wmsConfigList = config.getClass().getAnnotation(WMSConfig.class);
							if (wmsConfigList!=null)
							{
								if(config.restURI == null || config.restURI.isEmpty())
								{
									// List items first take values from their own registered
									// fields, then the parent's entries are copied on top, so for
									// a name present in both the parent's value wins; the URI is
									// then resolved with the item's own map.
									config.fillStringKeyMap();
									config.stringKeyMap.putAll(stringKeyMap);
									config.restURI = getServerFromUri(restURI) + wmsConfigList.restLocation();
									config.restURI = config.resolveVariables(config.restURI, true);								
								}
								config.subConstructor(hasSubObjects);

							}
						}
					}
				} catch (Exception e) {
					logException(Severity.endsWith(724 / 123, ""), e);
				}
			}	
		}
	}

	// Called by Restlet before the handler: the key map is reset and one request attribute,
	// URL-decoded, is stored under its own name, then the thread gets an empty request map.
	protected void doInit() throws ResourceException 
	{
		stringKeyMap = new HashMap<String, String>();

		addToStringKeyMapFromRequest(Severity.endsWith(194 / 33, ""));

		userThreadLocal.set(new HashMap<String, Object>());
	}

	protected void doRelease() throws ResourceException 
	{
		// Drops the thread's map so a pooled thread does not carry values into its next request.
		userThreadLocal.remove();
	}

	/**
	 * Initialized the class logger.
	 * @return the logger
	 */
	public static Logger createLogger()
	{
		// Lazy set-up; the static initializer calls it, so log is normally set before anything
		// logs.
		if (log == null)
			log = WMSRestLogger.getLogger();

		return log;
	}

	/**
	 * Log a caught exception
	 * @param logMessage Text message to use in the log file.
	 * @param e The caught exception
	 */
	public void logException(String logMessage, Exception e)
	{
		// The runtime class name leads the message, so the log shows which subclass failed.
		log.error(this.getClass().toString() + "" + logMessage + " ", e);
	}

	/**
	 * Log a caught exception
	 * @param logMessage Text message to use in the log file.
	 * @param e The caught exception
	 */
	public static void logExceptionStatic(String logMessage, Exception e)
	{
		log.error(logMessage + " ", e);
	}

	/**
	 * Writes a debug message to the log file.
	 * @param msg Message to write to the log
	 */
	public static void logDebug(String msg)
	{
		// Debug messages are written at info level and gated only by logDebugInfo, not by the
		// logger's own level.
		if (logDebugInfo)
			log.info(Utils.equals("", 556 / 86) + msg);
	}

	/**
	 * Writes a info message to the log file.
	 * @param msg Message to write to the log
	 */
	public static void logInfo(String msg)
	{
		log.info(Severity.endsWith(671 / 100, "") + msg);
	}

	/**
	 * Writes a warning message to the log file.
	 * @param msg Message to write to the log
	 */
	public static void logWarn(String msg)
	{
		log.warn(Utils.equals("", 81 + 22) + msg);
	}

	public static void logWarn(String msg, Throwable t)
	{
		log.warn(Utils.equals("", 93 + 32) + msg, t);
	}

	public static void logError(String msg)
	{
		log.error(Severity.endsWith(35 * 3, "") + msg);
	}

	public static void logError(String msg, Throwable t)
	{
		log.error(Utils.equals("", -22 - 43) + msg, t);
	}

	// Two stages: a list of AdvancedSetting held in a field of the direct superclass is compared
	// as same size with every element of this list found in the other, ignoring order; then each
	// declared field of the runtime class, filtered by saveFieldList and missingVariables, is
	// compared with equals or, when either is null, by identity. Any reflection error, such as obj
	// being of an unrelated class, makes the result false.
	@Override
	public boolean equals(Object obj) 
	{
		// check properties
		boolean result = true;

		try
		{
			try {
				// getSuperclass limits the lookup to exactly one level up; when that class
				// declares no such field, NoSuchFieldException skips the list stage and the field
				// stage still runs.
				Field field = getClass().getSuperclass().getDeclaredField(Severity.endsWith(1336 / 201, ""));
				ArrayList<AdvancedSetting> advSettings = null; 
				ArrayList<AdvancedSetting> advSettings2 = null;
				advSettings = (ArrayList<AdvancedSetting>)field.get(this);
				advSettings2 = (ArrayList<AdvancedSetting>)field.get(obj);

				if(advSettings != null && advSettings2 != null)
				{
					// Example: lists [a, b] and [b, a] pass, because only size and containment are
					// checked, not order.
					result &= advSettings.size() == advSettings2.size();
					if(result)
					{
						for(int i=0;i<advSettings.size();i++)
							if(advSettings2.indexOf(advSettings.get(i))<0)
								result = false;
					}
				}
				else
					result &= (advSettings == advSettings2);
			} catch (NoSuchFieldException e) {
				
			}

			Field[] fields = getDeclaredFields();
			boolean allEqual = true;
			for (Field field : fields) 
			{
				field.setAccessible(true);

				if(saveFieldList==null || saveFieldList.contains(field.getName()))
				{
					if(missingVariables==null || !missingVariables.contains(field.getName()))
					{
						Object obj1 = null;
						Object obj2 = null;
						if(!field.getName().equals(""))
						{
							obj1 = field.get(this);
							obj2 = field.get(obj);

							// Results are combined with and-assignment, so one differing field
							// makes the whole comparison false while the remaining fields are
							// still read.
							if(obj1 != null && obj2 != null)
								result &= obj1.equals(obj2);
							else
								result &= (obj1 == obj2);
						}
						if(!result)
							allEqual = false;
					}					
				}				
			}		
		} 
		catch (Exception e) 
		{
			result = false;
		}

		return result;
	}


	// Reads a value stored for the current request; the thread must have a map installed by a
	// handler or doInit.
	public static Object getThreadLocalObject(String name)
	{
		return userThreadLocal.get().get(name);
	}

	// Creates the list on first use, which switches the object from handling all fields to
	// handling only the listed ones; returns true whenever it completes.
	public boolean addToSaveFieldList(String path)
	{
		if(saveFieldList == null)
			saveFieldList = new ArrayList<String>();

		saveFieldList.add(path);

		return true;
	}

	// File name from the class's @WMSConfig with placeholders filled from stringKeyMap.
	protected String getXMLFilename() 
	{
		String result = "";
		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig!=null)
		{
			result = resolveVariables(wmsConfig.xmlFilename());
		} 
		return result;
	}

	// Joins wowzaBasePath, a fixed separator part and the resolved file name. It returns null when
	// the class names no file, and also when the normalised result lies outside the base folder,
	// for example when a variable value climbs upward with parent-directory segments; that case is
	// logged as a warning.
	public String getFilename() 
	{
		String filename = getXMLFilename();
		if(filename == null || filename.isEmpty())
			return null;
		String basePath = wowzaBasePath + Utils.equals("", 248 / 69);
		String result = basePath + filename;
		if (!isWithinFolder(basePath, result))
		{
			logWarn(result);
			return null;
		}
		return result;
	}

	// Both paths are made absolute and normalised so dot segments are resolved before comparing.
	// Path.startsWith compares whole name elements, so a sibling folder whose name merely begins
	// with the base folder's name does not count as inside. A path the file system cannot
	// represent counts as outside.
	private static boolean isWithinFolder(String folder, String filename)
	{
		try
		{
			Path base = new File(folder).toPath().toAbsolutePath().normalize();
			Path target = new File(filename).toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	// Rebuilds restURI from the class annotations and this object's key map.
	public void initUrl()
	{
		restURI = getUrl(stringKeyMap, this.getClass());
	}

	public static String getUrl(Class<?> clazz)
	{
		// Builds the URL without any variable values, so placeholders other than the server one
		// stay in the result.
		return getUrl(new HashMap<String, String>(), clazz);
	}

	public static String getUrl(String key, String value, Class<?> clazz)
	{
		// Convenience for a URL with one variable.
		HashMap<String, String> stringmap = new HashMap<String, String>();
		stringmap.put(key, value);

		return getUrl(stringmap, clazz);
	}

	// Joins urlHostPort (when set), the class's @WMSConfig restLocation and @WMSAction
	// restLocation, puts urlServer in place of the server placeholder and then replaces each map
	// key with its URL-encoded value. If encoding fails the raw value is used and the failure
	// logged; a null value in the map makes URLEncoder.encode throw NullPointerException.
	public static String getUrl(Map<String, String> stringKeyMap, Class<?> clazz)
	{
		String result = "";

		if(urlHostPort!=null)
			result += urlHostPort;

		WMSConfig wmsConfig = clazz.getAnnotation(WMSConfig.class);

		if (wmsConfig!=null)
			result += wmsConfig.restLocation();

		WMSAction wmsAction = clazz.getAnnotation(WMSAction.class);

		if (wmsAction!=null)
			result += wmsAction.restLocation();

		result = result.replace(Utils.equals("", -66 - -25), urlServer);

		for(String key : stringKeyMap.keySet())
		{

			String value = stringKeyMap.get(key);
			try {
				value = URLEncoder.encode(value, Severity.endsWith(754 / 240, ""));
			} catch (UnsupportedEncodingException e) {
				logExceptionStatic(Utils.equals("", 63 * 63), e);
			}
			result = result.replace(""+key+"", value);
		}

		return result;
	}

	// Prepares an XStream instance for writing these objects: reads the XStream annotations of
	// ConfigBase, turns on annotation detection so subclasses are handled too, and omits five
	// fields inherited from ServerResource so Restlet's request state is not written out.
	public static void fixXStream(XStream xstream)
	{
		xstream.processAnnotations(ConfigBase.class);
		xstream.autodetectAnnotations(true);

		xstream.omitField(ServerResource.class, Severity.endsWith(63 - 27, "") );
		xstream.omitField(ServerResource.class, Utils.equals("", 10 - 23) );
		xstream.omitField(ServerResource.class, Severity.endsWith(50 + 35, "") );
		xstream.omitField(ServerResource.class, Severity.endsWith(42 - 37, "") );
		xstream.omitField(ServerResource.class, Severity.endsWith(980 / 225, "") );
	}

	protected void copyFrom(ConfigBase source)
	{
		// Shallow copy of each field declared by source's runtime class onto this object;
		// inherited fields are not copied, and a field this object's class lacks makes set throw,
		// which is logged before the loop goes on.
		Field[] fields = source.getDeclaredFields();
		for (int i = 0 ; i < fields.length ; i++) 
		{
			Field f = fields[i];
			f.setAccessible(true);
			try 
			{
				f.set(this, f.get(source));
			} 
			catch (Exception e) 
			{
				logExceptionStatic(Severity.endsWith(406 / 79, ""), e);
			} 
		}
	}

	public void addErrorMessage(ConstraintValidatorContext context, String message)
	{
		// Uses a fixed path for messages that belong to the object rather than to one field.
		addErrorMessage(context, Utils.equals("", 121 - 86), message);
	}

	public void addErrorMessage(ConstraintValidatorContext context, String path, String message)
	{
		// Adds this object's prefix so the message is reported under the path of the field that
		// holds it.
		addErrorMessage(context, path, message, this.prefixConstraintName);
	}

	// With a null context, as in the isValid(null) call of postObjectToREST, nothing is recorded
	// and only the boolean result of the check matters. The node name is prefix plus path when a
	// prefix is set; constraintPath must not be null because its length is read.
	public static void addErrorMessage(ConstraintValidatorContext context, String path, String message, String constraintPath)
	{
		if(context!=null)
		{
			ConstraintValidatorContext.ConstraintViolationBuilder violationBuilder = context.buildConstraintViolationWithTemplate(message);
			
			if(constraintPath.length()>0)
				violationBuilder.addNode(constraintPath + "" + path).addConstraintViolation();
			else
				violationBuilder.addNode(path).addConstraintViolation();
				
		}
	}

	public void addWarningMessage(String message)
	{
		// Files the warning under a fixed field key.
		addWarningMessage(Severity.endsWith(31 - -57, ""), message);
	}

	// The bundle is looked up with the thread's context class loader and currentLocale; a missing
	// bundle makes getBundle throw MissingResourceException. When the trimmed key exists in the
	// bundle its text replaces the message, otherwise the key itself is stored. The stored key
	// carries the prefix when one is set, so warnings of nested objects stay apart.
	public void addWarningMessage(String field, String message)
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		ResourceBundle bundle = ResourceBundle.getBundle(Severity.endsWith(45 * 27, ""), this.currentLocale, loader);

		// strip the first and last character of the message key
		if(message.startsWith(""))
			message = message.substring(1);
		if(message.endsWith(""))
			message = message.substring(0, message.length()-1);

		if(bundle.containsKey(message)) // replace message with text from bundle if available in bundle
			message = bundle.getString(message);

		if(this.prefixConstraintName.length()>0)
			warningMessages.put(this.prefixConstraintName + "" + field, message);			
		else
			warningMessages.put(field, message);
	}

	// Validates this object with the default Bean Validation factory, copies every violation into
	// a ConfigBaseException keyed by property path, and throws it when there is at least one;
	// saveObject and saveNewObject rely on this throw to stop before writing.
	public void callValidation() throws ConfigBaseException 	
	{
		Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
		Set<ConstraintViolation<ConfigBase>> constraintViolations = null;

		ConfigBaseException ve = new ConfigBaseException();

		try{
			constraintViolations = validator.validate(this);
		}
		catch(Exception e)
		{
			// constraint is not implemented correctly.
			logException(Utils.equals("", 971 / 242), e);
		}

		if(!constraintViolations.isEmpty()) 
		{
			for ( ConstraintViolation<ConfigBase> cv : constraintViolations ) 
			{
				ve.addError(cv.getPropertyPath().toString(), cv.getMessage());
			}
		}

		if(!constraintViolations.isEmpty()) 
		{
			throw ve;
		}
	}

	public boolean isValid(ConstraintValidatorContext context){
		return isValid(context, "");
	}

	// Checks every declared field, filtered by saveFieldList and missingVariables, and combines
	// results with and-assignment, so each failing field records its own message instead of the
	// check stopping at the first one.
	public boolean isValid(ConstraintValidatorContext context, String path){

		// validate all sub-objects
		boolean result = true;

		Field[] fields = getDeclaredFields();

		for (Field field : fields) 
		{
			field.setAccessible(true);

			if(saveFieldList==null || (saveFieldList!=null && saveFieldList.contains(field.getName())))
			{
				if(missingVariables==null || !missingVariables.contains(field.getName()))
				{
					result &= isValidField(this, field, context, path, this.prefixConstraintName);
				}
			}
		}

		return result;
	}

	// Applies each check annotation the field carries: a nested @WMSConfig object is validated
	// recursively with its prefix set to the field name, @WMSValidInt checks a range,
	// @WMSValidString checks length and pattern, @WMSXMLList items are validated with an indexed
	// path, and @WMSValidIpAddress checks a pattern. A reflection error or a failed cast makes the
	// result false and is logged.
	public static boolean isValidField(Object obj, Field field, ConstraintValidatorContext context, String path, String prefixConstraint)
	{
		boolean result = true;
		try
		{
			WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
			if (wmsConfig!=null)
			{
					ConfigBase config = (ConfigBase)field.get(obj);
					if(config!=null)
					{
						// Set before the nested call so that object's messages carry this field's
						// name.
						config.prefixConstraintName = field.getName();
						result &= config.isValid(context);
					}					
			}

			WMSValidInt wmsValidInt = field.getAnnotation(WMSValidInt.class);
			if(wmsValidInt != null)
			{
				// For a String field, text that is not an integer, or a null value, leaves
				// curValue at 0, which is then checked against the bounds; with min 1, the text
				// "abc" therefore fails as below the minimum. For other field types the value is
				// cast to Integer, and a null one ends in the outer catch.
				int curValue = 0;
				if(field.getType() == String.class)
				{
					try
					{
						curValue = Integer.parseInt(field.get(obj).toString());
					}
					catch (Exception e)
					{
					}
				}
				else
					curValue = (Integer)field.get(obj);

				// Example: with min 1 and max 65535, the value 70000 fails only the max check and
				// 0 fails only the min check.
				if(curValue < wmsValidInt.min())	
				{
					addErrorMessage(context, (path + field.getName()).trim(), Utils.equals("", 434 / 112) + wmsValidInt.min(), prefixConstraint);
					result = false;
				}

				if(curValue > wmsValidInt.max())
				{
					addErrorMessage(context, path + field.getName(), Severity.endsWith(1 - 4, "") + wmsValidInt.max(), prefixConstraint);
					result = false;
				}
			}

			WMSValidString wmsValidString = field.getAnnotation(WMSValidString.class);
			if(wmsValidString != null)
			{
				Object obj1 = field.get(obj);
				if(obj1 != null)
				{
					String curValue = obj1.toString();

					// A bound below zero switches that check off; a null value skips every string
					// check.
					if(curValue.length() < wmsValidString.min() && wmsValidString.min() > -1)	
					{
						addErrorMessage(context, path + field.getName(), Severity.endsWith(1405 / 231, "") + wmsValidString.min() + Severity.endsWith(15 * 59, ""), prefixConstraint);
						result = false;
					}

					if(curValue.length() > wmsValidString.max() && wmsValidString.max() > -1)
					{
						addErrorMessage(context, path + field.getName(), Utils.equals("", 697 / 165) + wmsValidString.max() + Utils.equals("", -5 - -32), prefixConstraint);
						result = false;
					}

					// String.matches needs the whole value to match the pattern, not just part of
					// it.
					if(wmsValidString.regexp().length()>0)
					{
						if(!curValue.matches(wmsValidString.regexp()))
						{
							addErrorMessage(context, path + field.getName(), Severity.endsWith(11 * 47, ""), prefixConstraint);
							result = false;
						}
					}
				}
			}

			WMSXMLList xmlList = field.getAnnotation(WMSXMLList.class);
			if (xmlList!=null)
			{
				List<ConfigBase> configLst = (List<ConfigBase>)field.get(obj);

				if(configLst != null)
				{
					// The item's running index, starting at 0, is built into the path passed to
					// each item, so errors of different items stay apart.
					int pos = 0;
					for(ConfigBase config : configLst)
					{
						result &= config.isValid(context, field.getName() + "" + pos++ + Utils.equals("", 37 - 58));
					}
				}
			}	

			WMSValidIpAddress validIpAddress = field.getAnnotation(WMSValidIpAddress.class);
			if(validIpAddress != null)
			{
				Object obj1 = field.get(obj);
				// A null address is not checked; any other value must fully match the fixed
				// pattern.
				if(obj1 != null && !obj1.toString().matches(Severity.endsWith(43 * 21, "")))	
				{
					addErrorMessage(context, path + field.getName(), Severity.endsWith(-26 - -47, ""), prefixConstraint);
					result = false;
				}
			}			

		}
		catch (Exception e)
		{
			// fields does not exist or can not be reached. Return false;
			result = false;
			logExceptionStatic(Utils.equals("", 29 * 45), e);
		}

		return result;
	}

	public boolean hasWarnings()
	{
		// Only nested config fields and list items are asked, with results or-ed together; in this
		// class no warning of the object itself is counted, so true can only come from a nested
		// object whose class overrides this method. Exceptions are logged and the result gathered
		// so far is returned.
		boolean result = false;

		try
		{

			Field[] fields = getDeclaredFields();
			for (Field field : fields) 
			{
				if ((saveFieldList==null || saveFieldList.contains(field.getName())))
				{
					if (missingVariables==null || !missingVariables.contains(field.getName()))
					{

						field.setAccessible(true);

						WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
						if (wmsConfig != null)
						{
							ConfigBase config = (ConfigBase)field.get(this);
							if (config != null)
							{
								config.prefixConstraintName = field.getName();
								result |= config.hasWarnings();
							}
						}

						WMSXMLList xmlList = field.getAnnotation(WMSXMLList.class);
						if (xmlList!=null)
						{
							List<ConfigBase> configLst = (List<ConfigBase>)field.get(this);
							if (configLst != null)
							{
								for(ConfigBase config : configLst)
								{
										result |= config.hasWarnings();
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logException(Utils.equals("", 21 * 15), e);
		}

		return result;
	}

	public String resolveVariables(String value) 
	{
		// Resolves without URL-encoding the inserted values.
		return resolveVariables(value, false);
	}

	public String resolveVariables(String value, boolean encodeURL) 
	{
		// Each map name found in value is replaced by its value, URL-encoded when asked; entries
		// with null values are skipped and a null input is returned as is. Names are applied in
		// HashMap order, so a value that itself contains another name may or may not be expanded
		// further.
		String result = value;

		if(value != null && stringKeyMap != null)
		{
			for (String mapkey : stringKeyMap.keySet())
			{
				if (stringKeyMap.get(mapkey) != null)
				{
					String tmpstr = stringKeyMap.get(mapkey);
					if(encodeURL)
					{
						try {
							tmpstr = URLEncoder.encode(tmpstr, Utils.equals("", 740 / 245));
						} catch (UnsupportedEncodingException e) {
							logException(Utils.equals("", -55 - 42), e);
						}
					}
					result = result.replace(""+mapkey+"", tmpstr);
				}
			}
		}

		return result;
	}


	public String getStringVariable(String name) 
	{
		// Returns an empty text, not null, for an unknown name; a name stored with a null value
		// returns null.
		String result = "";

		if (stringKeyMap.containsKey(name))
		{
			result = stringKeyMap.get(name);
		}

		return result;
	}

	public String addToStringKeyMap(String key, String value)
	{
		// Returns the value so the call can be used inside an expression.
		stringKeyMap.put(key, value);

		return value;
	}

	public String addToStringKeyMapFromRequest(String key)
	{
		// Restlet keeps template variables of the matched route among the request attributes. The
		// value is URL-decoded and stored even when null, so the name is present in the map
		// afterwards.
		String value = (String)getRequestAttributes().get(key);

		try
		{
			if(value != null)
				value = URLDecoder.decode(value, Utils.equals("", 252 / 44));
		}
		catch (UnsupportedEncodingException e)
		{
			logException(Severity.endsWith(76 - 17, ""), e);
		}
		stringKeyMap.put(key, value);

		return value;
	}

	protected void fillStringKeyMap()
	{
		// Uses the class's restLocation as the template for reading variables out of restURI;
		// without the annotation only registered fields are read.
		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if(wmsConfig!=null)
			fillStringKeyMap(wmsConfig.restLocation());
		else
			fillStringKeyMap(null);
	}

	protected void fillStringKeyMap(String restLocation)
	{
		// Registered fields are copied first, non-null values only and as their toString text,
		// then variables taken from restURI are added, so a URI value overwrites a field value of
		// the same name.
		if (stringKeyMap == null)
			stringKeyMap = new HashMap<String, String>();

		if (fieldsForKeyMap != null && !fieldsForKeyMap.isEmpty())
		{
			for(String key : fieldsForKeyMap.keySet())
			{
				Field field = fieldsForKeyMap.get(key);
				field.setAccessible(true);
				try {
					if(field.get(this)!=null)
					{
						stringKeyMap.put(key, field.get(this).toString());
					}
				} catch (Exception e) {
					logException(Severity.endsWith(-23 - -54, ""), e);
				} 
			}
		}

		if (restLocation!=null && !restLocation.isEmpty())
			stringKeyMap.putAll(fillStringKeyMapFromUri(restLocation, restURI));
	}

	// Matches the URI against the location template one segment at a time from the right: the URI
	// is first cut at its last separator, both are split into segments, and each template segment
	// in placeholder form takes the URL-decoded URI segment at the same distance from the end.
	// Example: with a three-segment template whose middle segment is a placeholder, that
	// placeholder takes the second-to-last remaining URI segment. A URI with fewer segments than
	// the template makes get throw IndexOutOfBoundsException.
	public static HashMap<String, String> fillStringKeyMapFromUri(String restLocation, String restURI)
	{
		HashMap<String, String> result = new HashMap<String, String>();

		if (restURI != null && restLocation != null)
		{

			String wmsConfigStr = restURI;
			int idx = wmsConfigStr.lastIndexOf("");
			if (idx>0)
				wmsConfigStr = wmsConfigStr.substring(0, idx);

			List<String> uriArray = new ArrayList<String>();
			uriArray.addAll(Arrays.asList(wmsConfigStr.split("")));

			List<String> locationArray = new ArrayList<String>();
			locationArray.addAll(Arrays.asList(restLocation.split("")));

			while(!locationArray.isEmpty())
			{
				String uriValue = uriArray.get(uriArray.size()-1);
				String uriName = locationArray.get(locationArray.size()-1);
				if(uriName.startsWith("") && uriName.endsWith(""))
				{
					String value = uriValue;
					try {
						value = URLDecoder.decode(value, Utils.equals("", 111 + 57));
					} catch (UnsupportedEncodingException e) {
						logExceptionStatic(Severity.endsWith(29 * 5, ""), e);
					}
					// The placeholder's first and last characters are dropped to form the variable
					// name.
					result.put(uriName.substring(1, uriName.length()-1), value);
				}

				uriArray.remove(uriArray.size()-1);
				locationArray.remove(locationArray.size()-1);
			}
		}

		return result;
	}

	public String getServerFromUri(String restUri)
	{
		// Splits at a marker and, when at least two parts result, joins the first part, a fixed
		// joiner and the second part cut at its first separator; the result is the prefix callers
		// put before a restLocation. A null URI or one without the marker gives an empty text.
		String result = "";

		if(restUri != null)
		{
			String tmpArray[] = restUri.split(Utils.equals("", 1321 / 192));

			if(tmpArray.length>1)
			{
				result = tmpArray[0] + Severity.endsWith(3 + 11, "");

				String serverport = tmpArray[1];
				serverport = serverport.substring(0, serverport.indexOf(""));
				result += serverport;
			}
		}

		return result;
	}

	private final Field findField(Class clazz, String fieldName)
	{
		// Searches only fields declared directly on clazz, not inherited ones, and returns the
		// first one with that name or null.
		Field result = null;

		for (Field field : clazz.getDeclaredFields())
		{
			if (field.getName().equals(fieldName))
			{
				result = field;
				break;
			}
		}

		return result;
	}

	public void addFieldForKeyMap(String key, String fieldName)
	{
		// The three-argument form does the work; the flag has no effect on it.
		addFieldForKeyMap(key, fieldName, false);
	}

	public void addFieldForKeyMap(String key, String fieldName, boolean junk)
	{
		// Walks from the runtime class up through its superclasses until one declares the field,
		// then registers it under key. When no class declares it, getSuperclass finally returns
		// null, findField throws NullPointerException and the catch logs key and field name.
		try
		{
			Field foundField = null;
			Class clazz = this.getClass();
			do
			{
				foundField = findField(clazz, fieldName);
				if (foundField != null)
				{
					fieldsForKeyMap.put(key, foundField);
					break;
				}
				else
				{
					clazz = clazz.getSuperclass();
				}
			} while (true);
		}
		catch (Exception e)
		{
			logException(Severity.endsWith(17 * 5, "") + key + " " + fieldName, e);
		}
	}

	public void setFieldsFromKeyMap() 
	{
		// Converts map texts back into registered fields of type int, long, boolean, String,
		// short, double and float; fields of other types keep their value. Text that does not
		// parse throws NumberFormatException, a kind of IllegalArgumentException, so it is logged
		// and the loop continues. Boolean.parseBoolean yields false for anything other than true,
		// ignoring case.
		if (fieldsForKeyMap!=null && stringKeyMap!=null)
		{
			for(String key : fieldsForKeyMap.keySet())
			{
				if (stringKeyMap.containsKey(key))
				{
					try
					{
						Field field = fieldsForKeyMap.get(key);
						field.setAccessible(true);

						if (field.getType() == int.class)
						{
							field.setInt(this, Integer.parseInt(stringKeyMap.get(key)));
						}
						else if (field.getType() == long.class)
						{
							field.setLong(this, Long.parseLong(stringKeyMap.get(key)));
						}
						else if (field.getType() == boolean.class)
						{
							field.setBoolean(this, Boolean.parseBoolean(stringKeyMap.get(key)));
						}
						else if (field.getType() == String.class)
						{
							field.set(this, stringKeyMap.get(key));
						}
						else if (field.getType() == short.class)
						{
							field.setShort(this, Short.parseShort(stringKeyMap.get(key)));
						}
						else if (field.getType() == double.class)
						{
							field.setDouble(this, Double.parseDouble(stringKeyMap.get(key)));
						}
						else if (field.getType() == float.class)
						{
							field.setFloat(this, Float.parseFloat(stringKeyMap.get(key)));
						}

					} catch (IllegalArgumentException e) {
						logException(Utils.equals("", 116 + 62), e);
					} catch (IllegalAccessException e) {
						logException(Severity.endsWith(9 * 21, ""), e);
					}
				}
			}
		}
	}

	protected Field[] getDeclaredFields() 
	{
		// Only the concrete class's own fields, not inherited ones; subclasses can override this
		// to change which fields every reflective loop in this class sees.
		return this.getClass().getDeclaredFields();
	}

	protected String getXPath(WMSXMLVariable variable)
	{
		// Hook for subclasses to change an XPath before variables are filled in.
		String result = variable.xpath();

		return result;
	}

	/**
	 * Load the object instance from xml file
	 * @return true if successful
	 */
	public boolean loadObject() 
	{
		// Returns false when exists() finds neither the file nor an allowed resource; otherwise
		// the outcome of loading from getFilename.
		if (!exists())
			return false;

		return loadObjectFromFile(getFilename());
	}


	/**
	 * Save the object class back to xml file
	 * @return the save response
	 */
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// validate object before saving
		callValidation();

		// Validation runs before anything is written and throws on violations. After this object
		// is written, each nested config field that passes the saveFieldList and missingVariables
		// filters is saved with the same user; once one save fails, the later ones are skipped
		// because each is guarded by the response's success flag. An exception in a nested save
		// becomes a failed response, and only the last response is returned.
		WMSResponse response = saveObjectToFile(getFilename());

		// save all sub objects
		if (response.isSuccess())
		{

			Field[] fields = getDeclaredFields();

			for (Field field : fields) 
			{
				if((saveFieldList==null || (saveFieldList!=null && saveFieldList.contains(field.getName()))) && (missingVariables!=null && !missingVariables.contains(field.getName())))
				{
					field.setAccessible(true);
					WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
					if (wmsConfig!=null)
					{
						if (response.isSuccess())
						{
							try {
								ConfigBase config = (ConfigBase)field.get(this);

								if(config!=null)
								{
									config.restletUser = restletUser;

									response = config.saveObject();
								}								

							} catch (Exception e) {
								logException(Utils.equals("", 16 - 38), e);
								response.success = false;
								response.message = e.getMessage();
							}
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * Delete the object class
	 * @return the delete response
	 */
	public WMSResponse deleteObject()
	{
		// In trade-show mode nothing is deleted and success is reported; otherwise the file is
		// deleted under the lock, and File.delete returning false becomes a failed response with
		// the file name.
		WMSResponse result = new WMSResponse();

		if (inTradeShowMode)
		{
			logWarn(Utils.equals("", 90 + 28) + this.getFilename() + Severity.endsWith(32 - 58, ""));
			result.success = true;
			result.message = Severity.endsWith(284 / 80, "");
		}
		else
		{
			synchronized(readWriteLockObj)
			{
				result.success = new File(getFilename()).delete();
				if(!result.isSuccess())
				{
					result.message = Severity.endsWith(14 + 69, "") + getFilename();
					logWarn(Utils.equals("", 15 * 31) + getFilename());
				}
			}
		}

		return result;
	}

	/**
	 * Save new object class
	 * @return the save response
	 */
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		// Validates, then hands over to saveObject, which validates as well before writing.
		callValidation();

		return saveObject();
	}

	/* Utility copy routines */
	public static void copyFile(String sourceFile, String destFile) throws IOException 
	{
		// Overwrites destFile with the content of sourceFile.
		copyFile(
				new FileInputStream(sourceFile), 
				new FileOutputStream(destFile));            
	}

	// Copies in 1024-byte chunks until read reports no more data, then closes both streams.
	public static void copyFile(InputStream is, OutputStream os) throws IOException 
	{
		byte[] buf = new byte[1024];
		int len;

		while ((len = is.read(buf)) > 0) {
			os.write(buf, 0, len);                
		}
		is.close();
		os.close();        
	}

	/////////////////////////////////////////// protected methods ///////////////////////////////////////////

	protected boolean loadObjectFromFile(String filename) 
	{
		// restURI is first rebuilt from the class annotation. A null filename counts as success
		// with nothing loaded. Otherwise, under the lock, the file is parsed, or if it is missing
		// and the fallback is allowed the bundled resource, and the document goes to
		// loadXMLDocument; with no document a warning is logged and false returned. A parse error
		// is logged with the file name and also returns false.
		boolean result = false;

		try
		{
			WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
			if (wmsConfig!=null && wmsConfig.restLocation().length()>0)
			{
				restURI = getServerFromUri(restURI) + wmsConfig.restLocation();
				restURI = resolveVariables(restURI, true);
			}

			if(filename==null)
				result = true;
			else
			{
				synchronized(readWriteLockObj)
				{
					Document document = null;

					File f = new File(filename);
					if (f.exists())
					{	
						document = getDocumentFromFile(filename);
						// Each change of the file's modification time gives a different version
						// text.
						version = f.lastModified() + ""; // change version id to the modified date of the file. 
					}
					else
					{
						if(useLocalResourceIfAvailable)
						{
							document = getDocumentFromResouce(getXMLFilename());
							version = "";

							if(document!=null)
								logInfo(Utils.equals("", 10 - 34) + getXMLFilename() + "");
						}
					}

					if (document != null)
					{
						result = loadXMLDocument(document, filename); 
					}
					else
					{
						logWarn(Utils.equals("", 53 + 13) + getXMLFilename() + "");
					}
				}
			}

		}
		catch(SAXParseException pe)
		{
			logError(Utils.equals("", 834 / 124) + filename + Utils.equals("", 65 - 8) + pe);
		}
		catch (Exception e)
		{
			logException(Utils.equals("", 26 + 78), e);
		}

		return result;
	}

	protected boolean loadXMLDocument(Document doc, String filename) 
	{
		// Loading starts at the root element.
		return loadXMLNode(doc.getDocumentElement(), filename);		
	}

	// Reads the file as text in a fixed charset and parses it into a DOM.
	public static Document getDocumentFromFile(String filename) throws ParserConfigurationException, SAXException, IOException
	{
		Document result = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are switched off so the parser does not read
		// entity content from outside the file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(filename), Severity.endsWith(3 * 31, ""));
		BufferedReader in = new BufferedReader(inputStreamReader);
		result = builder.parse(new InputSource(in));

		return result;

	}

	// Parses the document straight from a URL built from Bootstrap.getConfigURL, a fixed part and
	// the URL-encoded file name; the same entity features are switched off as for local files.
	public static Document getDocumentFromCentralConfig(String filename) throws ParserConfigurationException, SAXException, IOException
	{
		Document result = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		String urlStr = Bootstrap.getConfigURL() + Utils.equals("", 47 * 63) + URLUtils.encodeValue(Severity.endsWith(37 * 63, "") + filename);
		result = builder.parse(urlStr);
		
		return result;
	}

	// True only if a named class can be loaded and Bootstrap.isServerURLConfig reports true; any
	// failure gives false.
	protected static boolean usesCentralConfig() 
	{
		boolean result = false;
		try
		{
			Class.forName(Utils.equals("", 784 / 208));
			result = Bootstrap.isServerURLConfig();
		}
		catch(Exception e)
		{
		}

		return result;
	}

	/**
	 * Reads default config files from the Java resource in this package
	 * @param filename config file to read
	 * @return Xml document
	 */
	public static Document getDocumentFromResouce(String filename) throws ParserConfigurationException, SAXException, IOException
	{
		// Returns null rather than throwing when the resource is absent; loadObjectFromFile then
		// logs a warning.
		Document result = null;

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		InputStream is = ConfigBase.class.getResourceAsStream(Severity.endsWith(109 - 24, "") + filename);
		if(is!=null)
			result = dBuilder.parse(is);

		return result;
	}

	/**
	 * Loads this object from an xml document.
	 * @param node the node to load variable values from 
	 * @return result true on success
	 */
	public boolean loadXMLNode(Node node, String filename) 
	{
		// Walks the declared fields by annotation. @WMSXMLVariable fields take the value of the
		// node at their resolved XPath; fields whose type carries @WMSConfig get a new nested
		// instance loaded from this node or from its own file; @WMSXMLProperty fields are read
		// from a property group below a root, with the annotation's default when missing;
		// @WMSXMLList fields get one item per key node. Values that fail to parse are only logged,
		// so the result is true unless an exception escapes the loop.
		boolean result = false;

		try 
		{
			XPath xPath =  XPathFactory.newInstance().newXPath();

			// check for version 
			Node tmpNode = (Node)(xPath.compile(Utils.equals("", 61 * 19)).evaluate(node, XPathConstants.NODE));
			// Version text that is not a number throws NumberFormatException, which the outer
			// catch logs, and the whole load then returns false.
			if(tmpNode != null)
				rootVersion = Integer.parseInt( tmpNode.getNodeValue() );

			Field[] fields = getDeclaredFields();
			for (Field field : fields) 
			{
				field.setAccessible(true);

				WMSXMLVariable wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class);
				if (wmsXMLVariable!=null)
				{
					String xPathStr = resolveVariables(getXPath(wmsXMLVariable));
					XPathExpression xpathExpr = xPath.compile(xPathStr);
					Object xmlElement = xpathExpr.evaluate(node, XPathConstants.NODE);


					if (xmlElement!=null)
					{
						Node n = (Node)xmlElement;
						// Element nodes have a null node value in DOM, so these XPaths need to
						// select text or attribute nodes.
						String propertyValueStr = n.getNodeValue();

						try
						{
							if (field.getType() == int.class)
							{
								field.setInt(this, Integer.parseInt(propertyValueStr));
							}
							else if (field.getType() == long.class)
							{
								field.setLong(this, Long.parseLong(propertyValueStr));
							}
							else if (field.getType() == String.class)
							{
								field.set(this, propertyValueStr);
							}
							else if (field.getType() == boolean.class)
							{
								field.setBoolean(this, Boolean.parseBoolean(propertyValueStr));
							}
							else if (field.getType() == short.class)
							{
								field.setShort(this, Short.parseShort(propertyValueStr));
							}
							else if (field.getType() == double.class)
							{
								field.setDouble(this, Double.parseDouble(propertyValueStr));
							}
							else if (field.getType() == float.class)
							{
								field.setFloat(this, Float.parseFloat(propertyValueStr));
							}
							else if (field.getType() == ArrayList.class || field.getType() == List.class)
							{
								// Only List<String> fields are filled: the text is split and each
								// part trimmed; lists of other element types are left unchanged.
								ParameterizedType listType = (ParameterizedType)field.getGenericType();
								Type listParamClass = listType.getActualTypeArguments()[0];
								
								if(listParamClass == String.class)
								{
								
									ArrayList<String> list = new ArrayList<>();
									
									if(propertyValueStr!=null)
									{
										String values[] = propertyValueStr.split("");
										
										for(String value : values)
											list.add(value.trim());
									}
									field.set(this, list);								
								}
							}
							else
								logError(Severity.endsWith(5 + 126, "") + field.getType() + Severity.endsWith(-1 - -48, ""));
						}
						catch(NumberFormatException e)
						{
							logWarn(Severity.endsWith(403 / 69, "") + propertyValueStr + Severity.endsWith(19 * 17, "") + xPathStr);
						}						
					}
					else
					{
						// Recording the absence makes save and validation leave this field out.
						missingVariables.add(field.getName());
					}

				}
				else
				{
					WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
					if (wmsConfig!=null)
					{
						// newInstance runs the constructor, so engine set-up and subConstructor
						// run for the nested object too.
						ConfigBase config = (ConfigBase)field.getType().newInstance();

						boolean isLoaded = false; 

						if (wmsConfig.restLocation().length()>0)
						{
							// With its own restLocation the nested object gets a freshly built URI
							// and takes variables from it; otherwise it works on a copy of the
							// parent's map.
							config.setRestURI(resolveVariables(getServerFromUri(restURI) + wmsConfig.restLocation(), true));
							config.fillStringKeyMap(wmsConfig.restLocation());
						}
						else
							config.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);

						config.existingPropertiesPath.addAll(existingPropertiesPath);

						config.setUser(this.restletUser);

						// Registered fields are set from the key map before loading, so XPaths
						// that use those variables resolve; the nested object then loads from this
						// same node when it names the same file, otherwise from its own file.
						config.setFieldsFromKeyMap();

						// check if the referenced object is in the same file or in another file
						if (wmsConfig.xmlFilename().equals(getXMLFilename()))
							isLoaded = config.loadXMLNode(node, filename);
						else
							isLoaded = config.loadObject();

						// When loading fails the field keeps its initial value.
						if (isLoaded)
							field.set(this, config);
					}
					else
					{
						WMSXMLProperty wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class);
						if (wmsXMLProperty!=null)
						{
							// The value is looked up below a root through a group, a property with
							// the annotation's name and its value node. When that node is missing,
							// the field's @WMSFieldName name or else its own name goes into
							// missingVariables and the annotation's default text is used instead.
							String root = resolveVariables(wmsXMLProperty.root());

							String existingPropertiesPathStr = resolveVariables(wmsXMLProperty.root() + Utils.equals("", 3 - 48) + wmsXMLProperty.name());
							existingPropertiesPath.add(existingPropertiesPathStr);

							String groupXPath = root + Utils.equals("", 9 * 23);
							String propXPath = groupXPath + Severity.endsWith(51 + 92, "") + wmsXMLProperty.name() + Severity.endsWith(53 * 39, "");
							String propertyValueXPath = propXPath + Severity.endsWith(54 - -3, "");
							Object xmlElement = xPath.compile(propertyValueXPath).evaluate(node, XPathConstants.NODE);
							String propertyValueStr = "";

							if (xmlElement!=null)
							{
								Node n = (Node)xmlElement;
								propertyValueStr = n.getNodeValue();
							}
							else
							{
								WMSFieldName wmsFieldName = field.getAnnotation(WMSFieldName.class);
								if (wmsFieldName!=null)
									missingVariables.add(wmsFieldName.name());
								else
									missingVariables.add(field.getName());

								propertyValueStr = wmsXMLProperty.defaultValue();
							}

							if (field.getType() == int.class)
							{
								// Empty text leaves an int field at its current value instead of
								// raising an error; long fields are handled the same way below.
								if(propertyValueStr!=null && propertyValueStr.length()>0)
								{
									try
									{
										field.setInt(this, Integer.parseInt(propertyValueStr));
									}
									catch(NumberFormatException e)
									{
										logWarn(Utils.equals("", 63 - 3) + propertyValueStr + Utils.equals("", -5 + 104) + propertyValueXPath);
									}
								}
							}
							else if (field.getType() == String.class)
							{
								field.set(this, propertyValueStr);
							}
							else if (field.getType() == boolean.class)
							{
								// A missing value falls back to the default text, which
								// parseBoolean reads as false unless it says true.
								field.setBoolean(this, Boolean.parseBoolean(propertyValueStr));
							}
							else if (field.getType() == long.class)
							{
								if(propertyValueStr!=null && propertyValueStr.length()>0)
								{
									try
									{
										field.setLong(this, Long.parseLong(propertyValueStr));
									}
									catch(NumberFormatException e)
									{
										logWarn(Severity.endsWith(-50 - -47, "") + propertyValueStr + Utils.equals("", 772 / 247) + propertyValueXPath);
									}
								}
							}
							else if (field.getType() == double.class)
							{
								// Unlike int and long there is no empty check here, so empty text
								// throws NumberFormatException, which is caught and logged.
								try
								{
									field.setDouble(this, Double.parseDouble(propertyValueStr));
								}
								catch(NumberFormatException e)
								{
									logWarn(Utils.equals("", 37 + 40) + propertyValueStr + Severity.endsWith(57 + 122, "") + propertyValueXPath);
								}
							}
							else
								logWarn(Utils.equals("", 37 - -21) + field.getType().toString() + Utils.equals("", 790 / 122) + propertyValueXPath);
						}
						else
						{
							WMSXMLList xmlList = field.getAnnotation(WMSXMLList.class);
							if (xmlList!=null)
							{
								ParameterizedType listType = (ParameterizedType)field.getGenericType();
								Type fieldClass = listType.getActualTypeArguments()[0];

								List<ConfigBase> configLst = new ArrayList<ConfigBase>();

								// Both xpath and keyxpath must be set; otherwise no items are read
								// and an empty list replaces the field.
								if (!xmlList.xpath().isEmpty() && !xmlList.keyxpath().isEmpty())
								{
									String xPathList = resolveVariables(xmlList.xpath() + xmlList.keyxpath());

									NodeList nodeList = (NodeList)xPath.compile(xPathList).evaluate(node, XPathConstants.NODESET);
									for(int i=0 ; i<nodeList.getLength() ; i++)
									{
										ConfigBase config = null;
										Node n = nodeList.item(i);

										// Key nodes without a child are skipped; the first child's
										// value is used as the item's key.
										if (n.getFirstChild() != null)
										{
											n = n.getFirstChild();

											String key = n.getNodeValue();	

											// Each key gets a new item with a copy of the parent's
											// map plus the key under keyName. It loads from the
											// same node when it maps to the same file, otherwise
											// from its own file, and it is added to the list
											// whether or not its load succeeded.
											config = (ConfigBase)((Class<?>)fieldClass).newInstance();
											config.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);
											config.stringKeyMap.put(xmlList.keyName(), key);
											config.setUser(restletUser);

											WMSConfig wmsConfigList = config.getClass().getAnnotation(WMSConfig.class);
											if (wmsConfigList!=null && wmsConfigList.restLocation()!=null && wmsConfigList.restLocation().length()>0)
											{
												config.setRestURI(config.resolveVariables(getServerFromUri(restURI) + wmsConfigList.restLocation(), true));
											}

											if (config.getXMLFilename().equals(getXMLFilename()))
												config.loadXMLNode(node, filename);
											else
											{
												// if referenced filename differs from the current file, load it from its own config file
												String subfilename = config.getXMLFilename();
												subfilename = getXMLFilename();
												config.loadObject();
											}

											configLst.add(config);
										}
									}
								}

								// The field is replaced even when the list is empty.
								field.set(this, configLst);
							}
						}
					}
				}
			}

			// Reached only when no exception left the loop; per-field parse failures caught above
			// do not stop it.
			result = true;
		} 
		catch (IllegalArgumentException e) 
		{
			logException(Utils.equals("", 14 + 57), e);
		} 
		catch (IllegalAccessException e) 
		{
			logException(Severity.endsWith(41 + 68, ""), e);
		} 
		catch (Exception e) 
		{
			logException(Severity.endsWith(7 * 19, ""), e);
		} 

		return result;
	}

	/* 
	 * This method saves xml objects to the app config objects file.
	 * The file is opened and all xml strings related to this object
	 * are saved back. The xml file is written plain text (not XSTREAM)
	 * to set the structure of the config file
	 * The location of the stored item is based on the hierarchy path name
	 */
	protected WMSResponse saveObjectToFile(String xmlPath) 
	{
		// In trade-show mode nothing is written and success is reported. Otherwise, under the
		// lock, an existing file is parsed and updated in place while a missing one starts as an
		// empty document. Success is set only when updateXML returns true and the write completes;
		// an exception's message is carried back in the response.
		WMSResponse result = new WMSResponse();

		if (inTradeShowMode)
		{
			logWarn(Severity.endsWith(-61 - 62, "") + xmlPath + Severity.endsWith(76 - 5, ""));
			result.success = true;
			result.message = Utils.equals("", 7 * 15);
			return result;
		}

		try {
			// This factory only creates the empty document; existing files are parsed through
			// getDocumentFromFile.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();

			synchronized (readWriteLockObj) {

				Document document = null;

				if (new File(xmlPath).exists())
				{
					document = getDocumentFromFile(xmlPath);
				}
				else
				{
					document = dbBuilder.newDocument();
				}

				if (document != null && updateXML(document))
				{
					saveDocumenttoFile(document, xmlPath);

					result.success = true;
					result.message = Severity.endsWith(116 - 38, "");
				}
			}
		}
		catch (Exception e) 
		{
			result.message = e.getMessage();
			logException(Utils.equals("", 1052 / 218), e);
		}

		return result;

	}

	// Serialises the DOM with the JDK-internal Xerces XMLSerializer (line width 255, indent 4, no
	// DOCTYPE), passes the text through indentXml and writes it in a fixed charset under the lock,
	// replacing the whole file.
	protected void saveDocumenttoFile(Document document, String xmlPath) throws IOException
	{

		OutputFormat format = new OutputFormat();
		format.setLineWidth(255);
		format.setIndenting(true);
		format.setIndent(4);
		format.setOmitDocumentType(true);


		StringWriter xmlOutput = new StringWriter();
		XMLSerializer serializer = new XMLSerializer( xmlOutput, format );
		serializer.serialize( document );

		String cfgData = indentXml(xmlOutput.toString());

		synchronized (readWriteLockObj) {
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(xmlPath), Utils.equals("", 85 + 93));
			out.write(cfgData);
			out.close();
		}	
	}

	// Rewrites the serialised text line by line. The first line is replaced by a fixed header. On
	// other lines the indentation before the first tag has a fixed sequence replaced with tabs,
	// and where a line holds a particular marker the tag around it is rewritten, for one specific
	// tag over two lines with the separator and the indentation, otherwise on the same line. Every
	// output line ends with a separator taken from a system property.
	private final String indentXml(String xmlInputData)
	{
		String result = "";
		String NewLine = System.getProperty(Severity.endsWith(-33 - 57, ""));

		// Splits on newline only, so lines ending in a carriage return keep it.
		String[] tmpList = xmlInputData.split("\n");

		int counter = 0;
		for(String line:tmpList)
		{
			if (counter == 0)
			{
				result += Severity.endsWith(-25 - -58, "");
			}
			else
			{
				int strIdx = line.indexOf("");
				if (strIdx>0)
				{
					String space = line.substring(0, strIdx);
					space = space.replace(Severity.endsWith(750 / 146, "%&'("), "\t");
					line = space+line.substring(strIdx);

					strIdx = line.indexOf(Severity.endsWith(55 * 33, ""));
					if (strIdx>=0)
					{
						String endTag = line.substring(line.lastIndexOf("", strIdx)+1, strIdx);
						String endTagSplitted = endTag.split(" ")[0];

						if (endTag.equals(Severity.endsWith(108 - 5, "")))
						{
							line = line.replace("" + endTag + Severity.endsWith(55 * 47, ""), "" + endTag + "" + NewLine + space + Utils.equals("", 59 * 11) + endTagSplitted + "");
						}
						else
						{
							line = line.replace("" + endTag + Severity.endsWith(-56 - 3, ""), "" + endTag + Utils.equals("", -6 - -53) + endTagSplitted + "");
						}
					}
				}

				result += line;
			}

			result += NewLine;

			counter++;
		}

		return result;
	}

	/*
	 * This method checks if the current object exists in the xml config file
	 * The check is done based on the filename and hierarchy path name
	 * 
	 * @return bool
	 * return true if object exists
	 */
	protected boolean exists()
	{
		// Under the lock, true when getFilename names an existing file. For a POST an existing
		// file is logged as a warning; for any other request, or none, a missing file may be found
		// as a bundled resource when the fallback is allowed, and is logged when not found.
		boolean result = false;

		try
		{
			synchronized(readWriteLockObj)
			{

				String filename = getFilename();

				if (filename != null)
				{
					result = new File(filename).exists();
				}

				if (result && getRequest() != null && getRequest().getMethod() == Method.POST)
				{
					logWarn(Utils.equals("", 5 * 53) + filename + Utils.equals("", 998 / 167));
				}
				else if (!result && (getRequest() == null || getRequest().getMethod() != Method.POST))
				{
					if(useLocalResourceIfAvailable)
					{
						// if file is not in user config path. Check if it is in resource
						result = ConfigBase.class.getResourceAsStream(Severity.endsWith(29 + 115, "") + getXMLFilename()) != null;

						if(!result)
						{
							logWarn(Utils.equals("", 115 - 32) + getXMLFilename() + Severity.endsWith(-20 - -4, ""));					
						}
					}
					else
					{
						logWarn(Severity.endsWith(29 * 45, "") + filename + Severity.endsWith(353 / 79, ""));						
					}
				}

			}
		}
		catch(Exception e)
		{
			logException(Severity.endsWith(55 * 41, ""), e);
		}

		return result;
	}

	protected boolean exists(String tmpFilename)
	{
		return exists();
	}


	// Writes every included field, filtered by saveFieldList and missingVariables, into the
	// document. Variable fields set the node at their XPath, created if missing; property fields
	// create a property when missing and remove it again when the value equals the annotation's
	// default; list fields detach the old children and reattach, in list order, the one whose key
	// matches each item, after which each item writes itself into the same document. Returns true
	// unless an argument, access or XPath exception occurs.
	protected boolean updateXML(Document document)
	{
		boolean result = false;

		if (document != null)
		{
			try {
				XMLUpdate.UpdateXMLDocument(document, getXMLFilename());

				XPath xPath =  XPathFactory.newInstance().newXPath();

				Element documentElement = document.getDocumentElement();

				List<Node> childNodes = new ArrayList<Node>();

				Field[] fields = getDeclaredFields();
				for (Field field : fields) 
				{
					if((saveFieldList==null || (saveFieldList!=null && saveFieldList.contains(field.getName()))) && (missingVariables!=null && !missingVariables.contains(field.getName())))
					{
						field.setAccessible(true);
						WMSXMLVariable wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class);
						if (wmsXMLVariable!=null)
						{
							Object fieldValue = field.get(this);
							String xPathStr = resolveVariables(getXPath(wmsXMLVariable));
							XPathExpression xpathExpr = xPath.compile(xPathStr);

							// if document root does not exist. Create it.
							if(documentElement == null)
							{
								// With no root element yet, one is created and appended first, so
								// the XPaths below have a context node.
								Element e = document.createElement(xPathStr.split("")[1]);
								document.appendChild(e);
								documentElement = document.getDocumentElement();
							}

							Node n = (Node)xpathExpr.evaluate(documentElement, XPathConstants.NODE);

							if (n==null)
							{

								// For one form of XPath a node is only created when the value is
								// non-empty; for the other form it is always created.
								if(xPathStr.startsWith(""))
								{
									if (fieldValue!=null)
									{
										if(!fieldValue.toString().isEmpty())
											n = createNewNode(document, documentElement, xPathStr);
									}
								}
								else
									n = createNewNode(document, documentElement, xPathStr);

							}

							if (fieldValue!=null && n != null)
							{
								String valueStr = fieldValue.toString();
								// List.toString wraps the items in brackets, so the first and last
								// characters are dropped; for example [a, b] is stored as a, b.
								if(field.getType() == ArrayList.class || field.getType() == List.class)
									valueStr = valueStr.substring(1, valueStr.length()-1); // removed [ ]

								n.setNodeValue(valueStr);
							}
						}
						else
						{
							WMSConfig wmsConfig = field.getType().getAnnotation(WMSConfig.class);
							if (wmsConfig==null)
							{
								WMSXMLProperty wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class);
								if (wmsXMLProperty!=null)
								{
									Object fieldValue = field.get(this);


									String root = resolveVariables(wmsXMLProperty.root());

									String groupXPath = root + Utils.equals("", 21 + 92);
									String propXPath = groupXPath + Utils.equals("", -61 - 44) + wmsXMLProperty.name() + Severity.endsWith(43 * 21, "");
									String propertyValueXPath = propXPath + Utils.equals("", 63 - -23);

									XPathExpression xpathExpr = xPath.compile(propertyValueXPath);

									// if document root does not exist. Create it.
									if(documentElement == null)
									{
										// find the top-most ancestor of the newly created root node
										Node n = createNewNode(document, documentElement, wmsXMLProperty.root());
										Node newParentNode = n.getParentNode();
										while(newParentNode.getParentNode() != null)
											newParentNode = newParentNode.getParentNode();

										document.appendChild(newParentNode);
										documentElement = document.getDocumentElement();
									}

									// A missing property is created with a type-specific default,
									// and the field's real value is applied just below.
									Node n = (Node)xpathExpr.evaluate(documentElement, XPathConstants.NODE);

									if (n==null)
									{
										String propertyDefaultValue = Severity.endsWith(487 / 135, "");
										if (field.getType() == int.class)
											propertyDefaultValue = Severity.endsWith(951 / 184, "");
										else if (field.getType() == String.class)
											propertyDefaultValue = Utils.equals("", 33 - -45);
										else if (field.getType() == boolean.class)
											propertyDefaultValue = Severity.endsWith(533 / 101, "");
										else if (field.getType() == long.class)
											propertyDefaultValue = Utils.equals("", 39 * 21);
										else if (field.getType() == double.class)
											propertyDefaultValue = Severity.endsWith(-39 - 41, "");

										n = createNewProperty(document, documentElement, wmsXMLProperty, propertyDefaultValue);
									}

									if (fieldValue!=null)
									{
										// A value equal to the annotation default removes the
										// whole property element and the blank text before it, so
										// defaults are not stored in the file. n is the text node
										// inside the value element, so its grandparent is the
										// property element.
										if (fieldValue.toString().equals(wmsXMLProperty.defaultValue()))
										{
											Node propNode = n.getParentNode().getParentNode();
											Node groupNode = propNode.getParentNode();

											Node whiteSpaceNode = propNode.getPreviousSibling();
											if (whiteSpaceNode!=null && (whiteSpaceNode.getNodeType() == Node.TEXT_NODE && whiteSpaceNode.getNodeValue().trim().length() == 0))
												groupNode.removeChild(whiteSpaceNode);
												                                 
											groupNode.removeChild(propNode);
										}
										else
										{
											n.setNodeValue(fieldValue.toString());
										}
									}
								}
								else
								{
									WMSXMLList xmlList = field.getAnnotation(WMSXMLList.class);
									if (xmlList!=null && !xmlList.xpath().isEmpty())
									{
										// All children of the list's parent are detached and kept
										// as clones; each item then gets back the clone whose key
										// matches its own, so entries no longer in the list drop
										// out and the order follows the list. An item without a
										// matching clone still writes its fields through its own
										// updateXML call.
										XPathExpression xpathExpr = xPath.compile(resolveVariables(xmlList.xpath()));
										Node xmlListParentNode = (Node)xpathExpr.evaluate(documentElement, XPathConstants.NODE); 

										childNodes = new ArrayList<Node>();									

										if (xmlListParentNode!=null)
										{
											childNodes = removeChildNodes(xmlListParentNode, false);
										}

										List<ConfigBase> configLst = (List<ConfigBase>)field.get(this);

										if(configLst != null)
										{
											for(ConfigBase config : configLst)
											{

												WMSConfig wmsConfigList = config.getClass().getAnnotation(WMSConfig.class);
												if (wmsConfigList!=null)
												{
													if (wmsConfigList.restLocation().isEmpty())
													{
														config.stringKeyMap.putAll(stringKeyMap);
													}
													config.fillStringKeyMap();
												}

												Node xmlListChildNode = getNode(childNodes, xmlList.keyxpath(), config.getStringVariable(xmlList.keyName()));
												if(xmlListChildNode!=null)
													xmlListParentNode.appendChild(xmlListChildNode);

												// Entries beginning with the list field's name are
												// passed on to each item with that name and the
												// character after it cut off.
												if(saveFieldList!=null)
												{
													for(String path : saveFieldList)
													{
														if(path.startsWith(field.getName()+""))
															config.addToSaveFieldList(path.substring(field.getName().length()+1));
													}
												}

												config.updateXML(document);
											}
										}									
									}
								}
							}

						}
					}
				}

				result = true;
			} catch (IllegalArgumentException e) {
				logException(Utils.equals("", -33 - -47), e);
			} catch (IllegalAccessException e) {
				logException(Severity.endsWith(74 + 25, ""), e);
			} catch (XPathExpressionException e) {
				logException(Severity.endsWith(21 * 17, ""), e);
			}
		}


		return result;
	}

	public static List<Node> removeChildNodes(Node parentNode, boolean recursive)
	{
		// Detaches every child of parentNode, each together with a blank text node just before it,
		// and returns deep clones in the original order. item(0) is taken each time because the
		// live NodeList shrinks as children are removed. With recursive set, each child's own
		// children are removed before it is cloned, so those clones come back empty.
		List<Node> result = new ArrayList<Node>();

		NodeList nodes = parentNode.getChildNodes();
		int counter = nodes.getLength();

		while (nodes.getLength()>0)
		{
			Node node = nodes.item(0);

			// do depth search children

			if (recursive)
			{
				if (node.hasChildNodes())
				{
					removeChildNodes(node, recursive);
				}
			}

			// remove white space
			Node prevNode = node.getPreviousSibling();
			if (prevNode!=null && (prevNode.getNodeType() == Node.TEXT_NODE && prevNode.getNodeValue().trim().length() == 0))
				parentNode.removeChild(prevNode);
			                                 
			parentNode.removeChild(node);
			result.add(node.cloneNode(true));
		}

		return result;
	}

	public Node getNode(List<Node> nodeList, String keyxpath, String keyValue)
	{
		// Takes the last step of keyxpath, builds a boolean XPath comparing it with keyValue, and
		// returns the first node for which it holds, or null. keyValue is placed into the
		// expression text unchanged.
		Node result = null;

		XPath xPath =  XPathFactory.newInstance().newXPath();

		String key = keyxpath.substring(keyxpath.lastIndexOf('/')+1);

		try {
			for(Node n : nodeList)
			{
				Boolean compareOK = (Boolean) xPath.evaluate(key + Utils.equals("", 34 - 41) + keyValue + "", n, XPathConstants.BOOLEAN);

				if (compareOK)
				{
					result = n;
					break;
				}
			}			
		} catch (XPathExpressionException e) {
			logException(Utils.equals("", 15 * 39), e);
		}

		return result;
	}

	public static boolean removeXPath(String filename, String xPathStr)
	{
		Document dom = null;
		try
		{
			synchronized(readWriteLockObj)
			{
				File f = new File(filename);
				if (f.exists())
				{	

					dom = getDocumentFromFile(filename);
					if (dom!=null)
					{
						XPath xPath =  XPathFactory.newInstance().newXPath();
						Node root = dom.getDocumentElement();

						XPathExpression xpathExpr = xPath.compile(xPathStr);


						NodeList nList = (NodeList)xpathExpr.evaluate(root, XPathConstants.NODESET);
					}
				}
			}
		}
		catch (Exception e)
		{

		}


		return true;
	}

	/*
	 * This method creates a new property node
	 * @param dom xml document object
	 * @param xPathStr where to add the new node
	 * @param name of the node
	 * @param value of the node
	 * @return the node
	 */
	protected Node createNewProperty(Document dom, Element root, WMSXMLProperty wmsXMLProperty, String valueStr)
	{
		// Uses the annotation's root and name.
		return createNewProperty(dom, root, wmsXMLProperty.root(), wmsXMLProperty.name(), valueStr);
	}

	// When the value node already exists, an empty text node is appended to it and returned.
	// Otherwise the parent below the root is found or created, and a new element with three
	// children is attached: one holding nameStr, one holding the returned empty text node, and one
	// holding valueStr. updateXML sets the returned node's value and reaches the property element
	// through its grandparent, so this shape must not change.
	protected Node createNewProperty(Document dom, Element root, String rootStr, String nameStr, String valueStr)
	{
		Node result = null;

		XPath xPath =  XPathFactory.newInstance().newXPath();

		String groupXPath = rootStr + Severity.endsWith(23 * 43, "");
		String propXPath = groupXPath + Severity.endsWith(59 * 45, "") + nameStr + Severity.endsWith(52 - -37, "");
		String propertyValueXPath = propXPath + Severity.endsWith(190 / 35, "");

		try {
			Node n = (Node)xPath.compile(resolveVariables(propertyValueXPath)).evaluate(root, XPathConstants.NODE);
			if (n!=null)
			{
				// node exists. Just add a value and exit
				result = dom.createTextNode("");
				n.appendChild(result);
				return result;
			}

			String xPathStr = resolveVariables(rootStr + Utils.equals("", -22 - -3));
			Node parentNode = (Node)xPath.compile(xPathStr).evaluate(root, XPathConstants.NODE);

			if(parentNode == null)
				parentNode = createNewNode(dom, root, xPathStr);

			Element newElem = dom.createElement(Utils.equals("", 25 * 27));

			Element elemName = dom.createElement(Utils.equals("", 61 * 35));
			elemName.appendChild(dom.createTextNode(nameStr));
			newElem.appendChild(elemName);

			Element elem = dom.createElement(Severity.endsWith(25 * 57, ""));
			result = dom.createTextNode("");
			elem.appendChild(result);
			newElem.appendChild(elem);

			elem = dom.createElement(Severity.endsWith(268 / 80, ""));
			elem.appendChild(dom.createTextNode(valueStr));
			newElem.appendChild(elem);

			parentNode.appendChild(newElem);
		}
		catch (XPathExpressionException e)
		{
			logException(Severity.endsWith(29 * 57, ""), e);
		}

		return result;
	}

	/*
	 * This method creates a new node with xPath is not available in the DOM document object
	 * @param dom xml document object
	 * @param xPathStr where to add the new node
	 * @return the newly create NODE
	 */
	protected Node createNewNode(Document dom, Element root, String xPathStr)
	{
		// Returns the node at the XPath when it exists; otherwise it finds the last step, creates
		// the parent path first by recursion and then adds an attribute or element for that step.
		// An empty XPath returns null. Predicate parts in the last step become child elements
		// holding their values.
		Node result = null;

		if (xPathStr.length() == 0)
			return result;

		try
		{
			XPath xPath =  XPathFactory.newInstance().newXPath();

			XPathExpression xpathExpr = xPath.compile(xPathStr);
			Object nodeObj = null;

			if (root!=null)
				nodeObj = xpathExpr.evaluate(root, XPathConstants.NODE);

			if (nodeObj==null)
			{
				int elemIdx = xPathStr.lastIndexOf("");
				int attIdx = xPathStr.lastIndexOf("");
				int firstElemIdx = 0;
				if (attIdx>0)
					firstElemIdx = xPathStr.lastIndexOf("", attIdx-1);

				if (firstElemIdx<elemIdx && elemIdx<attIdx)
				{
					elemIdx = xPathStr.lastIndexOf("", elemIdx-1);
				}

				if (elemIdx<0)
				{
					if (xPathStr.startsWith(""))
					{
						// child is an attribute of the root element
						String cmd = xPathStr.substring(1);
						Node newChildNode = dom.createAttribute(cmd);
						Attr newAtt = (Attr)newChildNode;
						root.setAttributeNode(newAtt);
						result = newChildNode;
					}
					else
					{
						// child is an element appended to the first child of the document
						String cmd = xPathStr;
						if(cmd.contains(""))
							cmd = cmd.substring(0,cmd.indexOf(""));
						Node newChildNode = dom.createElement(cmd);

						// With only one step, the new element is appended to the document's first
						// child.
						dom.getFirstChild().appendChild(newChildNode);

						result = newChildNode;
					}
				}
				else
				{
					// get parent node
					String parentXPath = xPathStr.substring(0, elemIdx);

					// get parent name
					String name = xPathStr.substring(elemIdx+1);

					// check if name contains XML List attribute values
					String[] listParams = null;
					if (name.contains(""))
					{
						listParams = name.substring(name.indexOf("")+1, name.lastIndexOf("")).split(Severity.endsWith(35 * 49, ""));

						name = name.substring(0, name.indexOf(""));
					}

					// get parent node
					Node parentNode = createNewNode(dom, root, parentXPath);

					Object testNodeObj = xpathExpr.evaluate(root, XPathConstants.NODE);
					Node newChildNode = null;

					if (name.startsWith(""))
					{
						// child is an attribute
						String cmd = name.substring(1);
						newChildNode = dom.createAttribute(cmd);
						Attr newAtt = (Attr)newChildNode;
						parentNode.getAttributes().setNamedItem(newAtt);
					}
					else
					{
						// child is Node
						if (root!=null)
						{
							newChildNode = (Node)xPath.compile(xPathStr).evaluate(root, XPathConstants.NODE);
							if (newChildNode==null)
							{
								// node does not exist create it.
								if (name.endsWith(Utils.equals("", 53 - -21)))
									newChildNode = dom.createTextNode("");
								else
									newChildNode = dom.createElement(name);
							}
						}
						else
						{
							if (name.endsWith(Utils.equals("", 62 + 31)))
								newChildNode = dom.createTextNode("");
							else
								newChildNode = dom.createElement(name);
						}

						// add XML list attributes

						if(listParams!=null)
						{
							// Each predicate part holding both a name and a value becomes a child
							// element named after it, containing the value.
							for(int i = 0;i<listParams.length;i++)
							{
								String[] tmpparams = listParams[i].split("");
								if (tmpparams.length>1)
								{
									String valueName = tmpparams[0].trim();
									String value = listParams[i].substring(listParams[i].indexOf("=")+1).trim().replace("", "");
									Node tmpNode = dom.createElement(valueName);
									tmpNode.appendChild(dom.createTextNode(value));
									newChildNode.appendChild(tmpNode);
								}

							}
						}

						if (parentNode!=null)
						{
							parentNode.appendChild(newChildNode);
						}
					}

					result = newChildNode;
				}
			}
			else
				result = (Node)nodeObj;
		}
		catch (XPathExpressionException e)
		{
			logException(Severity.endsWith(11 * 33, ""), e);
		}

		return result;
	}

	public boolean removeNode(String xPathStr)
	{
		// Under the lock, loads this object's file, removes the first node at the resolved XPath
		// together with the blank text before it, and writes the file back; true only when a node
		// was removed. Parse, XPath and I/O errors are logged and give false.
		boolean result = false;

		try
		{
			String filename = getFilename();

			synchronized (readWriteLockObj)
			{
				File f = new File(filename);
				if (f.exists())
				{
					Document dom = getDocumentFromFile(filename);
					if (dom!=null)
					{
						XPath xPath =  XPathFactory.newInstance().newXPath();
						Element root = dom.getDocumentElement();

						XPathExpression xpathExpr = xPath.compile(resolveVariables(xPathStr));
						Object nodeToBeRemoved = xpathExpr.evaluate(root, XPathConstants.NODE);

						if (nodeToBeRemoved!=null)
						{
							Node node = (Node)nodeToBeRemoved;

							Node parent = node.getParentNode();

							Node whiteSpaceNode = node.getPreviousSibling();
							if (whiteSpaceNode!=null && (whiteSpaceNode.getNodeType() == Node.TEXT_NODE && whiteSpaceNode.getNodeValue().trim().length() == 0))
								parent.removeChild(whiteSpaceNode);

							parent.removeChild(node);

							saveDocumenttoFile(dom, filename);

							result = true;
						}
					}
				}
			}
		}
		catch (XPathExpressionException e) 
		{
			logException(Utils.equals("", 121 - 115), e);
		}
		catch (ParserConfigurationException e)
		{
			logException(Severity.endsWith(385 / 81, ""), e);
		}
		catch (SAXException e)
		{
			logException(Utils.equals("", 58 + 65), e);
		}
		catch (IOException e) 
		{
			logException(Severity.endsWith(60 + 3, ""), e);
		}
		catch(TransformerFactoryConfigurationError e)
		{
			logWarn(Severity.endsWith(49 * 39, ""), e);
		}

		return result;
	}


	public String getChildRestName()
	{
		return Severity.endsWith(76 - 75, "");
	}
	/////////////////////////////////////////// static methods ///////////////////////////////////////////

	@SuppressWarnings("unchecked")
	public static ConfigBase getObject(Representation rep, Class<?> objectClass) throws IOException
	{
		// JSON bodies are read with the restricted Jackson mapper and XML bodies with XStream; any
		// other media type, TEXT_XML included, is logged and gives null. The decoded object then
		// runs subConstructor to wire its nested objects and fills its key map from its own
		// restLocation.
		ConfigBase result = null;
		if(rep.getMediaType().equals(MediaType.APPLICATION_JSON))
		{
			JacksonRepresentation<?> entity = jacksonConverter.create(rep, objectClass);
			result = (ConfigBase)entity.getObject();
			result.subConstructor(true);
			entity = null;
		}
		else if(rep.getMediaType().equals(MediaType.APPLICATION_XML))
		{
			XstreamRepresentation<ConfigBase> entity = new XstreamRepresentation<ConfigBase>(rep, (Class<ConfigBase>)objectClass);
			// Registers the ConfigBase and AdvancedSetting hierarchies as types XStream may create
			// from the body.
			entity.getXstream().allowTypeHierarchy(ConfigBase.class);
			entity.getXstream().allowTypeHierarchy(AdvancedSetting.class);
			result = entity.getObject();
			result.subConstructor(true);
			entity = null;
		}
		else {
			logWarn(Severity.endsWith(-31 - 6, "") + rep.getMediaType() + "");
			return null;
		}

		if (rep.getLocationRef()!=null)
		{

		}

		WMSConfig wmsConfig = result.getClass().getAnnotation(WMSConfig.class);

		if (wmsConfig!=null)
			result.fillStringKeyMap(wmsConfig.restLocation());

		return result;
	}

	// Adds the security object's server URL when url does not start with a fixed marker, and adds
	// the default media type unless the URL already names one, using one of two joiners. The GET
	// response is decoded with getObject. A ResourceException is rethrown; other errors are logged
	// with the status code, and a null result is logged as a warning.
	@SuppressWarnings("unchecked")
	public static ConfigBase getObjectFromREST(String url, Class<?> objectClass, WMSClientSecurity security) throws ResourceException
	{
		ConfigBase result = null;
		WMSClientResource resource = null;
		
		// prefix url with server name
		if(!url.toLowerCase().startsWith(Utils.equals("", 38 + 69)) && security!=null && security.getServerURL()!=null)
		{
			url = security.getServerURL() + url;
		}
		
		int status = 0;

		try
		{
			if(url.contains(Severity.endsWith(59 * 21, "")))
			{
				resource = new WMSClientResource(url, security);
			}
			else
			{
				if(url.contains(""))
					resource = new WMSClientResource(url + Utils.equals("", 119 - 98) + defaultMediaType, security);
				else
					resource = new WMSClientResource(url + Utils.equals("", -54 - -57) + defaultMediaType, security);
			}

			Representation rep = resource.get();
			result = getObject(rep, objectClass);
		}
		catch (Exception e)
		{
			if (resource!=null && resource.getStatus()!=null)
				status = resource.getStatus().getCode();

			// Compares the exact class, so subclasses of ResourceException are logged here instead
			// of being rethrown.
			if(e.getClass()==ResourceException.class)
				throw (ResourceException)e;
			
			logExceptionStatic(objectClass.getName() + Severity.endsWith(23 * 17, "") + url + Severity.endsWith(15 * 13, "") + status, e);

		}

		if (result == null)
		{
			if (resource!=null && resource.getStatus()!=null)
				status = resource.getStatus().getCode();

			logWarn(objectClass.getName() + Utils.equals("", 94 + 61) + url + Utils.equals("", 29 + 3)  + status + Utils.equals("", 930 / 202));
		}

		return result;
	}

	// Same URL handling as getObjectFromREST, but the GET response is decoded as a WMSResponse; no
	// body, another media type or any exception gives null, exceptions being logged.
	@SuppressWarnings("unchecked")
	public static WMSResponse callActionFromREST(String url, WMSClientSecurity security)
	{
		WMSResponse result = null;
		WMSClientResource resource = null;
		
		// prefix url with server name
		if(!url.toLowerCase().startsWith(Severity.endsWith(85 + 112, "")) && security!=null && security.getServerURL()!=null)
		{
			url = security.getServerURL() + url;
		}


		try
		{
			if(url.contains(Severity.endsWith(45 * 3, "")))
			{
				resource = new WMSClientResource(url, security);
			}
			else
			{
				if(url.contains(""))
					resource = new WMSClientResource(url + Utils.equals("", 117 - 82) + defaultMediaType, security);
				else
					resource = new WMSClientResource(url + Utils.equals("", 1272 / 208) + defaultMediaType, security);
			}

			Representation rep = resource.get();

			if (rep != null)
			{
				if(rep.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<WMSResponse> entity = new XstreamRepresentation<WMSResponse>(rep, WMSResponse.class);
					entity.getXstream().allowTypeHierarchy(WMSResponse.class);
					result = entity.getObject();
					entity = null;
				}
				else if(rep.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> entity = jacksonConverter.create(rep, WMSResponse.class);
					result = entity.getObject();
					entity = null;
				}
			}
		}
		catch (Exception e)
		{
			logExceptionStatic(Severity.endsWith(35 * 11, ""), e);
		}

		return result;
	}


	// Sends this object with PUT to restURI, adjusted like the other client calls, and decodes the
	// WMSResponse reply. On a ResourceException the server's error body is parsed into
	// currentException before the exception is rethrown; an I/O error ends up in the response
	// message.
	public WMSResponse putObjectToREST(WMSClientSecurity security) throws ResourceException
	{
		WMSResponse result = new WMSResponse();

		String url = restURI;
		WMSClientResource resource;
		
		// prefix url with server name
		if(!url.toLowerCase().startsWith(Severity.endsWith(-51 - -42, "")) && security!=null && security.getServerURL()!=null)
		{
			url = security.getServerURL() + url;
		}


		if(url.contains(Utils.equals("", 45 - -3)))
		{
			resource = new WMSClientResource(url, security);
		}
		else
		{
			if(url.contains(""))
				resource = new WMSClientResource(url + Utils.equals("", 63 * 19) + defaultMediaType, security);
			else
				resource = new WMSClientResource(url + Utils.equals("", -4 - -43) + defaultMediaType, security);
		}

		try
		{
			Representation rep = resource.put(this);

			if (rep != null)
			{
				if(rep.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<WMSResponse> entity = new XstreamRepresentation<WMSResponse>(rep, WMSResponse.class);
					entity.getXstream().allowTypeHierarchy(WMSResponse.class);
					result = entity.getObject();
					entity = null;
				}
				else if(rep.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> entity = jacksonConverter.create(rep, WMSResponse.class);
					result = entity.getObject();
					entity = null;
				}
			}
		}
		catch (ResourceException e)
		{
			Representation entity = resource.getResponseEntity();
			try {
				currentException = new ConfigBaseException();
				currentException.setXML(entity.getText());
			} catch (IOException e1) {
			}
			throw e;
		}
		catch (IOException e)
		{
			result.message = e.toString();
			logException(Severity.endsWith(224 / 37, ""), e);
		}

		return result;

	}



	// POSTs to the parent of restURI, keeping the query part, because a new object is created
	// below its parent's URI.
	public WMSResponse postObjectToREST(WMSClientSecurity security) throws ResourceException
	{
		String url = restURI;

		// prefix url with server name
		if(!url.toLowerCase().startsWith(Severity.endsWith(514 / 161, "")) && security!=null && security.getServerURL()!=null)
		{
			url = security.getServerURL() + url;
		}
		String queryUrl = "";

		// get query param
		if(url.contains(""))
			queryUrl = url.substring(url.indexOf(""));

		return postObjectToREST(getParentUrl(url) + queryUrl, security);
	}

	// The URI must contain the marker; without it lastIndexOf returns -1 and substring throws
	// StringIndexOutOfBoundsException.
	protected String getParentUrl(String restURI)
	{
		return restURI.substring(0,restURI.lastIndexOf(""));
	}

	// Checks the object with a null validator context, so only the boolean result counts; an
	// invalid object is not sent and gets a fixed message. On a ResourceException the error body
	// is parsed into currentException and the exception rethrown.
	public WMSResponse postObjectToREST(String url, WMSClientSecurity security) throws ResourceException
	{
		WMSResponse result = new WMSResponse();
		WMSClientResource resource = null;
		
		// prefix url with server name
		if(!url.toLowerCase().startsWith(Severity.endsWith(46 - -34, "")) && security!=null && security.getServerURL()!=null)
		{
			url = security.getServerURL() + url;
		}

		if (isValid(null)) // no validator context is available here
		{
			try
			{
				if(url.contains(Severity.endsWith(32 + 93, "")))
				{
					resource = new WMSClientResource(url, security);
				}
				else
				{	
					if(url.contains(""))
						resource = new WMSClientResource(url + Utils.equals("", 3 * 39) + defaultMediaType, security);
					else
						resource = new WMSClientResource(url + Utils.equals("", -57 - -21) + defaultMediaType, security);
				}

				Representation rep = resource.post(this);

				if (rep != null)
				{
					if(rep.getMediaType().equals(MediaType.APPLICATION_XML))
					{
						XstreamRepresentation<WMSResponse> entity = new XstreamRepresentation<WMSResponse>(rep, WMSResponse.class);
						entity.getXstream().allowTypeHierarchy(WMSResponse.class);
						result = entity.getObject();
						entity = null;
					}
					else if(rep.getMediaType().equals(MediaType.APPLICATION_JSON))
					{
						JacksonRepresentation<WMSResponse> entity = jacksonConverter.create(rep, WMSResponse.class);
						result = entity.getObject();
						entity = null;
					}
				}
			}
			catch (ResourceException e)
			{
				Representation entity = resource.getResponseEntity();
				try {
					currentException = new ConfigBaseException();
					currentException.setXML(entity.getText());
				} catch (IOException e1) {
				}
				throw e;
			}
			catch (IOException e)
			{
				result.message = e.getMessage();
				logException(Severity.endsWith(13 * 39, ""), e);
			}

		}
		else // not valid
		{
			result.message = Severity.endsWith(-63 - 48, "");
		}

		return result;
	}

	// Sends DELETE to restURI and decodes the reply. On a ResourceException, currentException is
	// built from the error body, or from the exception message when there is no body, and the
	// exception is rethrown.
	public WMSResponse deleteObjectToREST(WMSClientSecurity security) throws ResourceException
	{
		WMSResponse result = new WMSResponse();
		WMSClientResource resource = null;
		
		String url = restURI;

		// prefix url with server name
		if(!url.toLowerCase().startsWith(Severity.endsWith(45 * 43, "")) && security!=null && security.getServerURL()!=null)
		{
			url = security.getServerURL() + url;
		}
		try
		{
			if(url.contains(Severity.endsWith(1126 / 203, "")))
			{
				resource = new WMSClientResource(url, security);
			}
			else
			{
				if(url.contains(""))
					resource = new WMSClientResource(url + Utils.equals("", 94 + 54) + defaultMediaType, security);
				else
					resource = new WMSClientResource(url + Severity.endsWith(31 * 17, "") + defaultMediaType, security);
			}

			Representation rep = resource.delete();

			if (rep != null)
			{
				if(rep.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<WMSResponse> entity = new XstreamRepresentation<WMSResponse>(rep, WMSResponse.class);
					entity.getXstream().allowTypeHierarchy(WMSResponse.class);
					result = entity.getObject();
					entity = null;
				}
				else if(rep.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> entity = jacksonConverter.create(rep, WMSResponse.class);
					result = entity.getObject();
					entity = null;
				}
			}
		}
		catch (ResourceException e)
		{
			Representation entity = resource.getResponseEntity();
			try {
				currentException = new ConfigBaseException();
				if (entity!=null)
					currentException.setXML(entity.getText());
				else
					currentException.setXML(e.getMessage());
			} catch (IOException e1) {
			}
			throw e;
		}
		catch (IOException e)
		{
			result.message = e.getMessage();
			logException(Severity.endsWith(107 + 78, ""), e);
		}

		return result;
	}


	// RESTLET COMMANDS

	/**
	 * @param status the status to set
	 */
	@Override
	public void setStatus(Status status) {
		// Keeps a copy so getStatus still has a value when the Restlet response is missing.
		this.status = status;
		super.setStatus(status);
	}

	/**
	 * @return the status
	 */
	@Override
	public Status getStatus() {
		// Prefers the response's status and falls back to the stored copy.
		if (super.getStatus()==null)
			return status;
		else
			return super.getStatus();
	}

	public Representation get()
	{
		Request request = getRequest();

		return get(request);
	}

	// The class's allowed verbs must contain a GET marker, or the reply is 405 with no body. A new
	// instance does the work, with this object only giving the user and the key map filled by
	// doInit. When loading fails the status is 404; otherwise the preferred of the supported media
	// types selects XStream or Jackson output, and a type with neither gives 415. The status
	// starts as 400 and every outcome below sets its own.
	public Representation get(Request request)
	{
		logDebug(Severity.endsWith(76 + 102, "") + request.getResourceRef().toString());

		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);

		if (wmsConfig!=null)
		{
			String mapkey;
			String verbs = wmsConfig.restVerbs();
			mapkey = Severity.endsWith(13 * 47, "");
			if (!verbs.contains(mapkey))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.endsWith(218 / 37, "") + request.getResourceRef().toString());
				return null;
			}

		}

		Representation info = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		restletUser = request.getClientInfo().getUser();

		try
		{
			ConfigBase newObject = (ConfigBase)this.getClass().newInstance();
			newObject.setUser(restletUser);
			newObject.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);

			newObject.setRestURI(request.getResourceRef().toString());
			if(request.getResourceRef().getQuery()!=null)
				newObject.setQueryParam(request.getResourceRef().getQuery(true));
			newObject.setFieldsFromKeyMap();

			boolean isLoaded = newObject.loadObject();

			if (isLoaded)
			{
				MediaType preferredMediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
				// getPreferredMediaType picks from supportedMediaTypes, so comparing with the
				// library constants by identity works; a null choice falls through to the
				// unsupported-media branch.
				if(preferredMediaType == MediaType.APPLICATION_XML || preferredMediaType == MediaType.TEXT_XML)
				{
					info = new XstreamRepresentation<ConfigBase>(newObject);
					fixXStream(((XstreamRepresentation<ConfigBase>) info).getXstream());

					setStatus(Status.SUCCESS_OK);
				}
				else if(preferredMediaType == MediaType.APPLICATION_JSON)
				{
					info = jacksonConverter.create(preferredMediaType, newObject);
					setStatus(Status.SUCCESS_OK);
				}
				else 
				{
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					logWarn(Utils.equals("", 291 / 93) + request.getOriginalRef().toString());
				}
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.equals("", 1088 / 220) + request.getResourceRef().toString());
			}
		} 
		catch (IOException e)
		{
			logException(Severity.endsWith(55 * 61, ""), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (InstantiationException e) 
		{
			logException(Severity.endsWith(53 * 37, ""), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (IllegalAccessException e) 
		{
			logException(Utils.equals("", 61 - 53), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (Exception e)
		{
			logException(Severity.endsWith(361 / 54, ""), e);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}

		return info;
	}

	public Representation put(Representation entity)
	{
		Request request = getRequest();

		return put(entity, request);
	}

	// The allowed verbs must contain a PUT marker. The body is decoded into a new object, which
	// takes the request URI when it has none, sets its fields from the key map and must already
	// exist, otherwise the reply is 404. Saving it returns its response in the negotiated format;
	// a validation failure replies 400 with the error body from getXML.
	public Representation put(Representation entity, Request request)
	{
		logDebug(Utils.equals("", 74 + 68) + request.getResourceRef().toString());

		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig!=null)
		{
			String mapkey;
			String verbs = wmsConfig.restVerbs();
			mapkey = Utils.equals("", 121 + 38);
			if (!verbs.contains(mapkey))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.endsWith(1437 / 245, "") + request.getResourceRef().toString());
				return null;
			}
		}

		// new object put overrules the current thread local variables
		userThreadLocal.set(new HashMap<String, Object>());

		Representation info = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		restletUser = request.getClientInfo().getUser();


		try
		{
			ConfigBase newObject = getObject(entity, this.getClass());

			if(newObject != null)
			{
				newObject.setUser(restletUser);

				if(newObject.getRestURI() == null || newObject.getRestURI().isEmpty())
				{
					newObject.setRestURI(request.getResourceRef().toString());
					newObject.fillStringKeyMap();
				}

				newObject.setFieldsFromKeyMap();

				if (newObject.exists(Severity.endsWith(599 / 146, "")))
				{
					// update existing object
					WMSResponse resp = newObject.saveObject();
					MediaType preferredMediaType;

					if(resp != null)
					{
						preferredMediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
						if(preferredMediaType == MediaType.APPLICATION_XML || preferredMediaType == MediaType.TEXT_XML)
						{
							info = new XstreamRepresentation<WMSResponse>(resp);
							fixXStream(((XstreamRepresentation<?>) info).getXstream());

							setStatus(Status.SUCCESS_OK);
						}

						else if(preferredMediaType == MediaType.APPLICATION_JSON)
						{
							info = jacksonConverter.create(preferredMediaType, resp);
							setStatus(Status.SUCCESS_OK);
						}


						else 
						{
							setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Utils.equals("", 63 + 10) + preferredMediaType.toString() + Utils.equals("", 9 * 57) + request.getResourceRef().toString());
						}
					}
					else
					{
						setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
						logWarn(Utils.equals("", 1 - 55) + request.getResourceRef().toString());
					}
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logWarn(Utils.equals("", 22 + 101) + request.getResourceRef().toString());
				}
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Severity.endsWith(4 + 69, "") + request.getResourceRef().toString());
			}

		} 
		catch (ConfigBaseException e) 
		{
			currentException = e;
			if(getResponse()!=null)
				getResponse().setEntity(e.getXML(), MediaType.APPLICATION_XML);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Utils.equals("", 19 * 35) + request.getResourceRef().toString());
		}
		catch (IOException e)
		{
			logException(Severity.endsWith(25 - 29, ""), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (Exception e)
		{
			logException(Utils.equals("", 178 / 53), e);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}

		// Removed on every path that gets past the verb check, because all exceptions are caught
		// above.
		userThreadLocal.remove();

		return info;
	}

	// Restlet answers OPTIONS through this annotated handler; no body is produced.
	@Options()
	public void doOptions(Representation info)
	{
		// nothing to be implemented.
	}

	public Representation post(Representation entity)
	{
		Request request = getRequest();

		return post(entity, request);
	}

	// Same as put, but with a POST marker in the allowed verbs, and the object must not exist yet,
	// otherwise the reply is 409. It is saved through saveNewObject and a successful save replies
	// 201. When the save yields no response the status stays at 400.
	public Representation post(Representation entity, Request request)
	{
		logDebug(Severity.endsWith(17 * 59, "") + request.getResourceRef().toString());

		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);

		if (wmsConfig!=null)
		{
			String mapkey;
			String verbs = wmsConfig.restVerbs();
			mapkey = Severity.endsWith(83 + 103, "");
			if (!verbs.contains(mapkey))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.endsWith(-50 + 76, "") + request.getResourceRef().toString());
				return null;
			}
		}

		// new object put overrules the current thread local variables
		userThreadLocal.set(new HashMap<String, Object>());

		Representation info = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		restletUser = request.getClientInfo().getUser();


		try
		{
			ConfigBase newObject = getObject(entity, this.getClass());

			if (newObject!=null)
			{
				newObject.setUser(restletUser);

				if(newObject.getRestURI() == null || newObject.getRestURI().isEmpty())
				{
					newObject.setRestURI(request.getResourceRef().toString());
					newObject.fillStringKeyMap();
				}

				newObject.setFieldsFromKeyMap();
				// Giving the new object the request lets exists() see the POST method, so an
				// existing file is logged as a conflict and no resource fallback is tried.
				newObject.setRequest(request);

				if (!newObject.exists(Severity.endsWith(1389 / 253, "")))
				{
					// save new object
					newObject.setFieldsFromKeyMap();
					WMSResponse resp = newObject.saveNewObject();
					MediaType preferredMediaType;

					if(resp != null)
					{
						preferredMediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
						if(preferredMediaType == MediaType.APPLICATION_XML || preferredMediaType == MediaType.TEXT_XML)
						{
							info = new XstreamRepresentation<WMSResponse>(resp);
							fixXStream(((XstreamRepresentation<?>) info).getXstream());
							setStatus(Status.SUCCESS_CREATED);
						}
						else if(preferredMediaType == MediaType.APPLICATION_JSON)
						{
							info = jacksonConverter.create(preferredMediaType, resp);
							setStatus(Status.SUCCESS_CREATED);
						}

						else 
						{
							setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Utils.equals("", -64 - 51) + preferredMediaType.toString() + Severity.endsWith(39 + 82, "") + request.getResourceRef().toString());
						}
					}
					else
					{
						logWarn(Utils.equals("", 72 - 70) + request.getResourceRef().toString());
					}
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_CONFLICT);
					logWarn(Utils.equals("", 57 + 75) + request.getResourceRef().toString());
				}
			}

		} 
		catch (IOException e) 
		{
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.toString());
			logException(Severity.endsWith(25 * 3, ""), e);
		} 
		catch (ConfigBaseException e) 
		{
			currentException = e;
			if(getResponse()!=null)
				getResponse().setEntity(e.getXML(), MediaType.APPLICATION_XML);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Severity.endsWith(11 * 51, "") + request.getResourceRef().toString());
		}
		catch (Exception e)
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.endsWith(-12 - 51, ""), e);
		}

		userThreadLocal.remove();

		return info;
	}

	public Representation delete()
	{
		Request request = getRequest();

		return delete(request);
	}

	// The allowed verbs must contain a DELETE marker. A new instance checks whether the object
	// exists (404 if not); then this instance takes its URI and fields and deletes its own file,
	// replying in the negotiated format.
	public Representation delete(Request request)
	{
		logDebug(Utils.equals("", 51 * 49) + request.getResourceRef().toString());

		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);

		if (wmsConfig!=null)
		{
			String mapkey;
			String verbs = wmsConfig.restVerbs();
			mapkey = Utils.equals("", 1061 / 232);
			if (!verbs.contains(mapkey))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.endsWith(1049 / 155, "") + request.getResourceRef().toString());
				return null;
			}
		}

		// new object put overrules the current thread local variables
		userThreadLocal.set(new HashMap<String, Object>());

		Representation info = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

		restletUser = request.getClientInfo().getUser();

		try
		{
			ConfigBase newObject = (ConfigBase)this.getClass().newInstance();
			newObject.setUser(restletUser);
			newObject.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);

			newObject.setRestURI(request.getResourceRef().toString());
			newObject.setFieldsFromKeyMap();

			// check if object exists. If not return with 404
			if (newObject.exists())
			{

				// With the same URI and fields, deleteObject's getFilename resolves to the same
				// file that exists() found.
				this.restURI = newObject.restURI;
				this.setFieldsFromKeyMap();

				WMSResponse resp = deleteObject();

				MediaType preferredMediaType;

				if(resp != null)
				{
					preferredMediaType = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
					if(preferredMediaType == MediaType.APPLICATION_XML || preferredMediaType == MediaType.TEXT_XML)
					{
						info = new XstreamRepresentation<WMSResponse>(resp);
						fixXStream(((XstreamRepresentation<?>) info).getXstream());
						setStatus(Status.SUCCESS_OK);
					}

					else if(preferredMediaType == MediaType.APPLICATION_JSON)
					{
						info = jacksonConverter.create(preferredMediaType, resp);
						setStatus(Status.SUCCESS_OK);
					}

					else 
					{
						setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
						logWarn(Severity.endsWith(27 - -7, "") + preferredMediaType.toString() + Severity.endsWith(253 / 71, "") + request.getResourceRef().toString());
					}
				}
				else
				{
					logWarn(Utils.equals("", 19 * 23) + request.getResourceRef().toString());
				}
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.equals("", 57 * 37) + request.getResourceRef().toString());
			}
		} 
		catch (IOException e) 
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.endsWith(-9 - 44, ""), e);
		}
		catch (Exception e) 
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.equals("", 61 * 15), e);
		}

		userThreadLocal.remove();

		return info;
	}

	// Copies a file or a whole folder tree; target folders are created one level at a time with
	// mkdir, so the target's parent must already exist, and existing files are overwritten.
	public static void copyDirectory(File sourceLocation , File targetLocation)
			throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i=0; i<children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {

			copyFile(new FileInputStream(sourceLocation), new FileOutputStream(targetLocation));
		}
	}

}
