package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Process-wide defaults and helpers: locale/time zones, ${name} expansion, NTP time and the
 * optional BouncyCastle security provider.
 */
public class SystemUtils
{
	/**
	 * These are captured once at class load, so later changes to the JVM defaults are not seen
	 * here.
	 */
	public static final Locale defaultLocale = Locale.getDefault();
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	/** seconds from the NTP epoch (1900-01-01) to the Unix epoch */
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	/**
	 * Registers the BouncyCastle provider when its jar is on the class path; the JDK providers are
	 * used otherwise.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		try
		{
			// The class is loaded reflectively so this compiles and runs without BouncyCastle on
			// the class path.
			Class<?> providerClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Provider provider = (Provider)providerClass.getDeclaredConstructor().newInstance();
			// Checked by name so that repeated calls do not register the provider twice.
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
		}
		catch (Throwable e)
		{
			// not available: the JDK's own providers are used
		}
	}

	/** expands ${name} from the system properties and then the environment */
	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Expands ${name} from vars (keys given either as name or as ${name}), then the system
	 * properties, then the environment; unknown names stay as they are.
	 */
	public static String expandEnvironmentVariables(String str, Map<String, ?> vars)
	{
		if (str == null)
			return null;

		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (pos < str.length())
		{
			int start = str.indexOf("${", pos);
			if (start < 0)
				break;
			int end = str.indexOf('}', start + 2);
			// An unclosed ${ stops expansion, and the rest is copied unchanged.
			if (end < 0)
				break;
			sb.append(str, pos, start);
			String name = str.substring(start + 2, end);
			String value = lookupVariable(name, vars);
			if (value != null)
				sb.append(value);
			else
				sb.append(str, start, end + 1);
			// Scanning resumes after the brace, so an expanded value is not expanded again: ${a}
			// with a=${b} yields ${b}.
			pos = end + 1;
		}
		sb.append(str.substring(pos));
		return sb.toString();
	}

	private static String lookupVariable(String name, Map<String, ?> vars)
	{
		if (vars != null)
		{
			Object value = vars.get(name);
			if (value == null)
				value = vars.get("${" + name + "}");
			if (value != null)
				return value.toString();
		}
		String value = System.getProperty(name);
		if (value == null)
			value = System.getenv(name);
		return value;
	}

	/** a time in milliseconds since the Unix epoch as a 64-bit NTP timestamp (32.32 fixed point) */
	public static long toNTPTime(long timecode)
	{
		long seconds = timecode / 1000 + NTP_EPOCH_OFFSET;
		// Milliseconds become a fraction of 2^32: 500 ms gives 0x80000000.
		long fraction = ((timecode % 1000) << 32) / 1000;
		return (seconds << 32) | (fraction & 0xffffffffL);
	}
}
