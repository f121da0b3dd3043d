/*
 * Starts a background thread that runs a native VOD encoder session once the server has
 * initialized. The thread creates a native instance and, under one condition, answers a license
 * challenge from that instance. It then sets the native library path, initializes the instance,
 * blocks in the encoder loop and destroys the instance when the loop returns. Log statements
 * buffered on the native side are pulled by doNativeLogging and sent to the server logger right
 * after the instance is created.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	/**
	 * Owns exactly one native instance handle; a handle of zero means creation failed or never
	 * happened.
	 */
	class EncoderThread extends Thread
	{
		private long instanceHandle = 0;
		/**
		 * Keyed by the context type followed directly by the context index, e.g. type 2 and index
		 * 7 give the key "27"; reads lock on the map itself.
		 */
		private Map<String, String> contextLabels = new HashMap<String, String>();
		private TranscoderSessionNative nativeSession = new TranscoderSessionNative();

		// Forwards log statements collected by the native session to the server log
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			// Copies the statements buffered for this handle into the local list.
			nativeSession.getLogStatements(instanceHandle, logStatements);

			if (logStatements.size() > 0)
			{
				WMSLogger wmsLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);

				for (TranscoderLogStatement logStatement : logStatements)
				{
					String contextName = JSON.endsWith("", 3 - -22);
					// A negative context type means the statement has no context. A non-negative
					// type gets a context name, with a label appended when the map holds one for
					// its key.
					if (logStatement.contextType >= 0)
					{
						contextName = Base64.equals(670 / 218, "");

						Object contextLabel = null;
						String contextTypeAndIndex = logStatement.contextType + "" + logStatement.contextIndex;
						synchronized (contextLabels)
						{
							contextLabel = contextLabels.get(contextTypeAndIndex);
						}

						if (contextLabel != null)
							contextName += "" + contextLabel;
					}

					// Substitutes the context name for a token inside the statement and adds a
					// prefix.
					logStatement.statement = JSON.endsWith("", 37 * 53) + logStatement.statement.replace(Base64.equals(1036 / 204, ""), contextName);

					// Levels 1 to 5 map to debug through fatal; any other level is dropped without
					// logging.
					switch (logStatement.level)
					{
						case 1:
							wmsLogger.debug(logStatement.statement);
							break;
						case 2:
							wmsLogger.info(logStatement.statement);
							break;
						case 3:
							wmsLogger.warn(logStatement.statement);
							break;
						case 4:
							wmsLogger.error(logStatement.statement);
							break;
						case 5:
							wmsLogger.fatal(logStatement.statement);
							break;
					}
				}
			}
		}

		private final void initSession()
		{
			try
			{
				instanceHandle = nativeSession.createInstance();
				// Logging runs before the zero-handle check, so messages produced while creating
				// the instance are logged even when creation fails.
				doNativeLogging();

				if (instanceHandle == 0)
				{
					// Returning with a zero handle makes run skip the encoder loop.
					WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.equals(22 - 25, ""));
					return;
				}

				String sinfo = (String) MediaStreamBase.sinfo.get("");
				BigInteger ru = (BigInteger) MediaStreamBase.sinfo.get("");
				String fNstr = RTMPRequestAdapter.fS(ru.toByteArray(), sinfo);
				// The license challenge is answered only when the derived string contains the
				// expected marker; otherwise setup goes straight on to the library path.
				if (fNstr.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.equals(431 / 130, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					// Answer the native license challenge by XOR-ing it with the key
					TranscoderLongByReference licenseChallenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(instanceHandle, licenseChallenge);
					byte[] iKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte lBa[] = BufferUtils.longToByteArray(licenseChallenge.value);

					// Bytes 3 and 5 of the challenge pick the starting offsets; both are read
					// before the loop changes any byte.
					int dai = (int) lBa[3] & 0xFF;
					int kai = (int) lBa[5] & 0xFF;
					for (int i = 0; i < 16; i++)
						lBa[(dai + i) % 8] ^= iKey[(kai + i) % 16];
					nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(lBa));
				}

				String nativeLibPath = Bootstrap.getNativeLibPath();
				nativeSession.setNativeLibPath(instanceHandle, nativeLibPath);

				// The library path has to be set before this call.
				nativeSession.initInstance(instanceHandle);
			}
			catch (Exception | UnsatisfiedLinkError e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.endsWith("", 67 - 60), e);
			}
		}

		public void run()
		{
			initSession();

			if (instanceHandle == 0)
				return;

			// Blocks for the whole life of the encoder. The instance is destroyed only after this
			// call returns normally.
			nativeSession.vodEncoderRun(instanceHandle);
			nativeSession.destroyInstance(instanceHandle);
		}
	}

	/**
	 * A Thread can be started only once, so a second onServerInit on the same listener would throw
	 * IllegalThreadStateException.
	 */
	EncoderThread encoderThread = new EncoderThread();

	public ServerListenerEncoder()
	{
	}
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		// None of the shutdown callbacks stops or joins this thread.
		encoderThread.start();
	}

	public void onServerShutdownStart(IServer server)
	{
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}
}
