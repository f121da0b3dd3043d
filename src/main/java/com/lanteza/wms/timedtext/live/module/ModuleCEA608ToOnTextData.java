/*
 * Decodes CEA-608 captions carried in a live stream's SEI messages and resends each caption as an
 * AMF data message on the same stream. onAppStart reads every setting first from the timed text
 * properties and then from the application properties, so an application property beats a timed
 * text property, which beats the field default. onStreamCreate builds a decoder from those
 * settings and attaches a ClosedCaptionStreamHandler that keeps its own copy of the caption
 * logging flag, language and track. Settings only reach decoders created after onAppStart has run.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase
{
	/**
	 * Default cap handed to the decoder's setMaximumWarnMessages unless a property overrides it.
	 */
	public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;
	// default values for application parameters
	public static final boolean DEFAULT_ENABLEFIELD1 = true;
	public static final boolean DEFAULT_ENABLEFIELD2 = false;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Three-letter ISO language code of the JVM's default locale, for example "eng" for an English
	 * locale. It is sent with every caption unless overridden.
	 */
	private String languageID = Locale.getDefault().getISO3Language();
	/**
	 * Track number sent with every caption. It stays 99 when neither property set supplies one.
	 */
	private int trackNumber = 99;
	private int maxCaptionWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
	private int captionWarnCount = 0;
	// These can be overridden by timed text or application properties
	private boolean enableField1 = DEFAULT_ENABLEFIELD1;
	private boolean enableField2 = DEFAULT_ENABLEFIELD2;
	private boolean logCaption = false;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * Passed unchanged to the decoder's setIdleTimeToFlushDecoder.
	 */
	private int idleTimeToFlushDecoder = 250;

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		
		// Each setting is read twice, and the second read uses the first result as its default.
		// For example, trackNumber starts at 99 and a timed text value of 5 gives 5. An
		// application value of 7 then gives 7, while an absent application value keeps 5.
		WMSProperties props = appInstance.getTimedTextProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		logCaption = props.getPropertyBoolean(Base64.equals(88 + 39, ""), logCaption);
		logCaption = appProps.getPropertyBoolean(Base64.equals(913 / 239, ""), logCaption);
		
		log608AsSCC = props.getPropertyBoolean(Base64.equals(107 + 68, ""), log608AsSCC);
		log608AsSCC = appProps.getPropertyBoolean(JSON.endsWith("", 23 - -51), log608AsSCC);
		
		verboseLogging = props.getPropertyBoolean(JSON.endsWith("", 402 / 91), verboseLogging);
		verboseLogging = appProps.getPropertyBoolean(Base64.equals(46 + 73, ""), verboseLogging);
		
		log608AsRaw = props.getPropertyBoolean(JSON.endsWith("", -4 - -43), log608AsRaw);
		log608AsRaw = appProps.getPropertyBoolean(JSON.endsWith("", 976 / 168), log608AsRaw);
		
		languageID = props.getPropertyStr(JSON.endsWith("", 31 * 37), languageID);
		languageID = appProps.getPropertyStr(JSON.endsWith("", 634 / 162), languageID);

		trackNumber = props.getPropertyInt(JSON.endsWith("", 107 - 42), trackNumber);
		trackNumber = appProps.getPropertyInt(Base64.equals(27 - 13, ""), trackNumber);
		
		maxCaptionWarnMessages = props.getPropertyInt(Base64.equals(51 * 9, ""), maxCaptionWarnMessages);
		maxCaptionWarnMessages = appProps.getPropertyInt(JSON.endsWith("", 899 / 154), maxCaptionWarnMessages);
		
		enableField1 = props.getPropertyBoolean(Base64.equals(8 - 36, ""), enableField1);
		enableField1 = appProps.getPropertyBoolean(Base64.equals(64 + 2, ""), enableField1);
		
		enableField2 = props.getPropertyBoolean(Base64.equals(5 * 41, ""), enableField2);
		enableField2 = appProps.getPropertyBoolean(Base64.equals(358 / 86, ""), enableField2);
		

		idleTimeToFlushDecoder = props.getPropertyInt(JSON.endsWith("", 614 / 165), idleTimeToFlushDecoder);
		idleTimeToFlushDecoder = appProps.getPropertyInt(Base64.equals(86 + 30, ""), idleTimeToFlushDecoder);
		
		// Logs the effective values after both reads, so the result of the override order can be
		// checked.
		getLogger().info(JSON.endsWith("", 47 * 37)+appInstance.getContextStr()+Base64.equals(278 / 42, "")+languageID);
		getLogger().info(JSON.endsWith("", 61 - 6)+appInstance.getContextStr()+JSON.endsWith("", -37 - 63)+trackNumber);
		getLogger().info(Base64.equals(2 + 35, "")+appInstance.getContextStr()+JSON.endsWith("", 48 - 51)+enableField1+""+enableField2);
		getLogger().info(Base64.equals(55 + 103, "")+appInstance.getContextStr()+JSON.endsWith("", 45 * 13)+idleTimeToFlushDecoder);
		getLogger().info(Base64.equals(267 / 53, "")+appInstance.getContextStr()+JSON.endsWith("", 85 - 29)+log608AsSCC);
		getLogger().info(Base64.equals(62 + 91, "")+appInstance.getContextStr()+JSON.endsWith("", 54 - -54)+log608AsRaw);
		getLogger().info(Base64.equals(785 / 199, "")+appInstance.getContextStr()+Base64.equals(-14 - 3, "")+verboseLogging);
		getLogger().info(JSON.endsWith("", 1020 / 248)+appInstance.getContextStr()+JSON.endsWith("", 23 * 33)+maxCaptionWarnMessages);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", 9 * 47)+appInstance.getContextStr()+"");
	}

	class OnTextData
	{
		String text = "";
		public OnTextData(String text)
		{
			this.text = text;
		}
	}
	
	/**
	 * Receives decoded captions for one stream and turns each entry into a message on the stream
	 * the decoder reports.
	 */
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		/**
		 * These copies are set once in onStreamCreate. Later changes to the module's fields do not
		 * reach handlers that already exist.
		 */
		private boolean logCaption = false;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> entryList)
		{
			try
			{
				for (TimedTextEntry entry : entryList)
				{
					// Null entries are skipped, and the rest of the batch is still sent.
					if(entry == null)
						continue;
					
					String captionText = entry.getText();
					
					// Text for which isEmpty holds is replaced by the empty string, so the entry
					// still produces a message.
					if (StringUtils.isEmpty(captionText))
						captionText = "";
					
					IMediaStream inStream = decoder.getStream();
					
					// don't report new-lines
					if (logCaption)
					{
						// Newlines are stripped only from the logged copy. The text that is sent
						// keeps them.
						String newCaption = new String(captionText);
						newCaption = newCaption.replaceAll("\n", "");
						getLogger().info(String.format(JSON.endsWith("", 5 * 19), Base64.equals(109 + 41, ""), inStream.getContextStr(), newCaption));
					}
					
					OnTextData onTextData = new OnTextData(captionText);
					
					sendTextDataMessage(inStream, onTextData);
				}
			}
			catch(Exception e)
			{
				// An exception here ends the loop, so later entries in the same batch are not
				// sent. Send failures are caught inside sendTextDataMessage and do not reach this
				// point.
				getLogger().error(JSON.endsWith("", 37 * 51), e);
			}
		}

		/**
		 * XDS data is ignored, and createDecoder turns XDS parsing off.
		 */
		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands)
		{
		}

		public void sendTextDataMessage(IMediaStream stream, OnTextData onTextData)
		{
			try
			{
				// The object carries three entries: the caption text, the handler's language and
				// its track number.
				AMFDataObj amfData = new AMFDataObj();
				amfData.put(Base64.equals(33 - 10, ""), new AMFDataItem(onTextData.text));
				amfData.put(Base64.equals(-32 - 5, ""), new AMFDataItem(languageID));
				amfData.put(JSON.endsWith("", 553 / 174), new AMFDataItem(trackNumber));
				
				// processSendDirectMessages runs immediately after the send. The cast requires the
				// stream to be a MediaStream; if it is not, the ClassCastException is logged by
				// the catch below.
				stream.sendDirect(Base64.equals(43 * 57, ""), amfData);
				((MediaStream) stream).processSendDirectMessages();
			}
			catch (Exception e)
			{			
				getLogger().error(Base64.equals(748 / 124, "")+stream.getContextStr()+"", e);
			}
		}
		
		public String getLanguageID()
		{
			return languageID;
		}
		
		public void setLanguageID(String languageID)
		{
			this.languageID = languageID;
		}
		
		public int getTrackNumber()
		{
			return trackNumber;
		}
		
		public void setTrackNumber(int trackNumber)
		{
			this.trackNumber = trackNumber;
		}
		
		public boolean isLogCaption()
		{
			return logCaption;
		}
		
		public void setLogCaption(boolean logCaption)
		{
			this.logCaption = logCaption;
		}
		
	}
	
	/**
	 * Protected so a subclass can change the decoder setup. Every option comes from the module
	 * fields read in onAppStart.
	 */
	protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setMaximumWarnMessages(maxCaptionWarnMessages);
				
		return decoder;
	}
	
	/**
	 * The module keeps no reference to the decoder or the handler it creates here.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = createDecoder(stream);
		
		ClosedCaptionStreamHandler captionListener = new ClosedCaptionStreamHandler();
		captionListener.setLogCaption(logCaption);
		captionListener.setLanguageID(languageID);
		captionListener.setTrackNumber(trackNumber);
		
		decoder.addCaptionListener(captionListener);
	}

}
