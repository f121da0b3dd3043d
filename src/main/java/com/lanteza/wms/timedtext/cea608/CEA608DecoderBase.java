/*
 * Holds the shared state and settings of a CEA-608 decoder for one stream: a
 * CEA608ToTimedTextConverter parser that receives the field, verbosity and XDS settings, a list of
 * caption listeners, and logging and flush options kept as protected fields. The protected notify
 * methods pass decoded caption entries and XDS commands to each registered listener in turn; a
 * listener that throws is logged and the remaining listeners are still called.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CEA608DecoderBase implements ICEA608Decoder
{
	protected IMediaStream stream;
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	/**
	 * A copy-on-write list lets listeners be added or removed while a notify loop is iterating,
	 * without a ConcurrentModificationException; each loop walks the snapshot taken when it
	 * started.
	 */
	protected List<ICEA608CaptionListener> captionListeners = new CopyOnWriteArrayList<ICEA608CaptionListener>();
	protected int idleTimeToFlushDecoder = 250;
	protected long lastCaptionDTS = 0;
	protected boolean log608AsRaw = false;
	protected boolean log608AsSCC = false;
	protected int maximumWarnMessages = 0;
	protected int numLogMessages = 0;

	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
		// A null stream is allowed; the parser's context string is then left unset.
		if (stream != null)
			this.parser.setContextStr(stream.getContextStr());
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void addCaptionListener(ICEA608CaptionListener captionListener)
	{
		captionListeners.add(captionListener);
	}

	public void removeCaptionListener(ICEA608CaptionListener captionListener)
	{
		captionListeners.remove(captionListener);
	}

	protected void notifyCaptionsAdded(ArrayList<TimedTextEntry> entryList)
	{
		for (ICEA608CaptionListener listener : captionListeners)
		{
			try
			{
				listener.onCaptionsAdded(this, entryList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CEA608DecoderBase.class).error("CEA608DecoderBase.notifyCaptionsAdded: " + e.toString(), e);
			}
		}
	}

	protected void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands)
	{
		for (ICEA608CaptionListener listener : captionListeners)
		{
			try
			{
				listener.onXDSAdded(this, xdsCommands);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CEA608DecoderBase.class).error("CEA608DecoderBase.notifyXDSAdded: " + e.toString(), e);
			}
		}
	}

	public void setEnableField1(boolean enableField1)
	{
		// Field 1 maps to parser field index 0 and field 2 to index 1.
		parser.setFieldEnabled((short)0, enableField1);
	}

	public void setEnableField2(boolean enableField2)
	{
		parser.setFieldEnabled((short)1, enableField2);
	}

	public void setIdleTimeToFlushDecoder(int idleTimeToFlush)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlush;
	}

	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}

	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}

	public void setVerboseLogging(boolean verboseLogging)
	{
		parser.setDebugVerboseParsing(verboseLogging);
	}

	public void setXDSParsingEnabled(boolean xdsParsingEnabled)
	{
		parser.setXDSParsingEnabled(xdsParsingEnabled);
	}
}
