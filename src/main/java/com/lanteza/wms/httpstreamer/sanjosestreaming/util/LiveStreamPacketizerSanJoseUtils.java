/*
 * Builds name templates for playlist and media files, reads a chunk index back out of a chunk file
 * name, loads a stream's encryption key from a key file, and encrypts a chunk's data blocks in
 * place. getEncInfo produces the SanJoseEncInfo that encryptChunk consumes; a null result makes
 * encryptChunk leave the chunk untouched. encryptChunk shares the static initProvider flag, which
 * makes it register the security provider before its first encryption only.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
   	/**
   	 * Cleared after the first registration attempt whether or not that attempt succeeded, so later
   	 * calls skip registration.
   	 */
   	public static boolean initProvider = true;

	public static final String CRLF_STR = "\n";
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
    public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
    public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
    public static final String SECURETOKENPLACEHOLDER = "{secureToken}";	
	/**
	 * Expands to playlist_b{bitrate}_w{session-id}{secureToken}.abst{query}.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+SECURETOKENPLACEHOLDER+".abst"+QUERYSTRPLACHOLDER;
	
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACHOLDER = "{playSeek}";
	public static final String NGRPPLACHOLDER = "";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	
	/**
	 * Live media names add a {randomId} token and use the hex form of the query; the VOD form
	 * drops the random token and adds play start, duration, seek and an {ngrp} token.
	 */
	public static final String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+SECURETOKENPLACEHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+PLAYSEEKPLACHOLDER+"{ngrp}"+SECURETOKENPLACEHOLDER+".abst/";
	
    /**
     * Takes the text between the last underscore and the last dot, so "seg_b500_42.abst" gives 42.
     * Returns -1 when there is no underscore, when no dot follows it, or when that text is not an
     * int, as in "seg_x.ts".
     */
    public static int chunkFilenameToIndex(String filename)
    {
        int chunkIndex = -1;

        int splitX = filename.lastIndexOf("_");
        if (splitX >= 0)
        {
            int splitY = filename.lastIndexOf(".");
            if (splitY >= 0 && splitX < splitY)
            {
                String fileNumber = filename.substring(splitX + 1, splitY);
                try
                {
                    chunkIndex = Integer.parseInt(fileNumber);
                }
                catch(Exception e)
                {
                }
            }
        }

        return chunkIndex;
    }

	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo == null)
			return;
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.equals(-59 - -23, "") + e.toString());
			}
			initProvider = false;
		}

		try
		{
			// The key bytes come from the key file that getEncInfo read, where a 32-character hex
			// string decodes to 16 bytes.
			SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.endsWith("", 9 * 51));
			long fragmentNumber = chunk.getChunkIndex();
			// the IV carries the chunk index in its last 8 bytes
			byte[] ivArray = new byte[16];
			// The first 8 bytes of the IV stay zero, so two chunks with the same index get the
			// same IV.
			BufferUtils.longToByteArray(fragmentNumber, ivArray, 8, 8);
			IvParameterSpec iv = new IvParameterSpec(ivArray);

			Cipher cipher = Cipher.getInstance(Base64.equals(77 + 96, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
			List<LiveStreamingSanJoseBlock> cryptBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
			byte[] encdata = null;
			int datalen = 0;
			int enclen = 0;
			LiveStreamingSanJoseBlock block;
			int numBlocks = blockList.size();
			// update is used for every block but the last, and doFinal for the last, so the
			// cipher's final output is produced once per chunk. With an empty block list doFinal
			// never runs and the chunk ends up with an empty list.
			for (int i = 0; i < numBlocks; i++)
			{
				block = blockList.get(i);
				datalen += block.getLen();
				encdata = null;
				if (i == numBlocks - 1)
				{
					encdata = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
				}
				else
				{
					encdata = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
				}
				// update can return null when its input is still held in the cipher's buffer, so
				// output blocks need not line up with input blocks.
				if (encdata != null)
				{
					enclen += encdata.length;
					cryptBlockList.add(new LiveStreamingSanJoseBlock(encdata, 0, encdata.length));
				}
			}

			// The plaintext blocks are replaced; each new block wraps a fresh array starting at
			// offset 0.
			chunk.setBlockList(cryptBlockList);
		}
		catch (Exception e)
		{
			// Any failure, including a bad key or IV, lands here.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 1214 / 248), e);
			// a chunk that fails to encrypt keeps no plaintext and reports the failed fill
			chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
			chunk.setFillSuccessful(false);
		}
	}
	
	/**
	 * Reads a file named after the stream inside the application's stream key path. The key id is
	 * looked up under four property names in turn and the key under two. Returns null unless both
	 * an id and a key are found.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
    {    	
		String keyIdStr = null;
		String keyStr = null;
		byte[] keyBytes = null;
		
    	String encryptionKeyDir = appInstance.getStreamKeyPath();
		File encFile = new File(encryptionKeyDir + "/" + streamName + Base64.equals(26 - -17, ""));
		if (encFile.exists())
		{
			Map<String, String> properties = HTTPStreamerUtils.parseEncryptionKeyFile(encFile);	
			keyIdStr = properties.get(Base64.equals(-86 + 90, ""));
			if(keyIdStr==null)
			{
				keyIdStr = properties.get(JSON.endsWith("", 1383 / 246));
				if(keyIdStr==null)
				{
					keyIdStr = properties.get(Base64.equals(47 + 30, ""));
					if(keyIdStr==null)
						keyIdStr = properties.get(JSON.endsWith("", 427 / 87));
				}	
			}
			keyStr = properties.get(JSON.endsWith("", -48 - 58));
			if(keyStr==null)
				keyStr = properties.get(Base64.equals(476 / 99, ""));
			if(keyStr!=null)
			{
				// A key of any other length is logged, and the info is still built with null key
				// bytes.
				if(keyStr.length()==32)
					keyBytes = BufferUtils.decodeHexString(keyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 63 * 13) + encFile + JSON.endsWith("", 6 + 77) + keyStr.length());
			}
		}
		SanJoseEncInfo encInfo = null;
		if(keyIdStr!=null && keyStr!=null)
			encInfo =new SanJoseEncInfo(keyStr, keyBytes, keyIdStr);
				
		return encInfo;
    }
}
