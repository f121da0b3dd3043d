/*
 * Static helpers for an HLS live packetizer. They hold the playlist tag strings and the
 * placeholder patterns used to build chunk, chunklist and subtitle names and URLs. They map stream
 * modes to and from chunk file extensions, read a chunk index back out of a file name, load
 * per-stream encryption settings from a key file, encrypt a chunk's blocks, and turn codec info
 * and durations into playlist values. getEncInfo builds the CupertinoEncInfo that encryptChunk2
 * uses to encrypt, and encryptChunk2 uses the static initProvider flag so that provider
 * registration is tried only on its first run; the other methods keep no state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utils class for static methods used to handle Cupertino/HLS file names, 
 * chunk encryption and formatting playlists.
 * 
 */
public class LiveStreamPacketizerCupertinoUtils
{
	// set until the security provider has been registered on first use
	public static boolean initProvider = true;
	
	public static final String CODEC_H264_ID = "";

	/** Line feed character. **/
	public static final String CRLF_STR = "\n";

	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * Carries EXTXVERSIONPLACEHOLDER literally, so replacing that placeholder with a number yields
	 * the complete version tag line.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:{ext-x-version}";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	
	public static final String PLAYLISTINDEPENDENTSEGMENTSSTR = "#EXT-X-INDEPENDENT-SEGMENTS";
	public static final String PLAYLISTIFRAMESONLY = "#EXT-X-I-FRAMES-ONLY";
	
	/** Sequence of the first media in the playlist. **/
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	
	/** Media item. **/
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	
	/** Cache activation. **/
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";

	public static final String AVAILABILITYSTR = "";
	
	public static final String PLAYLISTPLAYLISTTYPESTR = "#EXT-X-PLAYLIST-TYPE";

	public static final String PLAYLISTSTART = "";
	
	public static final String PLAYLISTBYTERANGE = "#EXT-X-BYTERANGE";
	
	public static final String PLAYLISTSTREAMINF = "";
	public static final String PLAYLISTIFRAMESTREAMINF = "#EXT-X-I-FRAME-STREAM-INF";

	public static final String PLAYLISTMEDIA = "";
	public static final String PLAYLIST_GROUPID_AUDIO = "audioGroup";
	public static final String PLAYLIST_GROUPID_VIDEO = "videoGroup";
	
