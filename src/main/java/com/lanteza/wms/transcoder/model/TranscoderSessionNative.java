/*
 * Loads the transcoder's native libraries once, when the class is first initialized, and declares
 * the Java side of the JNI interface to them. The static block first reads a list file in the
 * native library directory. It then reads each file there that passes a name filter, and loads
 * every library path named in these files with System.load. Last, it calls nativeInitialize on a
 * throwaway instance. Missing files, I/O problems and link errors are logged, not thrown, so class
 * initialization completes even when nothing loads. The other members are native entry points and
 * numeric constants for sample buffer sizes, decode-result flags and H264_ type codes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

public class TranscoderSessionNative {

	/**
	 * Per-codec sample buffer sizes: AAC uses 1024, while MP3, G711, Speex and AC3 each use 2048.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;

	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;

	public static final long G711_SAMPLEBUFFER_SIZE = 2048;

	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;
	
	public static final long CODEC_IMPL_DEFAULT = 0;

	/**
	 * Each decode-result value is a distinct single bit (1, 2, 4 up to 0x40), so one result can
	 * carry several flags and is tested with a bitwise AND. For example, FRAMEDONE | FRAMEVALID is
	 * 0x5, and 0x5 & DECODERESULT_FRAMEREADY is 0.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x00000001;
	public static final long DECODERESULT_FRAMEREADY = 0x00000002;
	public static final long DECODERESULT_FRAMEVALID = 0x00000004;
	public static final long DECODERESULT_FRAMESKIP = 0x00000008;
	public static final long DECODERESULT_FRAMEERROR = 0x00000010;
	public static final long DECODERESULT_SEQHEADER = 0x00000020;
	public static final long DECODERESULT_ERROR = 0x00000040;

	/**
	 * The H264_ codes run consecutively from 0 to 26, with H264_LAST_H264_TYPE one past the last
	 * at 27. H264_HD_DVD_BD_MV sits apart at 64, outside that run.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;
	public static final long H264_HD_DVD_BD_MV = 64;
    
	/**
	 * Read and cleared only while holding loadLock, so the loading sequence below runs at most
	 * once.
	 */
	private static boolean loadPending = true;
	private static Object loadLock = new Object();
	
	static
	{
		synchronized (loadLock)
		{
			if (loadPending)
			{
				// Cleared before any loading starts, so a failed attempt is never retried; a later
				// pass would skip straight past the block.
				loadPending = false;
				String nativeLibPath = Bootstrap.getNativeLibPath();
				try{
					// The list file is found by joining nativeLibPath with a name returned by a
					// helper. If it is absent, only a warning is logged and the directory scan
					// below still runs.
					File f = new File(nativeLibPath + "" + Base64.equals(9 * 29, ""));
					if (!f.exists())
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.endsWith("", 45 * 47) + nativeLibPath);
					else
						loadLibrariesFromList(nativeLibPath, f);
				
					// Runs whatever the list-file step did, so libraries named in matching files
					// still load when the main list is missing.
					File nativeLibPathFile = new File(nativeLibPath);
					if (nativeLibPathFile.exists())
					{
						File libList[] = nativeLibPathFile.listFiles(new FilenameFilter()
						{ 
						   public boolean accept(File dir, String filename)
							   { 
								   // Lowercasing with Locale.ENGLISH makes the suffix match
								   // case-insensitive and independent of the default locale, whose
								   // case rules can differ.
								   String fileNameLC = filename.toLowerCase(Locale.ENGLISH);
								   // Accepts names ending in one helper-supplied suffix, except
								   // one helper-supplied name.
								   if (fileNameLC.endsWith(JSON.endsWith("", 37 * 5)) && !fileNameLC.equals(Base64.equals(41 * 33, "")))
								   	return true; 
								   return false;
							   } 
						} );
						// If listFiles returns null, this loop throws NullPointerException, which
						// the catch below logs before nativeInitialize is still attempted.
						for(File lib : libList)
						{
							// Directories whose names pass the filter are skipped, because only
							// regular files can be read as lists.
							if (!lib.isDirectory())
								loadLibrariesFromList(nativeLibPath, lib);
						}
					}
				}
				catch(Exception e)
				{
					// Only Exception is caught here. Errors from loading never reach this point,
					// because loadLibrariesFromList catches every Throwable itself.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.endsWith("", 93 + 11) + nativeLibPath);
				}
					
				// The native methods are instance methods, so a temporary instance is needed just
				// to call nativeInitialize.
				TranscoderSessionNative nativeInst = new TranscoderSessionNative();
				try
				{
					nativeInst.nativeInitialize();
				}
				catch(UnsatisfiedLinkError e)
				{
					// Logged instead of rethrown, so class initialization succeeds. Any later
					// native call on an unlinked method then throws UnsatisfiedLinkError at that
					// call.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error("TranscoderSessionNative: native transcoder library not loaded, transcoding is not available: " + nativeLibPath);
				}
			}
		}
	}
	
	/**
	 * Reads f line by line and loads each named library with System.load in file order, so an
	 * earlier line's library is loaded before later ones. Each line is trimmed. Empty lines and
	 * lines matching the skip test are passed over. A line passing the second prefix test is used
	 * as the full path; any other line is appended to nativeLibPath. A missing library or a failed
	 * load logs a warning and moves to the next line. An error while opening or reading f ends the
	 * loop.
	 */
	private static void loadLibrariesFromList(String nativeLibPath, File f)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(JSON.endsWith("", 19 + 67) + f.getAbsolutePath());
		
		BufferedReader bufferReader = null;
		String line;
		try
		{
			bufferReader = new BufferedReader(new FileReader(f));
			// readLine returns null at end of file, which ends the loop.
			while ((line = bufferReader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				String libFullPath;
				if (line.startsWith(""))
					libFullPath = line;
				else
					libFullPath = nativeLibPath + ""  + line;
				
				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.equals(34 - 14, "") + libFullPath);
				
				File l = new File(libFullPath);					
				try
				{
					// Checking existence first gives a plain warning for a missing path instead of
					// the UnsatisfiedLinkError that System.load would throw.
					if (!l.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.equals(848 / 156, "") + libFullPath);
						continue;
					}
					
					// System.load requires an absolute path and throws UnsatisfiedLinkError, an
					// Error, when loading fails. That is why the catch below takes Throwable and
					// not Exception.
					System.load(libFullPath);
				}
				catch(Throwable t)
				{
					// The failure is logged with its cause and the loop continues, so one bad
					// entry does not stop the remaining libraries from loading.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.endsWith("", 33 + 60) + nativeLibPath + "" + line, t);
				}
			}
		}
		catch(Throwable e)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.equals(63 * 19, ""), e);
		}

		// Reached after both a normal end and a caught failure, because the catch above takes
		// every Throwable. The null check covers the case where the FileReader constructor itself
		// failed.
		try{
			if (bufferReader != null)
				bufferReader.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.equals(1173 / 170, ""), e);
		}
	}

	/**
	 * Called once from the static block. Like every native method here, it throws
	 * UnsatisfiedLinkError at call time if no loaded library supplies it.
	 */
	public native long nativeInitialize();
	
	public native long createInstance();
	
	public native long destroyInstance(long instanceId);
	
	public native long getLicenseChallenge(long instanceId, TranscoderLongByReference challengeSize);
	
	public native long setLicenseResponse(long instanceId, long challengeSize);
	
	public native long setNativeLibPath(long instanceId, String path);
	
	public native long initInstance(long instanceId);
	
	/**
	 * Hands an array of input packets, the settings object and an output list to native code in
	 * one call.
	 */
	public native long vodTranscoderTranscodeFrames(long instanceId, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] frames, List<TranscoderPacket> outputFrames);
	
	public native long vodTranscoderGetCodecConfig(long instanceId, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket codecConfig);
	
	public native long vodEncoderRun(long instanceId);
	
	/**
	 * Overload of videoDecoderCreate that takes an extra gpuId1 argument; the next declaration
	 * omits it.
	 */
	public native long videoDecoderCreate(long instanceId, long type, long srcHND, long gpuId1);
	
	public native long videoDecoderCreate(long instanceId, long type, long srcHND);
	
	public native long videoDecoderBuffersCreate(long instanceId, long videoDecoderHND);
	
	public native long videoDecoderBufferGetVideoFrame(long instanceId, long videoDecoderHND, TranscoderNativeVideoFrame nativeObject);
	
	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceId, long videoDecoderBufferHND, TranscoderNativeVideoFrame videoFrame);
	
	public native long videoDecoderSetGPUID(long instanceId, long gpuID);

	/**
	 * Unlike videoDecoderCreate, this call and the following video decoder calls up to
	 * videoDecoderSetFrameSizeLimits take the decoder handle without an instance id.
	 */
	public native long videoDecoderApplyParameters(long videoDecoderHND);
	
	public native long videoDecoderSetParameterValues(long videoDecoderHND, TranscoderNativeParameterValue[] parameterValues);
	
	public native long videoDecoderGetParameterValues(long videoDecoderHND, TranscoderNativeParameterValue[] parameterValues);
	
	public native long videoDecoderInitialize(long videoDecoderHND);
	
	public native long videoDecoderDecodeCodecConfig(long videoDecoderHND, byte[] codecConfig, long codecConfigLength, long frameCount);
	
	public native long videoDecoderAddFrame(long videoDecoderHND, byte[] frameData, long frameDataLength, long flags, long dts, long pts);
	
	/**
	 * Two TranscoderLongByReference holders are passed alongside the decoder and frame buffer
	 * handles.
	 */
	public native long videoDecoderDecode(long videoDecoderHND, long videoFrameBufferHND, TranscoderLongByReference frameResult, TranscoderLongByReference frameCount);
	
	public native long videoDecoderGetFrame(long videoDecoderHND, long frameIndex, TranscoderLongByReference frameResult);
	
	public native long videoDecoderTransferFrame(long videoDecoderHND, long vdbh, long flags);
	
	public native long videoDecoderTransferFrameSingle(long videoDecoderHND, long vdbh, long pixListIdx, long vebh);
	
	/**
	 * Takes minimum and maximum width and height as four separate arguments, in the order
	 * minWidth, maxWidth, minHeight, maxHeight.
	 */
	public native long videoDecoderSetFrameSizeLimits(long videoDecoderHND, long minWidth, long maxWidth, long minHeight, long maxHeight);
	
	public native long videoEncoderBufferSetsCreate(long instanceId, long numBufferSets);

	public native long videoEncoderBufferAdd(long instanceId, long videoEncoderHND, long bufferSet, long frameWidth, long frameHeight, long downScaleFilter, TranscoderLongByReference bufferId);

	public native long videoEncoderBufferGetVideoFrame(long instanceId, long videoEncoderHND, long bufferId, TranscoderNativeVideoFrame nativeObject);
	
	public native long videoEncoderBufferSetOverlayVideoFrame(long instanceId, long videoEncoderHND, long bufferId, TranscoderNativeVideoFrame overlayVideoFrame);
	
	/**
	 * The crop, source rect, padding and destination rect calls take a long[]; its length is not
	 * checked on the Java side.
	 */
	public native long videoEncoderBufferSetCrop(long instanceId, long bufferId, long[] crop);
	
	public native long videoEncoderBufferSetSourceRect(long instanceId, long bufferId, long[] rect);

	public native long videoEncoderBufferSetPadding(long instanceId, long bufferId, long[] padding);
	
	public native long videoEncoderBufferSetDestinationRect(long instanceId, long bufferId, long[] rect);
	
	/**
	 * The encoder handle is passed through a TranscoderLongByReference and not returned as the
	 * long result.
	 */
	public native long videoEncoderAdd(long instanceId, long bufferSet, long videoEncoderCodec, TranscoderLongByReference videoEncoderHND);
	
	public native long videoEncoderSetDefaults(long instanceId, long videoEncoderHND, long width, long height);
	
	public native long videoEncoderSetBitrate(long instanceId, long videoEncoderHND, long bitrate);
	
	public native long videoEncoderSetFrameSize(long instanceId, long videoEncoderHND, long width, long height);
	
	public native long videoEncoderSetKeyFrameFollow(long instanceId, long videoEncoderHND, long keyFrameFollow);
	
	public native long videoEncoderSetFrameRate(long instanceId, long videoEncoderHND, double frameRate);
	
	public native long videoEncoderSetGPUID(long instanceId, long videoEncoderHND, long gpuID);
	
	public native long videoEncoderApplyParameters(long instanceId, long videoEncoderHND);

	public native long videoEncoderGetParameterValues(long instanceId, long videoEncoderHND, TranscoderNativeParameterValue[] parameterValues);
	
	public native long videoEncoderSetParameterValues(long instanceId, long videoEncoderHND, TranscoderNativeParameterValue[] parameterValues);
	
	public native long videoEncoderInitialize(long instanceId, long videoEncoderHND);
	
	public native long videoEncoderPreprocessFrame(long instanceId, long videoEncoderHND, long bufferId, long doConvert);
	
	public native long videoEncoderAddFrame(long instanceId, long videoEncoderHND, long bufferId, long pts, long encodeFlags);
	
	public native long videoEncoderGetEncodedFrames(long instanceId, long videoEncoderHND, List<TranscoderPacket> encodedFramesList);
	
	/**
	 * Two audioDecoderCreate overloads: this one takes sample rate and channel count, the next
	 * takes an extradata size.
	 */
	public native long audioDecoderCreate(long instanceId, long decoderCodec, long nSampleRate, long nChannels);
	
	public native long audioDecoderCreate(long instanceId, long decoderCodec, long nExtradataSize);
	
	public native long audioDecoderApplyParameters(long audioDecoderHND);
	
	public native long audioDecoderSetParameterValues(long decoderHND, TranscoderNativeParameterValue[] parameterValues);
	
	public native long audioDecoderGetParameterValues(long decoderHND, TranscoderNativeParameterValue[] parameterValues);
	
	public native long audioDecoderInitialize(long audioDecoderHND);
	
	public native long audioDecoderDecodeCodecConfig(long audioDecoderHND, byte[] zCodecConfig, long nCodecConfigSize, long codecConfigType);
	
	public native long audioDecoderIsFirstFrameDecoded(long audioDecoderHND);
	
	public native long audioDecoderDecodeFirstFrame(long audioDecoderHND, byte[] zFrameData, long nFrameDataSize, long nCodecDataSize);
	
	public native long audioDecoderDecodeFrame(long decoderHND, byte[] frameData, long frameDataSize, long mediaPacketFlags, long dts, long pts);
	
	public native long audioDecoderResetDecodedFrameState(long audioDecoderHND);

	public native long audioDecoderGetSampleRate(long decoderHND, TranscoderLongByReference sampleRate);
	
	public native long audioDecoderGetChannels(long decoderHND, TranscoderLongByReference channels);
	
	public native long audioDecoderBuffersCreate(long decoderHND, long audioDecoderBufferCount);
	
	/**
	 * Takes the buffer count together with samples and channels per buffer.
	 */
	public native long audioDecoderBuffersAllocate(long decoderHND, long audioDecoderBufferCount, long samplesPerBuffer, long channelsPerBuffer);

	/**
	 * The audio encoder methods name their first parameter sessionHND, where the video encoder
	 * methods use instanceId.
	 */
	public native long audioEncoderAdd(long sessionHND, long audioBufferHND, long audioEncoderCodec, TranscoderLongByReference audioEncoderHND);
	
	public native long audioEncoderSetSampleRate(long sessionHND, long audioEncoderHND, long sampleRate);
	
	public native long audioEncoderSetChannels(long sessionHND, long audioEncoderHND, long channels);	
	
	public native long audioEncoderSetQuality(long sessionHND, long audioEncoderHND, double encoderQuality);
	
	public native long audioEncoderSetBitrate(long sessionHND, long audioEncoderHND, long bitRate);	

	public native long audioEncoderApplyParameters(long sessionHND, long audioEncoderHND);

	public native long audioEncoderSetParameterValues(long sessionHND, long audioEncoderHND, TranscoderNativeParameterValue[] parameterValues);
	
	public native long audioEncoderGetParameterValues(long sessionHND, long audioEncoderHND, TranscoderNativeParameterValue[] parameterValues);

	public native long audioEncoderInitialize(long sessionHND, long audioEncoderHND);
	
	public native long audioEncoderGetHeaders(long sessionHND, long audioEncoderHND, List<TranscoderPacket> encodedFrames);

	public native long audioEncoderAddSampleBuffer(long sessionHND, long audioBufferHND, long audioEncoderHND, List<TranscoderPacket> encodedFrames);
	
	/**
	 * A list of TranscoderLogStatement objects is passed together with the session handle.
	 */
	public native long getLogStatements(long sessionHND, List<TranscoderLogStatement> logStatementList);
	
	public static final String TRANSCODER_LIST_FILENAME = "";
	public static final String TRANSCODER_LIST_EXTENSION = "";
}
