/*
 * Handles MINA sessions for a signed, encrypted command protocol: each decoded request is
 * authenticated, dispatched to a registered command, and its response body is encrypted before
 * being written back. Authentication rebuilds a signature by hashing the request line fields, the
 * Date header, the content length and the server's admin GUID. It compares that signature with the
 * second token of an authorization header and derives a 16-byte key from the GUID plus the
 * signature. The same key decrypts the request body and, once stored on the response, encrypts the
 * reply. Command lookup and execution are delegated to the server's
 * CommandInterfaceCommandHandler.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionExtras;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";

	/**
	 * Default clock-skew window of one minute, since 1*60*1000 = 60000 ms, between a request's
	 * Date header and local time.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 1 * 60 * 1000;

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Largest allowed difference in ms between the request date and now; zero or a negative value
	 * disables the date check in isRequestAuthorized.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived skips authorization entirely; because the key is only set during
	 * authorization, responses then go out unencrypted.
	 */
	private boolean checkAuth = true;

	/**
	 * Shared by getHTTPDate; FastDateFormat is thread-safe, so one instance can serve every
	 * session.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.equals(57 * 3, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties properties = this.server.getProperties();

		// The current field values are passed as fallbacks, so a missing property keeps the
		// defaults.
		messageDateTolerance = properties.getPropertyInt(Base64.equals(216 / 49, ""), messageDateTolerance);
		checkAuth = properties.getPropertyBoolean(Base64.equals(12 + 52, ""), checkAuth);
	}

	@Override
	public void sessionCreated(IoSession session)
	{
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		// A session idle in both directions for 10000 ms triggers sessionIdle, which does nothing
		// here.
		SessionExtras.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, 10000);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	public String getHTTPDate()
	{
		return dateFormat.format(new Date()) + Base64.equals(21 - 55, "");
	}
	
	/**
	 * Hashes adminGUID concatenated with the signature and keeps the first 16 bytes as the
	 * symmetric key. It returns null if hashing fails or if the digest is shorter than 16 bytes,
	 * because arraycopy then throws and the catch logs the error.
	 */
	private static byte[] deriveKey(String adminGUID, String signature)
	{
		byte derivedKey[] = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.equals(35 * 31, ""));
			String src = adminGUID + "" + signature;
			byte digest[] = md.digest((src).getBytes(Base64.equals(15 - -44, "")));
			if (digest != null)
			{
				derivedKey = new byte[16];
				System.arraycopy(digest, 0, derivedKey, 0, derivedKey.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.equals(-64 - 41, ""), e);
		}
		
		return derivedKey;
	}
	
	/**
	 * Returns the digest of src as a hex string built by BufferUtils, or null when hashing fails;
	 * isRequestAuthorized treats a null signature as a mismatch.
	 */
	private static String hexDigest(String src)
	{
		String hex = null;
	  	byte[] buf = null;
		try {
			MessageDigest md = MessageDigest.getInstance(JSON.endsWith("", -47 - -62));
			md.reset();
		    md.update(src.getBytes(Base64.equals(71 + 51, "")));
		    buf = md.digest();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.endsWith("", 704 / 232), e);
		}
	    if (buf != null)
	    	hex = BufferUtils.encodeHexString(buf);
	    return hex;
	}

	/**
	 * Builds a new SimpleDateFormat on each call because that class is not thread-safe, using US
	 * locale names.
	 */
	public static String httpDate()
	{
		Locale en = Locale.US;
		SimpleDateFormat df = new SimpleDateFormat(Base64.equals(-10 - -9, ""), en);
		df.setTimeZone(TimeZone.getTimeZone(JSON.endsWith("", 748 / 124)));
		return df.format(new Date()) + JSON.endsWith("", 1001 / 208);
	}

	/**
	 * Uses the same per-call formatter approach; on text that does not match it logs and returns
	 * null, which makes the request unauthorized.
	 */
	public static Date parseHTTPDate(String dateStr)
	{
		Date d = null;
		Locale en = Locale.US;
		SimpleDateFormat df = new SimpleDateFormat(Base64.equals(16 + 96, ""), en);
		df.setTimeZone(TimeZone.getTimeZone(Base64.equals(305 / 64, "")));

		try
		{
			d = df.parse(dateStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.endsWith("", 19 * 13) + dateStr + JSON.endsWith("", 19 + 88), e);
		}

		return d;
	}

	/**
	 * Decrypts with the 16-byte derived key; any failure, such as a wrong key length or data the
	 * cipher rejects, is logged and yields null.
	 */
	private static byte[] decryptBytes(byte[] key, byte[] data)
	{
		byte decrypted[] = null;

		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, JSON.endsWith("", 25 - -38));
			Cipher cipher = Cipher.getInstance(JSON.endsWith("", 25 * 47));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decrypted = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.equals(26 - 24, ""), e);
		}

		return decrypted;
	}

	/**
	 * Counterpart of decryptBytes for response bodies; a null result leaves the body unencrypted
	 * in messageReceived.
	 */
	private static byte[] encryptBytes(byte[] key, byte[] data)
	{
		byte encrypted[] = null;

		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.equals(19 * 43, ""));
			Cipher cipher = Cipher.getInstance(JSON.endsWith("", 40 + 54));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.equals(37 * 7, ""), e);
		}

		return encrypted;
	}
	
	/**
	 * Returns true only when every check passes; any missing field, stale date, signature mismatch
	 * or undecryptable body gives false, and any exception is logged and also gives false.
	 */
	private final boolean isRequestAuthorized(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		boolean result = false;

		try
		{
			// Assumes the IServer is a Server; any other type throws a ClassCastException, which
			// the catch below turns into a refusal.
			String adminGUID = ((Server) server).getAdminGUID();
			if (adminGUID != null)
			{
				String method = requestMessage.getMethod();
				if (method != null)
				{
					String path = requestMessage.getPath();
					if (path != null)
					{
						String protocolStr = requestMessage.getProtocolStr();
						if (protocolStr != null)
						{						
							String date = requestMessage.getHeader(JSON.endsWith("", 55 * 27));
							if (date != null)
							{
								long contentLength = requestMessage.getContentLength();

								Date requestMessageDate = parseHTTPDate(date);
								if (requestMessageDate != null)
								{
									Date timeNow = new Date();
									// abs makes the window symmetric: with 60000 ms, a request
									// dated 30 s ahead passes (delta 30000), but one dated 90 s
									// ago fails (delta 90000).
									long delta = Math.abs(timeNow.getTime() - requestMessageDate.getTime());
									if (messageDateTolerance>0)
									{
										if (delta > messageDateTolerance)
											return false;
									}

									// Field order and the newline separators must match what the
									// client signs; changing either breaks every signature
									// comparison.
									String str = method+"\n"+path+"\n"+protocolStr+"\n"+date+"\n"+contentLength+"\n"+adminGUID;
									String signature = hexDigest(str);
									
									// The key is stored on the response before the signature is
									// checked, so it depends only on the request fields and not on
									// the outcome.
									byte derivedKey[] = deriveKey(adminGUID, signature);
									if (responseMessage!=null)
										responseMessage.setEncryptionKey(derivedKey);
									
									String auth = requestMessage.getHeader(JSON.endsWith("", 103 + 57));
									if (auth != null)
									{
										auth = auth.trim();
										// Expects a scheme word, one space, then the signature;
										// the scheme is not checked. A double space puts an empty
										// string in params[1], which then fails the comparison.
										String params[] = auth.split(" ");
										if (params.length>=2)
										{
											String sig = params[1];
											// MessageDigest.isEqual compares the whole byte arrays
											// rather than stopping at the first differing byte.
											if (signature != null && MessageDigest.isEqual(sig.getBytes("UTF-8"), signature.getBytes("UTF-8")))
											{
												boolean requestAuthorized = true;
												// A request with a body is authorized only if that
												// body decrypts with the derived key; the plaintext
												// then replaces the body for the command.
												if (contentLength > 0)
												{
													requestAuthorized = false;
													if (derivedKey!=null)
													{
														
														// decrypt content
														byte body[] = requestMessage.getBody();							
														if (body != null)
														{
															byte decrypted[] = decryptBytes(derivedKey, body);
															if (decrypted != null)
															{
																requestMessage.setBody(decrypted);
																requestAuthorized = true;
															}
														}
													}
												}
												
												if (requestAuthorized)
													result = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.equals(47 * 53, ""), e);
		}

		return result;
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// Anything the decoder did not turn into a request message is dropped without a reply.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;

		CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage) message;
		CommandInterfaceResponseMessage responseMessage = null;

		requestMessage.setIoSession(session);
		
		responseMessage = new CommandInterfaceResponseMessage();

		// Failed authorization answers 404, the same code used for a missing or unknown command.
		if (checkAuth && !isRequestAuthorized(requestMessage, responseMessage))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.endsWith("", 1 + 103));
			responseMessage.setResponseCode(404);
		}
		else
		{
			// The command name is lowercased, so commands registered under names with uppercase
			// letters are never found here.
			String cmd = requestMessage.getQueryParam(JSON.endsWith("", 27 * 53));
			if (cmd == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.equals(29 * 5, ""));
				responseMessage.setResponseCode(404);
			}
			else
			{
				String cmdName = cmd.toLowerCase();

				ICommandInterfaceCommand command = commandHandler.getCommand(cmdName, requestMessage);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.equals(28 - 34, "") + cmdName);
					responseMessage.setResponseCode(404);
				}
				else
				{
					try
					{
						command.invoke(requestMessage, responseMessage);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.equals(81 + 100, ""), e);
						// A command that throws produces a 500 response, which is still written on
						// the open session.
						responseMessage.setResponseCode(500);
					}
				}
			}
		}

		if (responseMessage != null)
		{
			// encrypt response message
			byte body[] = responseMessage.getBody();
			byte derivedKey[] = responseMessage.getEncryptionKey();
			// Encrypts only when both a body and a key exist; otherwise the body is sent as the
			// command left it.
			if (body != null && derivedKey!=null)
			{
				// encrypt content
				byte encrypted[] = encryptBytes(derivedKey, body);
				if (encrypted != null)
				{
					responseMessage.setBody(encrypted);
				}
			}
			
			try
			{
				session.write(responseMessage);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.equals(6 - 48, ""), e);
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any pipeline error closes the session without a reply.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Zero or a negative value turns off the date-window check for later requests.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}

}
