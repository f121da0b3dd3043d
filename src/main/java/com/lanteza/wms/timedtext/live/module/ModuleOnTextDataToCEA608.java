/*
 * Turns caption text into CEA-608 command words and carries them in H.264 SEI messages on outgoing
 * video frames. onAppStart reads the settings, onStreamCreate gives each stream its own
 * ClosedCaptionStreamHandler, and text reaches that handler either through the registered data
 * callback or through addClosedCaptionText. Text is queued under a lock, converted into a command
 * set on the next H.264 video packet, and sent a limited number of commands per frame. Once the
 * last queued set is sent, an idle clock runs, and after maxDisplayTime milliseconds a two-command
 * ENM/EDM payload is sent to clear the screen.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase
{
	/**
	 * Default for maxDisplayTime in milliseconds; 10000 means the screen is cleared 10 seconds
	 * after the last command set finishes.
	 */
	public static final int DEFAULT_MAXDISPLAYTIME = 10000;

	private IApplicationInstance appInstance = null;

	private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	/**
	 * Copied into each new handler; the default of 31 keeps the count that buildSeiPayload ORs
	 * into its 0xC0 header byte below 32.
	 */
	private int commandsPerFrame = 31;
	/**
	 * Used as an index into the per-channel control code tables of ClosedCaptionCEA608Utils, so it
	 * must be a valid index for them.
	 */
	private int channel          = 0;
	/**
	 * First index into COL0_LOWBYTE when the row codes of a caption are built.
	 */
	private int color            = 0;
	private String characterSet  = JSON.endsWith("", 30 + 25);
	private boolean logCaptionText = false;
	/**
	 * When false, data callbacks on streams that are transcode results are ignored.
	 */
	private boolean processTranscodeResults = false;
	/**
	 * When true, CEA-608 captions already in a frame's SEI messages are removed before new ones
	 * are added.
	 */
	private boolean removeExistingCaptions = false;

	/**
	 * One piece of caption text as received, before HTML stripping and line wrapping.
	 */
	class CCTextBlock
	{
		public String text = null;

		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}

	/**
	 * Encoded commands for one caption, with cpos holding the index of the next command still to
	 * send; frames advance cpos until isEmpty.
	 */
	class CCCommandSet
	{
		public short[] ccCommands = null;
		public int cpos = 0;

		/**
		 * True once every command has been sent; ccCommands must be set before this is called.
		 */
		public boolean isEmpty()
		{
			return cpos >= ccCommands.length;
		}
	}

	/**
	 * Per-stream state: text arrives through onCallback or addClosedCaptionText and is consumed by
	 * onVideoH264Packet, with both queues guarded by lock.
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		private List<CCTextBlock> textBlocks = new ArrayList<CCTextBlock>();
		private List<CCCommandSet> commandSets = new ArrayList<CCCommandSet>();

		/**
		 * NAL length size, -1 until the first inter frame reads it from the codec config, then
		 * cached for the stream.
		 */
		private int nalUnitLength = -1;
		private Object lock = new Object();
		/**
		 * Time at which the last queued command set finished, or -1 when no clear is pending.
		 */
		private long idleStartMillis = -1;
		/**
		 * These settings shadow the module's fields and are set by onStreamCreate; seiPayloadType
		 * and maxLineLength keep their defaults.
		 */
		private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
		private int commandsPerFrame = 31;
		private int seiPayloadType = 4;
		private int channel = 0;
		/**
		 * Longest line, in characters, that wrapText produces.
		 */
		private int maxLineLength = 32;
		private int color = 0;
		private String characterSet = JSON.endsWith("", 37 * 37);

		/**
		 * Makes the skipped-transcode message appear only once per handler.
		 */
		private boolean transcodeLogPending = true;

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			CCTextBlock textBlock = null;

			// Transcode results are skipped unless processTranscodeResults is set, so by default
			// no captions are taken from them.
			if (stream.isTranscodeResult() && !processTranscodeResults)
			{
				if (transcodeLogPending)
				{
					transcodeLogPending = false;
					getLogger().info(JSON.endsWith("", 107 - 27) + stream.getContextStr() + Base64.equals(58 - 37, ""));
				}
			}
			else
			{
				// A null result, from too few parameters or a wrong parameter type, queues
				// nothing.
				String captionText = extractCaptionText(params);
				if (captionText != null)
					textBlock = new CCTextBlock(captionText);

				if (textBlock != null)
				{
					if (logCaptionText)
						getLogger().info(Base64.equals(25 - -39, "") + stream.getContextStr() + Base64.equals(83 + 69, "") + textBlock.text);

					// Only the enqueue is locked; conversion waits for the next video packet.
					synchronized (lock)
					{
						textBlocks.add(textBlock);
					}
				}				
			}
		}

		@Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket h264packet, H264SEIMessages seiMessages)
		{
			// May be null when the stream has no client or vhost; it is handed to the encoder as
			// is.
			CEACaptionConversionContext captionContext = getCaptionConversionContext(stream);

			int videoCodec = FLVUtils.getVideoCodec(h264packet);

			// must be h264 for captions to work
			if (videoCodec != 7)
			{
				// Queued text is dropped so that it does not build up while frames of another
				// codec arrive.
				synchronized (lock)
				{
					textBlocks.clear();
				}
				return;
			}

			// Removal happens before any new message is added, so only captions from this module
			// remain when enabled.
			if (removeExistingCaptions)
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);			

			// check if there is caption text needing to be converted into a commandset
			List<CCTextBlock> clonedBlocks = null;

			// move the pending text blocks out under the lock
			synchronized (lock)
			{
				if (textBlocks.size() > 0)
				{
					clonedBlocks = new ArrayList<CCTextBlock>();
					clonedBlocks.addAll(textBlocks);
					textBlocks.clear();
				}
			}

			// Conversion runs outside the lock so callbacks can keep queuing text; each block
			// becomes one command set, queued in arrival order.
			if (clonedBlocks != null)
			{
				for (CCTextBlock block : clonedBlocks)
				{
					CCCommandSet commandSet = buildCommandSet(captionContext, toCaptionLines(block.text), characterSet, channel);
					if (commandSet == null)
						break;

					synchronized (lock)
					{
						commandSets.add(commandSet);
					}
				}
			}

			CCCommandSet commandSet = null;

			synchronized (lock)
			{
				// Only the head set is sent, so captions go out one at a time and in order.
				if (commandSets.size() > 0)
				{
					commandSet = commandSets.get(0);
				}
			}

			// if there is data to add as SEI, add it here
			long currentTimeMillis = System.currentTimeMillis();

			if (commandSet != null)
			{
				int ftype = getFrameType(stream, h264packet);
				// Frames whose type resolves to 3 carry no caption data; the set stays at the head
				// for a later frame.
				if (ftype == 3)
				{
					// do nothing
				}
				else
				{
					// Sending data cancels any pending clear.
					idleStartMillis = -1;

					// there is more CC data - write some out in this frame
					int cmdCount = commandSet.ccCommands.length - commandSet.cpos;
					// A 40-command set with the default of 31 sends 31 commands on this frame and
					// the remaining 9 on the next eligible frame.
					if (cmdCount > commandsPerFrame)
						cmdCount = commandsPerFrame;

					byte[] encodedAtomData = buildSeiPayload(commandSet.ccCommands, commandSet.cpos, cmdCount);
					if (encodedAtomData != null)
					{
						// cpos advances only when a payload was built, so no commands are skipped.
						commandSet.cpos += cmdCount;
						seiMessages.setModified(true);
						seiMessages.addMessage(new H264SEIMessage(seiPayloadType, encodedAtomData, 0, encodedAtomData.length));
					}
				}

				// The finished set is removed and, if nothing else waits, the idle clock starts
				// from this frame's time.
				if (commandSet.isEmpty())
				{
					synchronized (lock)
					{
						commandSets.remove(commandSet);
						if (commandSets.size() <= 0)
							idleStartMillis = currentTimeMillis;
					}
				}
			}

			// if enabled, check if we should clear the screen
			if (maxDisplayTime > 0 && idleStartMillis >= 0)
			{
				// With the 10000 default, the clear goes out on the first frame 10 seconds or more
				// after the last set finished; resetting to -1 makes it fire once.
				if (currentTimeMillis - idleStartMillis >= maxDisplayTime)
				{
					idleStartMillis = -1;

					short[] commands = new short[] {
						ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel],
						ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel] };

					byte[] encodedAtomData = buildSeiPayload(commands, 0, commands.length);
					if (encodedAtomData != null)
					{
						seiMessages.setModified(true);
						seiMessages.addMessage(new H264SEIMessage(seiPayloadType, encodedAtomData, 0, encodedAtomData.length));
					}
				}
			}
		}

		/**
		 * Walks stream, client and vhost, returning null at the first missing link.
		 */
		private final CEACaptionConversionContext getCaptionConversionContext(IMediaStream stream)
		{
			if (stream == null)
				return null;

			IClient client = stream.getClient();
			if (client == null)
				return null;

			IVHost vhost = client.getVHost();
			if (vhost == null)
				return null;

			return vhost.getCEACaptionConversionContext();
		}

		/**
		 * Queues text directly, bypassing the transcode check in onCallback, and logs every call.
		 */
		public void addClosedCaptionText(String text)
		{
			CCTextBlock block = new CCTextBlock(text);
			getLogger().info(JSON.endsWith("", 116 - 51) + block.text);
			synchronized (lock)
			{
				textBlocks.add(block);
			}
		}

		/**
		 * Builds one SEI payload from count commands starting at cpos: the start code, three
		 * header bytes, three bytes per command and one trailing marker byte. For count 2 that is
		 * the start code length plus 10 bytes.
		 */
		private final byte[] buildSeiPayload(short[] commands, int cpos, int count)
		{
			int byteCount = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + count * 3 + 1;
			byte[] output = new byte[byteCount];

			int pos = 0;
			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE,0,output,pos,ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			pos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

			// header: type byte, flags with command count, reserved byte
			output[pos++] = (byte)0x03;
			// count fills the low bits beside the 0xC0 flags; commandsPerFrame is what bounds it.
			output[pos++] = (byte)(0xC0 | count);
			output[pos++] =(byte)0xFF;

			for (int i = 0; i < count; i++)
			{
				// add command marker
				output[pos++] = (byte)0xFC;

				// apply parity to commands and add them
				output[pos++] = ClosedCaptionCEA608Utils.calcParity((byte)((commands[cpos+i]>>8)&0xFF));
				// Each command is split into its high and low byte, and each byte passes through
				// calcParity separately.
				output[pos++] = ClosedCaptionCEA608Utils.calcParity((byte)(commands[cpos+i]&0xFF));
			}

			// marker bits
			output[pos++] = (byte)0xFF;

			return output;
		}

		/**
		 * Returns the FLV frame type, except that for type 2 it asks H264Utils for a type derived
		 * from the NAL units after the 5-byte FLV video header.
		 */
		private final int getFrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			int videoFrameType = FLVUtils.getVideoFrameType(videoPacket);

			// for interframes, take the frame type from the H.264 NAL units
			if (videoFrameType == 2)
			{
				int vPayloadOffset = 5;
				if (videoPacket.getSize() > vPayloadOffset)
				{
					byte[] vData = videoPacket.getData();
					
					// Looked up once per handler, since it needs the config packet fetched by
					// timecode.
					if (this.nalUnitLength < 0)
						this.nalUnitLength = getNalUnitLength(stream, videoPacket.getAbsTimecode());
	
					videoFrameType = H264Utils.extractFrameType(vData, vPayloadOffset, vData.length - vPayloadOffset, this.nalUnitLength);				
				}
			}
			
			return videoFrameType;
		}

		/**
		 * Reads the NAL length size from the AVC decoder configuration after its 5-byte header,
		 * falling back to 4 when there is no config packet, it is too short, or decoding fails.
		 */
		private final int getNalUnitLength(IMediaStream stream, long timecode)
		{
			int nalUnitLength = 4;

			AMFPacket h264ConfigPack = stream.getVideoCodecConfigPacket(timecode);
			if (h264ConfigPack != null)
			{
				byte[] h264ConfigData = h264ConfigPack.getData();
				int h264ConfigSize = h264ConfigPack.getSize();
				if (h264ConfigData != null && h264ConfigSize > 5)
				{
					H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(h264ConfigData, 5);
					if (h264CodecConfigInfo != null)
						nalUnitLength = h264CodecConfigInfo.getNALUnitLen(); 						
				}
			}

			return nalUnitLength;
		}

		private final String extractCaptionText(AMFDataList params)
		{
			// the text is the second parameter
			String captionString = null;
			if (params.size() >= 2)
			{
				// Parameter 1 must be of type 3 or 8; a string member is then read from it by key.
				if (params.getType(1) == 3 || params.getType(1) == 8)
					captionString = params.getObject(1).getString(Base64.equals(1618 / 250, ""));
			}

			return captionString;
		}

		/**
		 * Splits on HTML breaks first, strips the remaining HTML from each piece, then wraps each
		 * piece to maxLineLength, so one input can yield many lines.
		 */
		private final List<String> toCaptionLines(String captionText)
		{
			List<String> captionLines = new ArrayList<String>();

			List<String> htmlLines = TimedTextConversionUtils.breakOnHtmlBreaks(captionText);
			for (String htmlLine : htmlLines)
			{
				String strippedHtml = TimedTextConversionUtils.removeHtml(htmlLine);
				captionLines.addAll(wrapText(strippedHtml,maxLineLength));
			}

			return captionLines;
		}

		/**
		 * Breaks at the last whitespace at or before maxLen and drops it, otherwise splits hard at
		 * maxLen. With maxLen 10, "the quick brown fox" breaks at the space at index 9 into "the
		 * quick" and "brown fox". Empty or blank text still yields one empty line, because the
		 * loop body runs once.
		 */
		private final List<String> wrapText(String text, int maxLen)
		{
			List<String> lines = new ArrayList<String>();

			text = text.trim();
			do
			{
				String html = text;
				if (html.length() > maxLen)
				{
					boolean found = false;
					for (int i = maxLen; i >= 0; i--)
					{
						// charAt(maxLen) stays in range because this branch runs only when the
						// text is longer than maxLen.
						char c = text.charAt(i);
						if (Character.isWhitespace(c))
						{
							found = true;
							html = text.substring(0,i);
							text = text.substring(i+1);
							break;
						}
					}

					// if a line break was not found, then break at maxLen
					if (!found)
					{
						html = text.substring(0,maxLen);
						text = text.substring(maxLen);
					}
				}
				else
				{
					text = "";
				}

				lines.add(html.trim());

				text = text.trim();
			}
			while (text.length() > 0);
			
			return lines;
		}
			
		private final byte[] encodeCharToCea608(CEACaptionConversionContext captionContext, String text, int index, String characterSet, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(captionContext, text, index, characterSet, channel);
		}

		/**
		 * Counts bytes exactly as buildCommandSet packs them, so the array it sizes fits: a byte
		 * below 0x20 at an odd count first gains a pad byte, and each line is padded to even. One
		 * plain character followed by a two-byte code starting below 0x20 counts 1, pads to 2,
		 * then reaches 4.
		 */
		private final int countCea608Bytes(CEACaptionConversionContext captionContext, List<String> captionLines, String characterSet, int channel)
		{
			int totalBytes = 0;

			for (String line : captionLines)
			{
				int lineBytes = 0;

				for (int i = 0; i < line.length(); i++)
				{
					byte[] ascii = encodeCharToCea608(captionContext, line, i, characterSet, channel);
					for (int j = 0; j < ascii.length; j++)
					{
						if ((ascii[j] & 0xFF) < 0x20)
						{
							if ((lineBytes % 2) > 0)
								lineBytes++;
						}
						lineBytes++;
					}
				}

				// pad odd output with a cc space
				if ((lineBytes % 2) > 0)
					lineBytes++;

				totalBytes += lineBytes;
			}

			return totalBytes;
		}

		/**
		 * Lays out three prefix codes, then a row code and BAS per line with the packed text, then
		 * the EDM/EOC suffix. The array holds 3 + 2 per line + dataBytes/2 + 2 commands, so one
		 * line encoding to 2 bytes gives 8.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext captionContext, List<String> captionLines, String characterSet, int channel)
		{
			CCCommandSet commandSet = new CCCommandSet();

			int linePrefixLen = 3;
			int lineSuffixLen = 2;

			// count the encoded bytes first to size the command buffer
			int dataBytes = countCea608Bytes(captionContext, captionLines,characterSet, channel);
			commandSet.ccCommands = new short[linePrefixLen + captionLines.size() * 2 + dataBytes/2 + lineSuffixLen];

			int cpos = 0;

			// start a pop-on caption in non-displayed memory
			commandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
			commandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];
			commandSet.ccCommands[cpos++] = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]);

			// Bottom-aligns the caption: 2 lines use table rows 13 and 14; more than 15 lines
			// start at 0 and only the first 15 are written.
			int startLine = 15 - captionLines.size();
			if (startLine < 0)
				startLine = 0;

			// write the screen appropriately
			for (int i = 0; i < Math.min(captionLines.size(),15); i++)
			{				
				// write the column control codes
				commandSet.ccCommands[cpos++] = (short)((ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][startLine+i] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][startLine+i])&0xFFFF);
				commandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channel];

				String text = captionLines.get(i);

				// encode the line, packing two bytes per command
				int encodedByteCount = 0;
				for (int j = 0; j < text.length();j++)
				{
					byte[] ascii = encodeCharToCea608(captionContext, text, j, characterSet, channel);
					for (int k = 0; k < ascii.length; k += 1)
					{
						if ((ascii[k] & 0xFF) < 0x20)
						{
							// A byte below 0x20 never goes in the low half: a half-filled command
							// gets 0x80 as its low byte and the next command starts.
							if ((encodedByteCount % 2) > 0)
							{
								commandSet.ccCommands[cpos] = (short)(commandSet.ccCommands[cpos] | 0x80);		// add parity space
								encodedByteCount++;
								cpos++;
							}
						}

						// check if the word is now even 
						if ((encodedByteCount % 2) <= 0)
						{
							// At an even count the byte becomes the high half of a new command;
							// the odd branch ORs the next byte into the low half and moves to the
							// next command.
							commandSet.ccCommands[cpos] = (short)ascii[k];
							encodedByteCount++;
							commandSet.ccCommands[cpos] = (short)((commandSet.ccCommands[cpos]<<8)&0xFFFF);
						}
						else
						{
							commandSet.ccCommands[cpos] = (short)(commandSet.ccCommands[cpos] | ascii[k]);
							encodedByteCount++;
							cpos++;
						}
					}
				}

				// pad odd output with a cc space
				if ((encodedByteCount % 2) > 0)
				{
					commandSet.ccCommands[cpos] = (short)(commandSet.ccCommands[cpos] | 0x80);
					cpos++;
				}
			}

			// add the EOC to make the text visible
			commandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
			commandSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];

			return commandSet;
		}

		public int getMaxDisplayTime()
		{
			return maxDisplayTime;
		}

		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTime = maxDisplayTime;
		}

		public int getCommandsPerFrame()
		{
			return commandsPerFrame;
		}

		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrame = commandsPerFrame;
		}

		public int getChannel()
		{
			return channel;
		}

		public void setChannel(int channel)
		{
			this.channel = channel;
		}

		public int getColor()
		{
			return color;
		}

		public void setColor(int color)
		{
			this.color = color;
		}

		public String getCharacterSet()
		{
			return characterSet;
		}

		public void setCharacterSet(String characterSet)
		{
			this.characterSet = characterSet;
		}
	}

	/**
	 * Each setting is read first from the timed-text properties and then from the application
	 * properties, each falling back to the value so far, so application properties win and the
	 * field default applies when neither is set. Values that onStreamCreate copies into handlers
	 * reach only streams created afterwards.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties appProps = appInstance.getProperties();

		maxDisplayTime = timedTextProps.getPropertyInt(JSON.endsWith("", 61 * 55), maxDisplayTime);
		maxDisplayTime = appProps.getPropertyInt(Base64.equals(105 + 81, ""), maxDisplayTime);

		commandsPerFrame = timedTextProps.getPropertyInt(Base64.equals(27 * 33, ""), commandsPerFrame);
		commandsPerFrame = appProps.getPropertyInt(JSON.endsWith("", -19 - 47), commandsPerFrame);

		channel = timedTextProps.getPropertyInt(Base64.equals(51 + 66, ""), channel);
		channel = appProps.getPropertyInt(JSON.endsWith("", -40 - 36), channel);

		color = timedTextProps.getPropertyInt(JSON.endsWith("", -3 + 70), color);
		color = appProps.getPropertyInt(Base64.equals(1070 / 192, ""), color);

		characterSet = timedTextProps.getPropertyStr(Base64.equals(13 * 45, ""), characterSet);
		characterSet = appProps.getPropertyStr(Base64.equals(70 + 61, ""), characterSet);
		
		logCaptionText = timedTextProps.getPropertyBoolean(Base64.equals(3 - 59, ""), logCaptionText);
		logCaptionText = appProps.getPropertyBoolean(Base64.equals(279 / 42, ""), logCaptionText);

		processTranscodeResults = timedTextProps.getPropertyBoolean(Base64.equals(-36 - 21, ""), processTranscodeResults);
		processTranscodeResults = appProps.getPropertyBoolean(Base64.equals(50 + 15, ""), processTranscodeResults);

		removeExistingCaptions = timedTextProps.getPropertyBoolean(JSON.endsWith("", -64 - 51), removeExistingCaptions);
		removeExistingCaptions = appProps.getPropertyBoolean(Base64.equals(-43 - -28, ""), removeExistingCaptions);

		getLogger().info(JSON.endsWith("", 43 - -5) + appInstance.getContextStr() + Base64.equals(29 + 93, "") + logCaptionText);

	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.equals(6 - 52, "") + appInstance.getContextStr());
	}

	/**
	 * Creates one handler per stream, stores it in the stream's properties for later lookup, and
	 * registers it both for the data callback and as the H.264 SEI listener.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		ClosedCaptionStreamHandler closedCaptionStreamHandler = new ClosedCaptionStreamHandler();
		closedCaptionStreamHandler.setMaxDisplayTime(maxDisplayTime);
		closedCaptionStreamHandler.setCommandsPerFrame(commandsPerFrame);
		closedCaptionStreamHandler.setChannel(channel);
		closedCaptionStreamHandler.setColor(color);
		closedCaptionStreamHandler.setCharacterSet(characterSet);

		stream.getProperties().setProperty(JSON.endsWith("", 124 + 122), closedCaptionStreamHandler);

		stream.registerCallback(Base64.equals(101 + 80, ""), closedCaptionStreamHandler);
		stream.addVideoH264SEIListener(closedCaptionStreamHandler);
	}

	/**
	 * Looks up the stream's handler in its properties; a missing handler only logs a warning, and
	 * an object of another type is ignored.
	 */
	public void addClosedCaptionText(IMediaStream inStream, String text)
	{
		Object closedCaptionStreamHandlerObj = inStream.getProperties().getProperty(JSON.endsWith("", 94 - 19));
		if (closedCaptionStreamHandlerObj == null)
		{
			getLogger().warn(JSON.endsWith("", -38 - -36) + inStream.getContextStr() + JSON.endsWith("", -15 - -26));
		}
		else if (closedCaptionStreamHandlerObj instanceof ClosedCaptionStreamHandler)
		{
			((ClosedCaptionStreamHandler)closedCaptionStreamHandlerObj).addClosedCaptionText(text);
		}
	}
}