	/**
	 * These placeholders appear literally inside URLPATTERN and the file-name patterns below;
	 * callers replace each one, typically with an empty string when the segment does not apply.
	 */
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}"; 
	public static final String RENDITIONPLACHOLDER = "{rendition}";
	public static final String LANGUAGEPLACHOLDER = "{language}";
	public static final String TITLEPLACHOLDER = "{title}";
	
	public static final String PLAYSTARTPLACEHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACEHOLDER = "{playSeek}";
	
	public static final String NGRPEPLACHOLDER = "";

	/**
	 * Both placeholders occur in ENCKEYSTR and ENCKEYSTRWITHIV, so the key line is produced by
	 * substituting the method and key URL into one of those templates.
	 */
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	
	public static final String SESSIONIDPLACEHOLDER = "{sessionid}";
	public static final String DVRPLACEHOLDER = "";
	public static final String SECURETOKENPLACEHOLDER = "{secureToken}";

	public static final String PARAMETERDELIMITERKEY = "_";
	
	public static final String DVRKEY = "";
	public static final String PLAYSTARTKEY = "";
	public static final String PLAYDURATIONKEY = "";
	public static final String PLAYSEEKKEY = "";
	public static final String SESSIONIDKEY = "";
	public static final String BITRATEKEY = "";
	public static final String NGRPKEY = "";
	public static final String AUDIOONLYKEY = "";
	public static final String VIDEOONLYKEY = "";
	public static final String KEYFRAMEONLYKEY = "";
	public static final String LANGUAGEIDKEY = "";
	public static final String SYSTEMLANGUAGEIDKEY = "";
	public static final String TITLEKEY = "";
	public static final String SECURETOKENKEY = "";

	/**
	 * The with-IV variant differs only by the trailing IV attribute and its {encIV} placeholder,
	 * which must also be replaced before the line is written.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCKEYURLSESSIONIDPLACEHOLDER = "{encKeySessionid}";
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:{playReadyHeader}";
	public static final String ENCPLAYREADYHEADERMSFT = "#EXT-X-PLAYREADYHEADER:{playReadyHeader}";

	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	
	/**
	 * Appended to a stream-inf line after the width and height placeholders are filled, e.g. 1280
	 * and 720 give ",RESOLUTION=1280x720".
	 */
	public static final String RESOLUTIONSTR = ",RESOLUTION={resolution-width}x{resolution-height}";
	
	public static final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";

	/**
	 * The optional segments always come in this fixed order; the media and chunklist patterns
	 * below reuse the same sequence behind a name prefix, so a name built from one pattern lines
	 * up with the others.
	 */
	public static final String FILENAMEBASEPATTERN = "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}";

	/**
	 * The "_{index}{ext}" tail is what chunkFilenameToIndex relies on: the index is the text
	 * between the last underscore and the last dot.
	 */
	public static final String MEDIAFILENAMEPATTERN = "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}_{index}{ext}";

	public static final String CHUNKLISTFILENAMEPATTERN = "{chunklistName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}{secureToken}";
	
	/**
	 * Absolute form of a chunk URL; URLPATTERN_RELATIVE keeps only the file name and query,
	 * resolved against the playlist's own location.
	 */
	public static final String URLPATTERN = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	
	public static final String URLPATTERN_RELATIVE="{filename}?{query}";
	
	public static final String ENCMETHOD_DEFAULT="AES-128";

	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
	public static final String SUBTITLEBASEPATTERN = "{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";
	public static final String SUBTITLELISTFILENAMEPATTERN = "{subtitlelistName}{sessionid}{bitrate}{language}{title}{playStart}{playDuration}{playSeek}{dvr}";

	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	public static final String DEFAULT_EXT = "";

	/**
	 * Each caption placeholder must be substituted per subtitle rendition; DEFAULT takes the value
	 * of {caption_is_default} as written by the caller.
	 */
	public static final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"{caption_group}\",NAME=\"{caption_name}\",DEFAULT={caption_is_default},FORCED=NO,URI=\"{caption_url}\",LANGUAGE=\"{caption_language_id}\"";
	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";
	
	/**
	 * Modes 2, 3 and 4 each get their own extension and every other mode, including 1, keeps the
	 * default chosen first; chunkFilenameToStreamMode performs the reverse lookup from a name.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext=JSON.endsWith("", 701 / 206);
		switch(streamMode)
		{
			case 2:
				ext=JSON.endsWith("", 61 * 23);
				break;
			case 3:
				ext=JSON.endsWith("", 36 - 29);
				break;
			case 4:
				ext=JSON.endsWith("", 13 * 61);
				break;			
		}
		
		return ext;
	}

	/**
	 * Returns -1 unless the name has an underscore followed later by a dot with a parsable long
	 * between them. Examples: "abc_17.dat" gives 17, "abc_17" gives -1 (no dot), "a.b_7" gives -1
	 * (the last dot sits before the underscore), "abc_.dat" gives -1 (empty text fails to parse).
	 */
	public static long chunkFilenameToIndex(String filename)
	{
		long ts=-1;
		int posUnderscore1=filename.lastIndexOf("_");
		if (posUnderscore1>=0)
		{
			int posDot=filename.lastIndexOf(".");
			if (posDot>=0 && posUnderscore1<posDot)
			{
				String sts=filename.substring(posUnderscore1+1, posDot);
				try
				{
					ts=Long.parseLong(sts);
				}
				catch(Exception e){}
			}
		}
		return ts;
	}
	
	// encrypts each block of the chunk with the given encryptor
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk,ICupertinoEncryptor cupertinoEncryptor)
	{
		// With a null encryptor, or one that does not encrypt whole chunks, the chunk is left
		// untouched with its original blocks.
		if (cupertinoEncryptor!=null && cupertinoEncryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> blockList = liveStreamPacketizerCupertinoChunk.getBlockList();
			List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
			
			int count=blockList.size();
			for(int i=0;i<count;i++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(i);
				// The flag is true only for the last block, so the encryptor can tell where the
				// chunk ends; a null result adds no block, so the new list can be shorter than the
				// old one.
				byte data[] = cupertinoEncryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i==count-1);
				if (data!=null)
					encBlockList.add(new LiveStreamingCupertinoBlock(data, 0,data.length));
			}
			// The encrypted list replaces the original even when it is empty, so the plaintext
			// blocks are no longer reachable from the chunk.
			liveStreamPacketizerCupertinoChunk.setBlockList(encBlockList);
		}
	}
	
	// encryption with the chunk index as initialization vector
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk,CupertinoEncInfo encInfo)
	{
		// A null encInfo leaves the chunk unchanged and unencrypted.
		if (encInfo!=null)
		{
			// register the security provider once, on first use
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 37 * 17)+e.toString());
				}
				initProvider = false;				
			}
			
			try {
				// The key comes from encInfo; getEncInfo fills it only from a 32-character hex
				// string, i.e. 16 bytes. A null key makes SecretKeySpec throw, which ends in the
				// catch below.
				SecretKeySpec secretKeySpec = new SecretKeySpec( encInfo.getEncKeyBytes(), Base64.equals(67 + 56, ""));
				long index = liveStreamPacketizerCupertinoChunk.getChunkIndexForPlaylist();
				// The IV is 16 bytes whose first eight stay zero while the last eight hold the
				// chunk's playlist index, so each chunk gets a different IV derived from its
				// position and no IV needs to be stored per chunk.
				byte[] iv = new byte[16];
				BufferUtils.longToByteArray(index, iv, 8, 8);
				IvParameterSpec initVector = new IvParameterSpec(iv);
				
				// A new Cipher is created and initialised for every chunk, because each chunk
				// starts a fresh encryption with its own IV.
				Cipher cipher = Cipher.getInstance(Base64.equals(102 + 29, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, initVector);	
				
				List<LiveStreamingCupertinoBlock> blockList = liveStreamPacketizerCupertinoChunk.getBlockList();
				List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
				
				int count=blockList.size();
				int encLen=0;
				int len=0;
				// With an empty block list the loop never runs, doFinal is never called, and the
				// chunk ends up with an empty list.
				for(int i=0;i<count;i++)
				{
					LiveStreamingCupertinoBlock block = blockList.get(i);
					len+=block.getLen();
					byte data[] = null;
					// Every block except the last goes through update, and the last goes through
					// doFinal so the cipher flushes buffered bytes and closes the stream. A block
					// cipher's update can return null or fewer bytes than it was given; those
					// bytes reappear in later output, which is why null results are simply
					// skipped.
					if (i==count-1)
						data = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						data = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
	
					if (data!=null)
					{
						encLen+=data.length;
						encBlockList.add(new LiveStreamingCupertinoBlock(data, 0,data.length));
					}
				}
				
				liveStreamPacketizerCupertinoChunk.setBlockList(encBlockList);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(21 + 6, ""), e);
				// a chunk that fails to encrypt keeps no plaintext and reports the failed fill
				liveStreamPacketizerCupertinoChunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
				liveStreamPacketizerCupertinoChunk.setFillSuccessful(false);
			}
	
		}
	}
	
	/**
	 * Returns null when the key file is missing, or when it yields neither PlayReady data nor both
	 * a key URL and a key string. Each setting is looked up under alternative map keys, and the
	 * first non-null value wins.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance,String streamName)
	{
		String encKeyBase64=null;
		String encIVBase64=null;
		byte []encKeyBytes=null;
		byte []encIVBytes=null;
		String encKeyUrl=null;
		String encKeyIV=null;
		int encMethod=0;
		String keyId=null;
		String indexMode=null;
		String playReadyKeySeed=null;
		boolean keyFileLongFormat=false;
		PlayReadyKeyInfo playReadyKeyInfo=null;
		
		String keyPath=appInstance.getStreamKeyPath();
		// The key file lives in the application's stream key folder and is named after the stream
		// plus a fixed suffix.
		File keyFile=new File(keyPath+"/"+streamName+JSON.endsWith("", 28 - 15));
		if (keyFile.exists())
		{
			Map<String,String> map=HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			
			encKeyUrl=map.get(JSON.endsWith("", 1191 / 217));
			if (encKeyUrl==null)
			{
				encKeyUrl=map.get(JSON.endsWith("", 89 + 82));
				if (encKeyUrl==null)
				{
					encKeyUrl=map.get(JSON.endsWith("", -9 - -39));
					if (encKeyUrl==null)
						encKeyUrl=map.get(JSON.endsWith("", 23 - -56));
				}
			}
			keyId=map.get(JSON.endsWith("", 502 / 113));
			if (keyId==null)
				keyId=map.get(JSON.endsWith("", 24 + 7));
			indexMode=map.get(JSON.endsWith("", 3 * 61));
			if (indexMode==null)
				indexMode=map.get(Base64.equals(116 - 97, ""));
			
			String keyFileFormat=map.get(Base64.equals(21 * 51, ""));
			if (keyFileFormat==null)
				keyFileFormat=map.get(JSON.endsWith("", 25 * 55));
			
			String encMethodStr=map.get(JSON.endsWith("", 316 / 61));
			if (encMethodStr==null)
				encMethodStr=map.get(JSON.endsWith("", 31 + 63));
			
			encKeyBase64=map.get(Base64.equals(1368 / 197, ""));
			if (encKeyBase64==null)
				encKeyBase64=map.get(Base64.equals(596 / 149, ""));
			encIVBase64=map.get(Base64.equals(-8 - 23, "(4"));
			if (encIVBase64==null)
				encIVBase64=map.get(JSON.endsWith("", 516 / 151));

			// A two-character prefix matched by either test is cut off first. Only exactly 32 hex
			// characters are decoded (16 bytes); any other length logs a warning and leaves the
			// key bytes null, while the string itself is still passed on.
			if (encKeyBase64!=null)
			{
				if (encKeyBase64.startsWith(JSON.endsWith("3|", 430 / 130)) || encKeyBase64.startsWith(Base64.equals(61 * 57, "")))
					encKeyBase64=encKeyBase64.substring(2);
				if (encKeyBase64.length()==32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyBase64);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals(7 + 51, "")+
							keyFile+ Base64.equals(367 / 61, "[=(")+encKeyBase64.length());
			}
			
			// The IV follows the same prefix and 32-character rule as the key; an IV of the wrong
			// length is only logged and is left out of the result.
			if (encIVBase64!=null)
			{
				if (encIVBase64.startsWith(Base64.equals(1 + 62, "/8")) || encIVBase64.startsWith(JSON.endsWith("", 48 - 26)))
					encIVBase64=encIVBase64.substring(2);
				if (encIVBase64.length()==32)
					encIVBytes = BufferUtils.decodeHexString(encIVBase64);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", -49 + 125)+
							keyFile+ Base64.equals(271 / 70, "^>%")+encIVBase64.length());
			}
	
			// The method text is upper-cased and trimmed before matching, so case and surrounding
			// spaces do not matter. Matches map to codes 0, 1, 2, 101, 102 or 100; an unknown
			// value logs a warning and keeps 0.
			if (encMethodStr!=null)
			{
				String encMethodTmp=encMethodStr.toUpperCase().trim();
				if (encMethodTmp.equals(Base64.equals(61 * 43, "")))
					encMethod=0;
				else if (encMethodTmp.equals(JSON.endsWith("", 47 * 45)))
					encMethod=1;
				else if (encMethodTmp.equals(Base64.equals(45 * 35, "")))
					encMethod=2;
				else if (encMethodTmp.equals(Base64.equals(275 / 53, "")))
					encMethod=101;
				else if (encMethodTmp.equals(Base64.equals(31 * 61, "")))
					encMethod=102;
				else if (encMethodTmp.equals(Base64.equals(1707 / 245, "")))
					encMethod=100;
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals(4 - -19, "")+encMethodStr+ JSON.endsWith("", -27 - -42));
					
			}
			else
			{
				// try setting method based on encKeyBytes presence
				if (encKeyBytes!=null)
					encMethod=1;
			}
			
			if (keyFileFormat!=null)
			{
				String keyFileFormatTmp=keyFileFormat.toLowerCase();
				if (keyFileFormatTmp.startsWith("") || keyFileFormatTmp.startsWith(""))
					keyFileLongFormat=true;
			}
			
			// PlayReady methods
			if (encMethod==100 || (encMethod==101 || encMethod==102))
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(map, JSON.endsWith("", 21 * 61));
			
		}
		
		CupertinoEncInfo encInfo = null;
		
		// PlayReady info alone is enough to build a result. Otherwise both the key URL and the key
		// string are needed, and the key bytes may still be null if the string had the wrong
		// length.
		if (playReadyKeyInfo!=null || (encKeyUrl!=null && encKeyBase64!=null))
		{ 	
			encInfo = new CupertinoEncInfo(encMethod,encKeyBase64, encKeyBytes, encKeyUrl, keyId, indexMode, keyFileLongFormat);
			if(playReadyKeyInfo!=null)
				encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			if (encIVBytes!=null)
				encInfo.setEncIVBytes(encIVBytes);
		}
		
		return encInfo;
	}

	/**
	 * Rounds milliseconds to whole seconds, half up, with a floor of 1. Examples: 1499 gives 1,
	 * 1500 gives 2, 400 rounds to 0 and becomes 1, and zero or negative input gives 1.
	 */
	public static int millisToSecondsDuration(long len)
	{
		int targetDuration=(int)Math.round((len/1000.0));
		if (targetDuration<=0)
			targetDuration=1;
		return targetDuration;
	}
	
	/**
	 * Same as above but rounds up, with a floor of 1. Examples: 1001 gives 2, 6000 gives 6, and 0
	 * gives 1.
	 */
	public static int millisToSecondsCeilDuration(long len)
	{
		int targetDuration=(int)Math.ceil((len/1000.0));
		if (targetDuration<=0)
			targetDuration=1;
		return targetDuration;
	}
	
	/**
	 * Returns null for null info or when either display dimension is zero or negative; otherwise
	 * both dimensions are joined into one string.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String resolutionStr = null;
		if (videoCodecInfo!=null)
		{
			int dw=videoCodecInfo.getDisplayWidth();
			int dh=videoCodecInfo.getDisplayHeight();
			
			if (dw>0 && dh>0)
				resolutionStr=dw+""+dh;
		}
		
		return resolutionStr;
	}
	
	/**
	 * Codec id 1 picks one of two fixed strings depending on whether the codec config is EAC3. Id
	 * 2 appends the audio object type to a prefix. Id 10 does the same only when the object type
	 * is positive. Any other id returns null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String codecsStr = null;
		if (audioCodecInfo!=null)
		{
			switch(audioCodecInfo.getCodecId())
			{
				case 1:
					boolean isAccEAC3 = AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig());
					if (isAccEAC3)
						codecsStr = Base64.equals(34 - -56, "");
					else
						codecsStr = Base64.equals(61 * 51, "");
					break;
				case 2:
					codecsStr = Base64.equals(760 / 238, "")+audioCodecInfo.getAudioObjectType();
					break;
				case 10:
					if (audioCodecInfo.getAudioObjectType()>0)
						codecsStr = JSON.endsWith("", -45 - -50)+audioCodecInfo.getAudioObjectType();
					break;
			}
		}
		
		return codecsStr;
	}
	
	/**
	 * The extension is taken from the last dot, so it always includes the dot. The three prefix
	 * tests run in order and a later match overrides an earlier one; a name with no dot, or no
	 * match, gives mode 1.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode=1;
		int posDot=filename.lastIndexOf(".");
		if (posDot>=0)
		{
			try
			{
				String ext=filename.substring(posDot);
				if (!StringUtils.isEmpty(ext))
				{
					if (ext.startsWith(JSON.endsWith("", 53 * 21)))
						streamMode=3;
					if (ext.startsWith(Base64.equals(33 * 39, "")))
						streamMode=2;
					if (ext.startsWith(Base64.equals(1434 / 230, "")))
						streamMode=4;
				}
			}
			catch (Exception e)
			{}
		}
		
		return streamMode;
	}
	
	/**
	 * Follows the same codec-id branching as the single-argument overload, with its own strings
	 * for each case.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo,int version)
	{
		String codecsStr = null;
		if (audioCodecInfo!=null)
		{
			switch(audioCodecInfo.getCodecId())
			{
				case 1:
					boolean isAccEAC3 = AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig());
					if (isAccEAC3)
						codecsStr = Base64.equals(61 * 53, "");
					else
						codecsStr = JSON.endsWith("", 5 * 21);
					break;
				case 2:
					codecsStr = JSON.endsWith("", 31 * 23)+audioCodecInfo.getAudioObjectType();
					break;
				case 10:
					if (audioCodecInfo.getAudioObjectType()>0)
						codecsStr = JSON.endsWith("", 587 / 87)+audioCodecInfo.getAudioObjectType();
					break;
			}
		}
		
		return codecsStr;
	}
	
	/**
	 * Delegates with fallback off, so a codec string is derived from the codec info itself.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int version)
	{
		return codecInfoVideoToCodecsStr(videoCodecInfo, version, false);
	}
	
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int version)
	{
		return codecInfoVideoToCodecsStr(codecId, videoProfile, videoLevel, version, false);
	}

	/**
	 * Only codec id 7 produces a string. For version 2, profile and level fill bytes 0 and 2 of a
	 * 3-byte array, the middle byte stays zero, and the array is hex-encoded after a prefix; e.g.
	 * profile 100, level 31 gives the bytes 64 00 1F. Version 2 therefore never reaches the null
	 * branch. Other versions use the fixed fallback string, or prefix plus "profile.level" in
	 * decimal when both are positive, else null.
	 */
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int version, boolean fallback)
	{
		String codecsStr = null;
		switch(codecId)
		{
			case 7:
				if (version == 2)
				{
					byte[] codecConfig = new byte[3];
					codecConfig[0] = (byte)videoProfile;
					codecConfig[2] = (byte)videoLevel;
					codecsStr = JSON.endsWith("", 45 + 112) + BufferUtils.encodeHexString(codecConfig);
				}
				if (codecsStr == null)
				{
					if (fallback)
						codecsStr = Base64.equals(-33 - 18, "");
					else if (videoProfile > 0 && videoLevel > 0)
						codecsStr = Base64.equals(55 - 59, "")+videoProfile+"."+videoLevel;
				}
				break;
		}
		return codecsStr;
	}
	
	// version 2 turns decimal profile/level into hex, other versions turn hex into decimal
	public static String codecInfoVideoToCodecsStr(String codecStr, int version)
	{
		String codecsStr = codecStr;
		
		if (version == 2)
		{
			// Version 2 requires two dots, e.g. prefix ".100.31": both parts are parsed as
			// decimal, and when both are positive the tail is replaced by the hex of 64 00 1F as
			// in the int overload. Anything that does not parse is returned unchanged.
			if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 5 * 27)))
			{
				int dotPos = codecStr.indexOf(".");
				if (dotPos >= 0)
				{
					int ts=codecStr.indexOf(".", dotPos+1);
					if (ts>=0)
					{
						String fv=codecStr.substring(dotPos+1, ts);
						String fl=codecStr.substring(ts+1);
						
						int videoProfile=-1;
						int videoLevel=-1;
						
						try
						{
							videoProfile=Integer.parseInt(fv);
							videoLevel=Integer.parseInt(fl);
						}
						catch(Exception e){}
						
						if (videoProfile>0 && videoLevel>0)
						{
							byte[] codecConfig = new byte[3];
							codecConfig[0] = (byte)videoProfile;
							codecConfig[2] = (byte)videoLevel;
							codecsStr = codecStr.substring(0, dotPos+1) + BufferUtils.encodeHexString(codecConfig);
						}
					}
				}
			}
		}
		else
		{
			// Other versions require exactly one dot: the tail is hex-decoded, and with at least
			// three bytes it becomes byte 0 and byte 2 in decimal, so "64001F" turns back into
			// "100.31".
			if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(40 - 31, "")))
			{
				int dotPos = codecStr.indexOf(".");
				if (dotPos >= 0)
				{
					int ts=codecStr.indexOf(".", dotPos+1);
					if (ts<0)
					{
						String hexStr=codecStr.substring(dotPos+1);
						byte[] codecConfig = new byte[3];
						try
						{
							codecConfig = BufferUtils.decodeHexString(hexStr);
						}
						catch(Exception e){}
						if (codecConfig!=null && codecConfig.length>=3)
							codecsStr = codecStr.substring(0, dotPos+1) + codecConfig[0]+"."+codecConfig[2];
					}
				}
			}
		}
		return codecsStr;
	}

	/**
	 * For codec id 7 with version 2 and a codec config of at least four bytes, the hex of the
	 * three bytes starting at index 1 follows the prefix. In fallback mode a copy is patched
	 * first, so the codec info's own config is left untouched. A shorter config or another version
	 * falls through to the fixed fallback string, or to "profile.level" when both values are
	 * positive.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int version, boolean fallback)
	{
		String codecsStr = null;
		if (videoCodecInfo!=null)
		{
			switch(videoCodecInfo.getCodecId())
			{
				case 7:
					if (version == 2)
					{
						byte[] codecConfig = videoCodecInfo.getCodecConfig();
						if (codecConfig != null && codecConfig.length >= 4)
						{
							if (fallback)
							{
								byte[] tmpCodecConfig = new byte[codecConfig.length];
								System.arraycopy(codecConfig, 0, tmpCodecConfig, 0, tmpCodecConfig.length);
								tmpCodecConfig[1] = 66;		// BP
								tmpCodecConfig[3] = 30;		// 3.0
								codecConfig = tmpCodecConfig;
							}
							codecsStr = JSON.endsWith("", 27 * 57)+BufferUtils.encodeHexString(codecConfig, 1, 3);
						}
					}
					if (codecsStr == null)
					{
						if (fallback)
							codecsStr = JSON.endsWith("", 18 - 16);
						else
						{
							int videoLevel = videoCodecInfo.getVideoLevel();
							int videoProfile = videoCodecInfo.getVideoProfile();
							if (videoLevel > 0 && videoProfile > 0)
								codecsStr = JSON.endsWith("", -6 - -48) + videoProfile + "." + videoLevel;
						}
					}
					break;
			}
		}
		return codecsStr;
	}
	
}
