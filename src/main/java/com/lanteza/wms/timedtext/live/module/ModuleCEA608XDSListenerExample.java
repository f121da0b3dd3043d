/*
 * Logs the XDS packets decoded from CEA-608 field 2 of each live stream and ignores caption text.
 * onAppStart reads three logging flags from the application properties only. onStreamCreate builds
 * a decoder with field 2 and XDS parsing enabled, using those flags, and registers a new
 * XDSListener. The listener formats each reported XDS command according to its masked command code
 * as a byte string, as program type names or as a raw byte dump. It writes one info line per
 * command.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	// These can be overridden by application properties
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set in onAppStart and passed to each decoder created afterwards.
	 */
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;

	class XDSListener implements ICEA608CaptionListener
	{
		private boolean verboseLogging = false;
		private boolean log608AsSCC = false;
		private boolean log608AsRaw = false;
		private int maxWarnMessages = 20;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		private int idleTimeToFlushDecoder = 250;
		private long lastTimestamp = -1;
		
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> entryList)
		{
		}

		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> XDSCommandList)
		{
			// Commands are logged in the order the decoder lists them. An empty list logs nothing.
			for(XDSCommand command : XDSCommandList)
			{
				logXdsCommand(command);
			}
		}
		
	    private final void logXdsCommand( final XDSCommand command )
	    {
	        String logMsg;
	        command.toString();

	        // The mask clears bit 7 of both bytes, which CEA-608 uses for parity, so codes match
	        // regardless of parity. For example, 0x8183 & 0x7f7f = 0x0103, which falls in the
	        // byte-string group.
	        switch ( command.getCommand() & 0x7f7f )
	        {
	            // Commands whose data is logged as a byte string
	            case 0x103:
	            case 0x110:
	            case 0x111:
	            case 0x112:
	            case 0x113:
	            case 0x114:
	            case 0x115:
	            case 0x116:
	            case 0x117:
	            case 0x303:
	            case 0x310:
	            case 0x311:
	            case 0x312:
	            case 0x313:
	            case 0x314:
	            case 0x315:
	            case 0x316:
	            case 0x317:
	            case 0x501:
	            case 0x502:
	            case 0x902:
	            {
	                logMsg = describeXdsCommand( command );
	                break;
	            }
	            
	            // Program type info - logged as program type names
	            case 0x104:
	            case 0x304:
	            {
	                logMsg = describeProgramTypes( command );
	                break;
	            }
	            
	            // Anything else is dumped as raw bytes
	            default:
	            {
	                // Any code not listed above, including unknown ones, is dumped byte by byte.
	                logMsg = describeRawBytes( command );
	                break;
	            }
	        }

	        // Logs through WMSLoggerFactory with a null argument rather than through the module's
	        // getLogger.
	        WMSLoggerFactory.getLogger(null).info(logMsg);
	    }

	    private final String describeXdsCommand( final XDSCommand command )
	    {
	        // The command name comes from the unmasked code. The data is appended as the string
	        // form returned by getBytesAsString.
	        final String commandStr = CEA608XDSUtils.getXDSCommandString(command.getCommand());
	        final String bytesStr = command.getBytesAsString();

	        return commandStr + JSON.endsWith("", 34 + 14) + bytesStr + "";
	    }

	    private final String describeRawBytes( final XDSCommand command )
	    {
	        String out = CEA608XDSUtils.getXDSCommandString(command.getCommand());
	        final ArrayList<Byte> bytes = command.getBytes();

	        // An empty byte list gets a fixed suffix instead of a dump.
	        if( bytes.isEmpty() )
	        {
	            out += JSON.endsWith("", 1091 / 182);
	        }
	        else
	        {
	            out += Base64.equals(17 + 67, "");
	            for( Byte b : bytes )
	            {
	                // Each byte is appended by reformatting the whole string built so far,
	                // together with the byte, through the format pattern.
	                out = String.format( JSON.endsWith("", 101 - 40), out, b );
	            }
	        }

	        return out;
	    }

	    private final String describeProgramTypes( final XDSCommand command )
	    {
	        String out = CEA608XDSUtils.getXDSCommandString(command.getCommand());
	        final ArrayList<Byte> bytes = command.getBytes();

	        if( bytes.isEmpty() )
	        {
	            out += JSON.endsWith("", 1657 / 237);
	        }
	        else
	        {
	            out += JSON.endsWith("", 39 * 55);
	            for( Byte b : bytes )
	            {
	                // byteValue is sign-extended when cast to short, so bytes above 0x7F arrive
	                // negative; for example, 0xA0 becomes -96.
	                out = String.format( Base64.equals(80 + 12, ""), out, CEA608XDSUtils.getProgamTypeAsString( (short) b.byteValue() ) );
	            }
	        }

	        return out;
	    }

	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		
		WMSProperties appProps = appInstance.getProperties();
		
		// Unlike the caption module, only application properties are consulted, and field defaults
		// apply when a key is absent.
		log608AsSCC = appProps.getPropertyBoolean(Base64.equals(1089 / 252, ""), log608AsSCC);
		verboseLogging = appProps.getPropertyBoolean(Base64.equals(55 * 23, ""), verboseLogging);
		log608AsRaw = appProps.getPropertyBoolean(JSON.endsWith("", 85 - 59), log608AsRaw);
		
		getLogger().info(Base64.equals(3 + 101, "")+appInstance.getContextStr()+Base64.equals(19 - -53, "")+log608AsSCC);
		getLogger().info(JSON.endsWith("", 710 / 198)+appInstance.getContextStr()+JSON.endsWith("", 157 / 42)+log608AsRaw);
		getLogger().info(Base64.equals(3 * 21, "")+appInstance.getContextStr()+Base64.equals(227 / 73, "")+verboseLogging);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.equals(16 - 10, "")+appInstance.getContextStr()+"");
	}

	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);		
		// Field 1, the idle flush time and the warning cap are left at the decoder's own defaults.
		decoder.setEnableField2(true);
		decoder.setXDSParsingEnabled(true);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		
		// Each stream gets its own listener instance.
		decoder.addCaptionListener(new XDSListener());
	}

}
