/*
 * Converts CEA-608 closed-caption byte pairs, delivered as TimedTextCEA608 frames, into
 * TimedTextEntry captions and XDSCommand records. The outer converter passes each frame to the
 * single-field converters (field 0 and field 1) whose field is enabled, and merges and drains
 * their queues on request. Each field converter keeps only its own field's commands and strips
 * parity. It sorts every pair into a kind and updates a mode number plus a visible and a hidden
 * display memory per channel, queueing an entry when a caption completes. Warnings and errors go
 * through the outer converter to a pluggable handler. Callers feed frames in time order, call
 * flush at end of input, then poll the pending queues.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the parser error handler interface itself, so unless another handler is set, parser
 * warnings and errors end up logged under this class.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
    /**
     * Logger key used by every log call, including those made from the inner field converter.
     */
    private static final Class<CEA608ToTimedTextConverter> ownClass = CEA608ToTimedTextConverter.class;
    
    /**
     * Exactly two converters, indexed by field number 0 and 1; the array length also bounds
     * setFieldEnabled and isFieldEnabled.
     */
    private CEA608ToTimedTextSingleFieldConverter[] fieldConverters;
    
    /**
     * Receives every forwarded warning and error. It starts as this converter itself, and setting
     * it to null makes notifyParserWarning and notifyParserError drop messages.
     */
    private ICEA608TimedTextParserErrorHandler errorHandler = this;
    /**
     * These flags gate the default handler's logging; both start true and nothing in this class
     * changes them.
     */
    private boolean parserWarningsEnabled = true;
    private boolean parserErrorsEnabled = true;
    /**
     * Kept so the getter can report it; the setter also pushes the value into both field
     * converters.
     */
    private boolean debugVerboseParsing = false;
    /**
     * Prefix for log lines and error messages. The inner field converters read this field
     * directly, so one call to setContextStr labels output from both fields.
     */
    protected String contextStr = "";
    private boolean skipParityWarnings = false;
    
    /**
     * Four slots, but the bounds checks use fieldConverters.length, so only indexes 0 and 1 are
     * ever read or written; both of those start enabled.
     */
    private boolean fieldEnabled[] = {true, true, false, false};
    
    public CEA608ToTimedTextConverter()
    {
        // Each field converter is an inner instance bound to this converter, and it also receives
        // this converter explicitly as the target for its warnings and errors.
        fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
        fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
        fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
    }
    
    /**
     * Indexes outside 0 to 1 are silently ignored, so setFieldEnabled((short)2, true) changes
     * nothing even though fieldEnabled has a slot 2.
     */
    public void setFieldEnabled(short fieldIdx, boolean fieldEnabled)
    {
        if (fieldIdx < 0 || fieldIdx > fieldConverters.length-1)
            return;
        this.fieldEnabled[fieldIdx] = fieldEnabled;
    }
    
    /**
     * Returns false for any index outside 0 to 1 instead of throwing.
     */
    public boolean isFieldEnabled(short fieldIdx)
    {
        if (fieldIdx < 0 || fieldIdx > fieldConverters.length-1)
            return false;
        return this.fieldEnabled[fieldIdx];
    }
    
    /**
     * Only the field-1 converter receives this flag. The field-0 converter keeps its default of
     * false, so finished XDS commands are queued only from field 1.
     */
    public void setXDSParsingEnabled(boolean xdsParsingEnabled)
    {
    	fieldConverters[1].setXDSParsingEnabled(xdsParsingEnabled);
    }
    
    /**
     * Reports the field-1 converter's flag, the only one this class ever sets.
     */
    public boolean isXDSParsingEnabled()
    {
    	return fieldConverters[1].isXDSParsingEnabled();
    }
    
    public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
    {
        return errorHandler;
    }
    
    /**
     * Passing null silences all parser warnings and errors, because both notify methods skip a
     * null handler.
     */
    public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler)
    {
        this.errorHandler = parserErrorHandler;
    }

    public boolean isDebugVerboseParsing()
    {
        return debugVerboseParsing;
    }

    /**
     * Stored here and copied into both field converters, which check their own copy before writing
     * each debug log line.
     */
    public void setDebugVerboseParsing(boolean debugVerboseParsing)
    {
        this.debugVerboseParsing = debugVerboseParsing;
        fieldConverters[0].setDebugVerboseParsing(debugVerboseParsing);
        fieldConverters[1].setDebugVerboseParsing(debugVerboseParsing);
    }

    public boolean isSkipParityWarnings()
    {
        return skipParityWarnings;
    }

    /**
     * Copied into both field converters, where it makes verifyParity accept every pair without
     * computing parity.
     */
    public void setSkipParityWarnings(boolean skipParityWarnings)
    {
        this.skipParityWarnings = skipParityWarnings;
        fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
        fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
    }

    /**
     * A disabled field's converter never sees the frame, so its current time and span start stop
     * advancing until the field is enabled again.
     */
    public void processNext(TimedTextCEA608 frame)
    {
        if (fieldEnabled[0])
            fieldConverters[0].processNext(frame);
        if (fieldEnabled[1])
            fieldConverters[1].processNext(frame);
    }
    
    /**
     * Flushes both fields regardless of fieldEnabled; a disabled field only emits what it had
     * buffered before it was disabled.
     */
    public void flush()
    {
        fieldConverters[0].flush();
        fieldConverters[1].flush();
    }
    
    /**
     * Takes this converter's lock around the two checks; each field converter additionally locks
     * its own caption list.
     */
    public boolean hasPendingCaption()
    {
        synchronized(this) {
            return fieldConverters[0].hasPendingCaption() || fieldConverters[1].hasPendingCaption();
        }
    }
    
    /**
     * Drains both queues, field 0 entries first and then field 1. Each field's queue is cleared as
     * it is copied, so a second call returns only entries queued after the first. Returns an empty
     * list, never null, when nothing is pending.
     */
    public ArrayList<TimedTextEntry> getPendingCaptions()
    {
        ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
        if (hasPendingCaption()) {
            synchronized(this) {
                pendingCaptions.addAll(fieldConverters[0].getPendingCaptions());
                pendingCaptions.addAll(fieldConverters[1].getPendingCaptions());
            }
        }
        return pendingCaptions;
    }
    
    /**
     * XDS counterpart of hasPendingCaption; in practice only field 1 can hold entries, since only
     * its XDS parsing flag is set here.
     */
    public boolean hasPendingXDSData()
    {
        synchronized(this) {
            return fieldConverters[0].hasPendingXDSData() || fieldConverters[1].hasPendingXDSData();
        }
    }
    
    /**
     * Drains XDS commands the same way getPendingCaptions drains captions, field 0 first; the
     * result is empty rather than null when nothing is queued.
     */
    public ArrayList<XDSCommand> getPendingXDSData()
    {
        ArrayList<XDSCommand> pendingXDSData = new ArrayList<XDSCommand>();
        if (hasPendingXDSData()) {
            synchronized(this) {
                pendingXDSData.addAll(fieldConverters[0].getPendingXDSData());
                pendingXDSData.addAll(fieldConverters[1].getPendingXDSData());
            }
        }
        return pendingXDSData;
    }

	/**
	 * Decodes the CEA-608 stream of one field. parseCommand dispatches each pair to a handler that
	 * changes the mode, draws into or swaps the display memories, or collects XDS bytes. Completed
	 * captions and XDS commands are queued for the outer converter to drain. As a non-static inner
	 * class it also reaches the outer instance directly, for isValidXDSCommand and contextStr.
	 */
	class CEA608ToTimedTextSingleFieldConverter {
    	
    	/**
    	 * Target of notifyParserWarning and notifyParserError.
    	 */
    	private CEA608ToTimedTextConverter converter;
    	
    	/**
    	 * Field index this converter accepts; processNext skips every command whose field differs.
    	 */
    	private short field;
    	private boolean debugVerboseParsing = false;
    	private boolean skipParityWarnings = false;
    	
        /**
         * Raw command value of the last handled control code, used to drop an immediate repeat. A
         * value of 0 means there is nothing to compare against; character data, a skipped repeat
         * and an unmatched code all reset it to 0.
         */
        private short lastCommandCode;
        // 0 = no mode yet, 1 = caption, 2-4 = roll-up, 5 = paint-on, 6 = text, 7 = ITV, 8 = XDS
        private int mode = 0;
        /**
         * Channel (0 or 1) taken from the most recent control code. Character drawing, tabs and
         * backspaces use it instead of the channel of their own command.
         */
        private short ccChannel = 0;
        
        /**
         * Start of the caption span being built; -1 means no span is open, and the next
         * processNext sets it to that frame's time.
         */
        protected long currentStartTime = -1;
        /**
         * Start time of the frame being processed. Every emitted entry uses it as its end time,
         * and EOC entries use it as both start and end.
         */
        protected long currentTime = 0L;
        private long lastDrawTime = -1;
        private long lastStartTime = -1;
        
        /**
         * Both arrays are indexed by channel. Non-roll-up modes draw into the visible memory, and
         * EOC swaps the pair, so right after an EOC the text just completed sits in
         * hiddenMemories.
         */
        private CEA608DisplayMemory[] visibleMemories;	// index by channel (0-1)
        private CEA608DisplayMemory[] hiddenMemories;	// index by channel (0-1)
        
        /**
         * Completed entries waiting to be drained; reads, adds and clears all lock this list
         * itself.
         */
        private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
        
        /**
         * The XDS command that receives payload bytes in mode 8; while it is null, payload bytes
         * are dropped.
         */
        private XDSCommand currentXDSCommand = null;
        private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
        /**
         * Mode in effect when the most recent XDS start or continue code arrived; it is restored
         * when the closing code arrives.
         */
        private int savedMode = 0;
        /**
         * Open XDS commands keyed by their start code, so a continue code, mapped back to that
         * start code, picks up the same object again.
         */
        private HashMap<Short,XDSCommand> xdsCommandsByType = new HashMap<Short,XDSCommand>();
        /**
         * False by default; while false, finished XDS commands are discarded instead of queued.
         */
        private boolean xdsParsingEnabled = false;
        
        private boolean[] channelEnabled = {true,true};
        private boolean[] channelActive ={true,true};
        /**
         * Set after the first warning or error is forwarded, and while it is true further ones are
         * dropped. Each handler that changes the mode clears it, so at most one message is
         * reported between mode changes.
         */
        private boolean notifying = false;
        
        /**
         * Parity-stripped bytes of every pair parsed since the last entry took them; they are
         * attached to the next emitted entry as its raw data and then cleared.
         */
        private ArrayList<Byte> pendingBytes = new ArrayList<Byte>();
        /**
         * Each channel gets its own visible and hidden memory up front, so the channel index from
         * a command (0 or 1) can index the arrays directly.
         */
        public CEA608ToTimedTextSingleFieldConverter(short field, CEA608ToTimedTextConverter converter)
        {
        	this.converter = converter;
        	this.field = field;
        	
            visibleMemories = new CEA608DisplayMemory[2];
        	visibleMemories[0] = new CEA608DisplayMemory((short)0, this);
        	visibleMemories[1] = new CEA608DisplayMemory((short)1, this);
        	
        	hiddenMemories = new CEA608DisplayMemory[2];
        	hiddenMemories[0] = new CEA608DisplayMemory((short)0, this);
        	hiddenMemories[1] = new CEA608DisplayMemory((short)1, this);
        }
        
        public void setXDSParsingEnabled(boolean xdsParsingEnabled)
        {
        	this.xdsParsingEnabled = xdsParsingEnabled;
        }
        
        public boolean isXDSParsingEnabled()
        {
        	return xdsParsingEnabled;
        }
        
        public boolean isDebugVerboseParsing()
        {
            return debugVerboseParsing;
        }

        public void setDebugVerboseParsing(boolean debugVerboseParsing)
        {
            this.debugVerboseParsing = debugVerboseParsing;
        }

        public boolean isSkipParityWarnings()
        {
            return skipParityWarnings;
        }

        public void setSkipParityWarnings(boolean skipParityWarnings)
        {
            this.skipParityWarnings = skipParityWarnings;
        }
        
        /**
         * Uses the frame's start time as the clock for everything parsed from it, and sets
         * currentStartTime only when no span is open. Commands of the other field are skipped, so
         * both field converters can be handed the same frame.
         */
        public void processNext(TimedTextCEA608 info)
        {
            currentTime = info.getStartTime();
            if (currentStartTime == -1)
                currentStartTime = currentTime;
            
            for(CEA608Command command : info.ccCommands) {    
                if (command.field != this.field)
                    continue;
                parseCommand(command);
            }
        }
        
        /**
         * Emits whatever is still being shown or built at end of input. In roll-up or paint-on
         * modes the hidden memories hold the text and are emitted directly. Otherwise a synthetic
         * EOC runs for each channel with characters: in caption mode it queues the visible
         * memory's text, and in other modes it only switches to caption mode. The synthetic EOC
         * bypasses parseCommand, so pendingBytes may be empty and the entry then carries null raw
         * data.
         */
        public void flush()
        {
            if (isRollUpMode()) {
                if (hiddenMemories[0] != null && hiddenMemories[0].hasCharacters())
                    emitCaption((short)0);
                if (hiddenMemories[1] != null && hiddenMemories[1].hasCharacters())
                    emitCaption((short)1);
            }
            else {
                if (visibleMemories[0] != null && visibleMemories[0].hasCharacters())
                    handleControlCodeEOC(new CEA608Command(this.field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
                if (visibleMemories[1] != null && visibleMemories[1].hasCharacters())
                    handleControlCodeEOC(new CEA608Command(this.field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
            }
            pendingBytes.clear();
        }

        /**
         * A snapshot taken under the list lock; the list may change as soon as the lock is
         * released.
         */
        public boolean hasPendingCaption()
        {
            synchronized (pendingCaptions) {
                return pendingCaptions != null ? !pendingCaptions.isEmpty() : false;
            }
        }
        
        /**
         * Copies and clears under the same lock, so an entry added concurrently lands in exactly
         * one result, this one or the next.
         */
        public ArrayList<TimedTextEntry> getPendingCaptions()
        {
            ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
            if (hasPendingCaption()) {
                synchronized(this.pendingCaptions) {
                    pendingCaptions.addAll(this.pendingCaptions);
                    this.pendingCaptions.clear();
                }
            }
            return pendingCaptions;
        }
        
        public boolean hasPendingXDSData()
        {
            synchronized (pendingXDSCommands) {
                return pendingXDSCommands != null ? !pendingXDSCommands.isEmpty() : false;
            }
        }
        
        /**
         * Copies and then clears the XDS list while holding that list's lock.
         */
        public ArrayList<XDSCommand> getPendingXDSData()
        {
            ArrayList<XDSCommand> pendingXDSData = new ArrayList<XDSCommand>();
            if (hasPendingXDSData()) {
                synchronized(this.pendingXDSCommands) {
                    pendingXDSData.addAll(this.pendingXDSCommands);
                    this.pendingXDSCommands.clear();
                }
            }
            return pendingXDSData;
        }
        
        /**
         * Handles one pair of this field and returns false only when the parity check fails, in
         * which case the pair is dropped without reaching pendingBytes. Branch order matters: XDS
         * codes (high byte 0x01-0x0F) come first, then control codes (0x10-0x1F), then in mode 8
         * every other pair as XDS payload, then 0x00 0x00 padding, and finally character data.
         */
        protected boolean parseCommand(CEA608Command command)
        {
            short commandNoParity = command.command;
            if (!verifyParity(command))
                return false;
            
            // Example: a raw value 0x9420 gives a high byte of (0x9420 & 0x7F00) >> 8 = 0x14 and a
            // low byte of 0x20 & 0x7F = 0x20, which drops bit 7 of each byte.
            byte highByteNoParity = (byte)((commandNoParity & 0x7F00) >> 8);
            byte lowByteNoParity = (byte)(commandNoParity & 0x007F);

            // Recorded before dispatch, so the bytes of the control code that completes a caption
            // are included in that caption's raw data.
            pendingBytes.add(highByteNoParity);
            pendingBytes.add(lowByteNoParity);

            short cmdField = command.field;
            
            if (isXDSControlCode(highByteNoParity, lowByteNoParity)) {
                if (parseXDSControlCode(command))
                    return true;
                notifyParserWarning(String.format(JSON.endsWith("", 105 + 88),command));
                return true;
            }
            
            // Sub-parsers are tried in a fixed order and the first to claim the code wins. For
            // example, 0x11 0x25, if not claimed as a preamble code, is taken by
            // parseMidrowControl before parseExtendedCharacterControl, which accepts any low byte
            // under a high byte of 0x11.
            if (isControlCode(highByteNoParity)) {
                // a control code that repeats the previous one is ignored
                if (commandNoParity == lastCommandCode ) {
                    // skip the duplicate and reset the duplicate detection
                    lastCommandCode = 0;
                    // Example: 0x9420 followed by 0x9420 is handled once, and the reset to 0 means
                    // a third 0x9420 in a row is handled again.
                    return true;
                }
                
                // the channel of the last control code is used for the following characters
                ccChannel = command.getCCChannel();
                
                // store parsed control code to detect a repeat
                lastCommandCode = commandNoParity;
        
                // call the sub parsing functions in turn until the control code is handled
                if (parseMiscControl(command))
                    return true;
        
                if (parsePreambleControl(command))
                    return true;
        
                if (parseMidrowControl(command))
                    return true;
        
                 if (parseExtendedCharacterControl(command))
                    return true;
                 
                if (parseNorpakControl(command))
                   return true;
        
                if (parseControlCode(command))
                   return true;
        
                // if code cant be handled - then report it
                handleUnhandledCommand(command);
                
                // An unmatched control code is reported but still counts as consumed, so the
                // caller gets true.
                return true;    // return true since has been handled
            }
            else if (mode == 8) {
                // extended data services is parsed as nonparity characters
                appendXDSBytes(command, highByteNoParity, lowByteNoParity);
                return true;
            }
            else if (highByteNoParity == 0 && lowByteNoParity == 0) {
                // null padding
                handleExtendedNullPadding(command);
                return true;
            }
            else {
                // character data resets the duplicate detection
                lastCommandCode = 0;
                // Both bytes are treated as characters. A pair such as 0x00 0x41 yields only the
                // low character, because decodeCharacter rejects values below 0x20.
                handleCharacterBytes(command, highByteNoParity, lowByteNoParity);
                return true;
            }
        }

        /**
         * Decodes the high byte before the low byte, and in the drawing modes also draws them in
         * that order, so on-screen order matches transmission order. The returned characters are
         * otherwise used only for the verbose log line.
         */
        private final void handleCharacterBytes(CEA608Command command, byte highByteNoParity, byte lowByteNoParity)
        {
            Character character1 = null, character2 = null;
            
            if (!isIgnoredByte(highByteNoParity))
                character1 = decodeCharacter(command, highByteNoParity);
         
            character2 = decodeCharacter(command, lowByteNoParity);
            
            if (debugVerboseParsing)
                logCommand(command, String.format(JSON.endsWith("", 123 + 125), highByteNoParity, lowByteNoParity, (character1 == null ? "" : character1), (character2 == null ? "" : character2)));
        }
        
        /**
         * Collects payload bytes for the open XDS command. The verbose log line appears only when
         * XDS parsing is enabled, but bytes are collected either way. Zero bytes are skipped, so
         * padding never reaches the command's data.
         */
        private final void appendXDSBytes(CEA608Command command, byte highByteNoParity, byte lowByteNoParity)
        {
        	if (debugVerboseParsing && xdsParsingEnabled)
        		logCommand(command, String.format(JSON.endsWith("", 37 * 53), highByteNoParity, lowByteNoParity));
        	
    		// After a closing code has reset the current command, payload bytes are dropped until
    		// a new start or continue code opens one.
    		if (currentXDSCommand == null)
    			return;
        	
        	if (highByteNoParity != 0x00)
        		currentXDSCommand.add(highByteNoParity);
        	if (lowByteNoParity != 0x00)
        		currentXDSCommand.add(lowByteNoParity);
        }
        
        /**
         * Bytes below 0x20 yield null and are not drawn; the rest are passed to handleCharacter,
         * which decodes them according to the current mode.
         */
        private final Character decodeCharacter(CEA608Command command, byte byteNoParity)
        {
            // fail if char is < 0x20
            // fail if char is > 0x7F
            if (byteNoParity < 0x20)
                return null;

            if (byteNoParity > 0x7F)
                return null;

            return handleCharacter(command, byteNoParity);
        }
        
        /**
         * Always false, so the high byte of every character pair is decoded.
         */
        private final boolean isIgnoredByte(byte highByteNoParity)
        {
            // all characters are printed
            return false;
        }
       
        /**
         * Passes every XDS control pair on to handleXDSData and reports it as handled.
         */
        protected boolean parseXDSControlCode(CEA608Command command)
        {
        	byte highByteNoParity = command.getHighByteNoParity();
        	byte lowByteNoParity = command.getLowByteNoParity();
        	
            // null padding
            if (highByteNoParity == 0 && lowByteNoParity == 0) {
                handleExtendedNullPadding(command);
                return true;
            }

            handleXDSData(command,highByteNoParity,lowByteNoParity);
            return true;
        }
        
        /**
         * The 0x77 mask clears bits 3 and 7, so 0x1F & 0x77 = 0x17 and high bytes 0x17 and 0x1F
         * both qualify. Only low bytes 0x24 to 0x2A are accepted; 0x21 to 0x23 under the same high
         * bytes are tab offsets already claimed by parseMiscControl.
         */
        protected boolean parseNorpakControl(CEA608Command command)
        {
            byte highByteNoParity = command.getHighByteNoParity();
            byte lowByteNoParity = command.getLowByteNoParity();
            
            // NORPAK control codes occur in the range 0x1724-0x172A
            highByteNoParity &= 0x77;    // mask out field-bit + wideness-bit
            
            // if first byte does not indicate NORPAK code then try next control code
            if (highByteNoParity != 0x17)
                return false;
            
            if (lowByteNoParity < 0x24 || lowByteNoParity > 0x2a) 
                return false;   // not a valid norpak controlcode

            handleNorpakCommand(command);
    
            // controlcode is handled - so we return true
            return true;
        }

        /**
         * The 0x77 mask clears bit 3, so 0x19, 0x1A and 0x1B become 0x11, 0x12 and 0x13 (0x1A &
         * 0x77 = 0x12), and codes of both channels match. Any low byte is accepted here, so
         * preamble and midrow codes must be tried first, which parseCommand does.
         */
        protected boolean parseExtendedCharacterControl(CEA608Command command)
        {
            byte highByteNoParity = command.getHighByteNoParity();
            byte lowByteNoParity = command.getLowByteNoParity();
            
            // extended characters use 0x11, 0x12 or 0x13 as high byte (after masking)
            highByteNoParity &= 0x77; // mask out field-bit + wideness-bit
            if (highByteNoParity != 0x11 && highByteNoParity != 0x12 && highByteNoParity != 0x13)
                return false;

            handleExtendedCharacter(command,lowByteNoParity);
    
            // controlcode is handled - so we return true
            return true;
        }

        /**
         * No masking is applied here: only the exact high bytes 0x11 and 0x19 with low bytes 0x20
         * to 0x2F match. Low bytes 0x20 to 0x2D come in pairs sharing one color, the even code
         * without underline and the odd code with it. 0x2E and 0x2F select italics in the default
         * color -1, without and with underline.
         */
        protected boolean parseMidrowControl(CEA608Command command)
        {
            boolean controlCodeFound = false;
            byte highByteNoParity = command.getHighByteNoParity();
            byte lowByteNoParity = command.getLowByteNoParity();
        
            // MIDROW occurs in 0x1120-0x112F and 0x1920-0x192F
            if ((highByteNoParity == 0x11 || highByteNoParity == 0x19) && lowByteNoParity >= 0x20 && lowByteNoParity <= 0x2f)
                controlCodeFound = true;
        
            // controlcode not found - caller should try other controlcode handlers
            if (!controlCodeFound)
                return false;
        
            // The description is used only for logging. The switch covers every low byte the range
            // test lets through, so controlCodeFound is true on every path past this point.
            String description = "";
            
            // 0x20-0x2d: foreground colors (ARGB), each plain and underlined; 0x2e-0x2f: italics
            switch (lowByteNoParity) {
                case 0x20:
                {
                    description = JSON.endsWith("", 45 + 68);
                    handleForegroundStyle(command, -1L,false, false, description);
                    controlCodeFound = true;
                    break;
                }
                case 0x21:
                {
                    description = Base64.equals(3 * 27, "");
                    handleForegroundStyle(command, -1L,true,  false,  description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x22:
                {
                    description = Base64.equals(472 / 97, "");
                    handleForegroundStyle(command, -16711936L,false, false,  description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x23:
                {
                    description = Base64.equals(-15 - -1, "");
                    handleForegroundStyle(command, -16711936L,true,  false,  description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x24:
                {
                    description = JSON.endsWith("", 9 - -61);
                    handleForegroundStyle(command, -16776961L, false, false,  description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x25:
                {
                    description = Base64.equals(997 / 159, "");
                    handleForegroundStyle(command, -16776961L, true,  false, description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x26:
                {
                    description = Base64.equals(25 * 11, "");
                    handleForegroundStyle(command, -16711681L, false, false,  description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x27:
                {
                    description = Base64.equals(905 / 133, "");
                    handleForegroundStyle(command, -16711681L, true,  false,  description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x28:
                {
                    description = Base64.equals(53 * 19, "");
                    handleForegroundStyle(command, -65536L,  false, false,  description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x29:
                {
                    description = Base64.equals(976 / 204, "");
                    handleForegroundStyle(command, -65536L,  true,  false,  description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x2a:
                {
                    description = Base64.equals(-7 - -48, "");
                    handleForegroundStyle(command, -256L, false, false, description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x2b:
                {
                    description = JSON.endsWith("", 31 * 49);
                    handleForegroundStyle(command, -256L, true,  false, description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x2c:
                {
                    description = JSON.endsWith("", 816 / 181);
                    handleForegroundStyle(command, -65281L, false, false, description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x2d:
                {
                    description = Base64.equals(335 / 99, "");
                    handleForegroundStyle(command, -65281L, true,  false, description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x2e:
                {
                    description = JSON.endsWith("", 766 / 156);
                    handleDefaultForeground(command, false,true,description);
                    controlCodeFound = true;
                    break;
                }
        
                case 0x2f:
                {
                    description = Base64.equals(43 - -39, "");
                    handleDefaultForeground(command, true,true,description);
                    controlCodeFound = true;
                    break;
                }
        
                default:
                    break;
            }
        
            return controlCodeFound;
        }
        
        /**
         * Logs the description and color, then applies them to the visible memory of the command's
         * own channel. Styles go to the visible memory in every mode, never to the hidden memory
         * that roll-up modes draw into.
         */
        private final void handleForegroundStyle(CEA608Command command, long color, boolean underline, boolean italics, String description)
        {
            String message = String.format(Base64.equals(9 * 19, ""), description, color);
            if (debugVerboseParsing)
                logCommand(command, message);

            // convert cc command number to channel
            short channel = command.getCCChannel();
            visibleMemories[channel].handleForegroundControl(color, underline, italics);
        }
        
        /**
         * Applies the default color -1 with the given underline and italics flags; the description
         * is logged as it stands.
         */
        private final void handleDefaultForeground(CEA608Command command, boolean underline, boolean italics, String description)
        {
            if (debugVerboseParsing)
                logCommand(command, description);
            // convert cc command number to channel        
            short channel = command.getCCChannel();
            visibleMemories[channel].handleForegroundControl(-1L, underline, italics);
        }

        /**
         * Handles two groups. High bytes 0x14, 0x15, 0x1C or 0x1D with low bytes 0x20 to 0x2F
         * select one of sixteen mode and editing commands. High bytes 0x17 or 0x1F with low bytes
         * 0x21 to 0x23 select tab offsets of 1 to 3 columns. Nothing is masked here, so every
         * accepted high byte is listed explicitly.
         */
        protected boolean parseMiscControl(CEA608Command command)
        {
            byte highByteNoParity = command.getHighByteNoParity();
            byte lowByteNoParity = command.getLowByteNoParity();
            
            if ( ( (highByteNoParity == 0x14 || highByteNoParity == 0x15) || (highByteNoParity == 0x1c || highByteNoParity == 0x1d) ) && lowByteNoParity >= 0x20 && lowByteNoParity <= 0x2f) 
            {
                // The sixteen cases cover the whole 0x20 to 0x2F range checked above, so within
                // this branch every pair is handled.
                switch(lowByteNoParity)
                {
                     case 0x20:
                     {
                         handleControlCodeRCL(command);
                         return true;
                     }
                     
                     case 0x21:
                     {
                         handleControlCodeBS(command);
                         return true;
                     }
                     
                     case 0x22:
                     {
                         handleControlCodeAOF(command);
                         return true;
                     }
                     
                     case 0x23:
                     {
                         handleControlCodeAON(command);
                         return true;
                     }
                     
                     case 0x24:
                     {
                         handleControlCodeDER(command);
                         return true;
                     }
                     
                     case 0x25:
                     {
                         handleControlCodeRU2(command);
                         return true;
                     }
                     
                     case 0x26:
                     {
                         handleControlCodeRU3(command);
                         return true;
                     }
        
                     case 0x27:
                     {
                         handleControlCodeRU4(command);
                         return true;
                     }
        
                     case 0x28:
                     {
                         handleControlCodeFON(command);
                         return true;
                     }
        
                     case 0x29:
                     {
                         handleControlCodeRDC(command);
                         return true;
                     }
                     
                     case 0x2a:
                     {
                         handleControlCodeTR(command);
                         return true;
                     }
                     
                     case 0x2b:
                     {
                         handleControlCodeRTD(command);
                         return true;
                     }
                     
                     case 0x2c:
                     {
                         handleControlCodeEDM(command);
                         return true;
                     }
                     
                     case 0x2d:
                     {
                         handleControlCodeCR(command);
                         return true;
                     }
                     
                     case 0x2e:
                     {
                         handleControlCodeENM(command);
                         return true;
                     }
                     
                     case 0x2f:
                     {
                         handleControlCodeEOC(command);
                         return true;
                     }
                     
                     default: {
                         break;
                     }
                }
                return false;
            }
            else if (highByteNoParity == 0x17 || highByteNoParity == 0x1f)
            {
                // Check for tab control codes
                if (lowByteNoParity < 0x21 || lowByteNoParity > 0x23)
                    return false;
                
                switch(lowByteNoParity)
                {
                     case 0x21:
                     {
                         handleControlCodeTO1(command);
                         return true;
                     }
        
                     case 0x22:
                     {
                         handleControlCodeTO2(command);
                         return true;
                     }
                     
                     case 0x23:
                     {
                         handleControlCodeTO3(command);
                         return true;
                     }
                     
                     default: {
                         break;
                     }
                }
            }
            return false;
        }
        
        /**
         * Returns false, after at most one throttled warning, when the full 16-bit value fails
         * ClosedCaptionCEA608Utils.checkParity. Every pair passes unchecked in ITV and XDS modes
         * (7 and 8) for fields 0 and 1, and whenever skipParityWarnings is set.
         */
        protected boolean verifyParity(CEA608Command command)
        {
            short cmdField = command.field;
            
            // skip parity check for ITV and XDS mode
            if (   (cmdField <= 1 && this.mode == 7)
                || (cmdField <= 1 && this.mode == 8)
                || (skipParityWarnings) )
                return true;
        
            boolean parityCheck = ClosedCaptionCEA608Utils.checkParity(command.command);
        
            if (!parityCheck) {
                notifyParserWarning(String.format(JSON.endsWith("", 1036 / 233),command));
                return false; 
            }
        
            return true;
        }
        
        /**
         * Queues the entry under the list lock, then starts the next span at the current time.
         * Callers that need no open span afterwards, such as EOC, reset currentStartTime to -1
         * after this call.
         */
        private final void addCaption(TimedTextEntry caption)
        {
            synchronized (pendingCaptions) {
                pendingCaptions.add(caption);
            }
            this.currentStartTime = currentTime;
        }
        
        /**
         * Handles background colors and the FA and FAU foreground codes by comparing the whole
         * parity-stripped value against two-entry tables. When nothing matches it clears
         * lastCommandCode and returns false, so parseCommand reports the code, and a repeat of the
         * same unknown code is reported again instead of being skipped as a duplicate.
         */
        protected boolean parseControlCode(CEA608Command command)
        {
            short commandNoParity = command.getCommandNoParity();
            byte highByteNoParity = command.getHighByteNoParity();
            byte lowByteNoParity = command.getLowByteNoParity();
            
            int lineNr;
            // Bit 3 of the high byte picks the table entry. For example, 0x10 & 0x08 = 0 gives
            // index 0, while 0x18 & 0x08 = 0x08 shifted right by 3 gives index 1.
            int controlChar = (highByteNoParity & 0x0008) >> 3;     // channel bit selects the control code table entry
            String logText = Base64.equals(45 * 47, "");
            boolean controlCodeHandled = true;
            
            // Each branch passes a fixed color integer and a log label, and the memory stores the
            // value as given.
            if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[controlChar]) {
                handleBackgroundControlCode(command, -1, Base64.equals(-55 - -32, ""));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[controlChar]) { 
                handleBackgroundControlCode(command, -1996488705, JSON.endsWith("", 127 + 2));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[controlChar]) { 
                handleBackgroundControlCode(command, -16711936, Base64.equals(-4 - -25, ""));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[controlChar]) { 
                handleBackgroundControlCode(command, -2013200640, JSON.endsWith("", -10 - -30));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[controlChar]) { 
                handleBackgroundControlCode(command, -16776961, Base64.equals(74 + 9, ""));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[controlChar]) { 
                handleBackgroundControlCode(command, -2013265665, Base64.equals(23 + 45, ""));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[controlChar]) { 
                handleBackgroundControlCode(command, -16711681, Base64.equals(43 * 43, ""));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[controlChar]) { 
                handleBackgroundControlCode(command, -2013200385, JSON.endsWith("", -48 - 10));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[controlChar]) {
                handleBackgroundControlCode(command, -65536, JSON.endsWith("", 424 / 126));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[controlChar]) { 
                handleBackgroundControlCode(command, -1996554240, Base64.equals(81 - 66, ""));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[controlChar]) { 
                handleBackgroundControlCode(command, -256, Base64.equals(57 * 27, ""));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[controlChar]) { 
                handleBackgroundControlCode(command, -1996488960, JSON.endsWith("", 8 - -15));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[controlChar]) { 
                handleBackgroundControlCode(command, -65281, JSON.endsWith("", 29 - -63));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[controlChar]) { 
                handleBackgroundControlCode(command, -1996553985, Base64.equals(72 - 14, ""));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[controlChar]) { 
                handleBackgroundControlCode(command, -16777216, Base64.equals(51 * 41, ""));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[controlChar]) { 
                handleBackgroundControlCode(command, -2013265920, JSON.endsWith("", -34 - -38));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_BT[controlChar]) { 
                handleBackgroundControlCode(command, 16777215, JSON.endsWith("", 119 - 56));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_FA[controlChar]) { 
                // FA and FAU apply the same foreground color, FA with underline off and FAU with
                // underline on.
                handleForegroundColor(command,-16777216L,false, JSON.endsWith("", 13 * 23));
            }
            else if (commandNoParity == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[controlChar]) { 
                handleForegroundColor(command,-16777216L,true, JSON.endsWith("", 215 / 31));
                handleControlCodeFAU(command);
                logText += Base64.equals(18 - -38, "");
            }
            else {
                lastCommandCode = 0;
                controlCodeHandled = false;
            }

            return controlCodeHandled;
        }
        
        /**
         * Recognition is left to PreambleAddressCode; a null result passes the code on to the next
         * parser.
         */
        protected boolean parsePreambleControl(CEA608Command command)
        {
           PreambleAddressCode pacc = PreambleAddressCode.getPreambleAddressCode(command);
            if (pacc == null)
                return false; // try the next parser
        
            handlePreambleControl(command, pacc);
            return true; // handled
        }
        
        /**
         * High bytes 0x10 to 0x1F mark a two-byte control code. Anything else reaching this test
         * is character data or padding.
         */
        private final boolean isControlCode(byte highByteNoParity) {
            // high bytes 0x10-0x1f start a control code
            if ( (highByteNoParity >= 0x10) && (highByteNoParity <= 0x1f) )
                return true;  // detected as command
            return false; // detected as ASCII byte
        }
        
        /**
         * High bytes 0x01 to 0x0F mark XDS control codes. parseCommand tests this range before the
         * control-code range, and the two ranges do not overlap.
         */
        private final boolean isXDSControlCode(byte highByteNoParity, byte lowByteNoParity) {
        	if ( (highByteNoParity >= 0x01) && (highByteNoParity <= 0x0f) )
        		return true;  // detected as command
            return false; // detected as ASCII byte
        }
        
        /**
         * Reports through the throttled error path, so the message is dropped if another message
         * was forwarded since the last mode change.
         */
        protected void handleUnhandledCommand(CEA608Command command) {
            notifyParserError(String.format(JSON.endsWith("", 9 + 2),command));
        }
        
        /**
         * Padding changes no state, not even lastCommandCode. A repeated control code separated
         * only by padding is therefore still treated as a duplicate.
         */
        protected void handleExtendedNullPadding(CEA608Command command) {
            // nothing to do for null padding
        }
        
        /**
         * Applies the fixed foreground color with underline on and italics off to the visible
         * memory of the command's channel.
         */
        protected void handleControlCodeFAU(CEA608Command command) {
            String message = JSON.endsWith("", 69 + 69);
            if (debugVerboseParsing)
                logCommand(command, message);
            short cc_channel = command.getCCChannel();
            visibleMemories[cc_channel].handleForegroundControl(-16777216L, true, false);
        }
     
        /**
         * Logs the label and color, then sets the background of the visible memory of the
         * command's channel, whatever the mode.
         */
        protected void handleBackgroundControlCode(CEA608Command command, int colorStyle, String label) {
            String message = String.format(Base64.equals(23 * 41, ""),label,colorStyle);
            if (debugVerboseParsing)
                logCommand(command, message);
            // convert cc command number to channel
            short channel = command.getCCChannel();
            visibleMemories[channel].handleBackgroundControl(colorStyle);
        }
        
        /**
         * Works like handleForegroundStyle, except that italics are always off.
         */
        private final void handleForegroundColor(CEA608Command command, long colorStyle, boolean underline, String label)
        {
            String message = String.format(Base64.equals(119 - 89, ""),label,colorStyle);
            if (debugVerboseParsing)
                logCommand(command, message);
            // convert cc command number to channel
            short channel = command.getCCChannel();
            visibleMemories[channel].handleForegroundControl(colorStyle, underline, false);
        }
        
        /**
         * TO3, TO2 and TO1 move the cursor 3, 2 and 1 columns through handleTabOffset.
         */
        protected void handleControlCodeTO3(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, Base64.equals(-9 - 31, ""));
            handleTabOffset(command, 3);
        }
        
        protected void handleControlCodeTO2(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, Base64.equals(86 + 121, ""));
            handleTabOffset(command, 2);
        }
        
        protected void handleControlCodeTO1(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, JSON.endsWith("", -10 - 18));
            handleTabOffset(command, 1);
        }
        
        /**
         * In roll-up or paint-on modes the hidden memory is emitted first. The visible and hidden
         * memories then swap. In caption mode the now-hidden memory, holding the text drawn since
         * the last EOC, becomes an entry whose start and end are both the current time. Any other
         * mode is switched to caption mode. Finally the span is closed by setting currentStartTime
         * to -1.
         */
        protected void handleControlCodeEOC(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, JSON.endsWith("", 202 / 60));
        
            short channel = command.getCCChannel();
            if (isRollUpMode())
                emitCaption(command.getCCChannel());  // roll-up and paint-on modes emit the hidden memory first
        
            // swap visible and hidden memory
            CEA608DisplayMemory tempMemory = visibleMemories[channel];
            // The swap exchanges the two objects rather than copying characters, so each channel
            // keeps the same two memory instances throughout.
            visibleMemories[channel] = hiddenMemories[channel];
            hiddenMemories[channel] = tempMemory;
        
            if (mode == 1) {
                // A null caption becomes an empty string, so an EOC in caption mode always queues
                // an entry.
                String caption = hiddenMemories[channel].getCaption();
                if (caption == null)
                    caption = "";

                // The raw data is every byte collected since the last emitted entry, ending with
                // this EOC's own two bytes when it came through parseCommand.
                TimedTextEntry newEntry = new TimedTextEntry(this.currentTime, this.currentTime, caption, 1, toByteArray(pendingBytes));
                pendingBytes.clear();
                
                // Row and column bounds equal to -1 are left out of the entry's properties.
                if (hiddenMemories[channel].getMinRow() != -1)
                    newEntry.getProperties().put(Base64.equals(14 - -44, ""), hiddenMemories[channel].getMinRow());
                if (hiddenMemories[channel].getMaxRow() != -1)
                    newEntry.getProperties().put(Base64.equals(73 + 113, ""), hiddenMemories[channel].getMaxRow());
                if (hiddenMemories[channel].getMinColumn() != -1)
                    newEntry.getProperties().put(Base64.equals(-33 - -6, ""), hiddenMemories[channel].getMinColumn());
                if (hiddenMemories[channel].getMaxColumn() != -1)
                    newEntry.getProperties().put(JSON.endsWith("", 59 * 35), hiddenMemories[channel].getMaxColumn());

                addCaption(newEntry);
            }
        
            // handleResumeCaption also places the visible memory's cursor at row 15, column 0.
            if (mode != 1) // set mode to caption - if in others modes
                handleResumeCaption(command);
        
            mode = 1;
            notifying = false;
            // Clearing the start time lets the next frame's processNext open a new span at that
            // frame's time.
            currentStartTime = -1;
        }
        
        /**
         * Returns null for a null or empty list, so an entry built without any collected bytes
         * carries null raw data. Otherwise it copies each element into a new array of the same
         * length.
         */
        private final byte[] toByteArray(ArrayList<Byte> byteArray)
        {
            if (byteArray == null || byteArray.size() == 0)
                return null;
            
            byte[] data = new byte[byteArray.size()];
            
            for(int i = 0; i < byteArray.size(); i++) 
                data[i] = byteArray.get(i);

            return data;
        }

        /**
         * Clears the visible memory of the command's channel. In caption mode that memory holds
         * the text being built, not the text completed by the last EOC.
         */
        protected void handleControlCodeENM(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, Base64.equals(39 - 11, ""));
            short channel = command.getCCChannel();
            visibleMemories[channel].clearDisplay();
        }
        
        /**
         * Queues the hidden memory's text with the span from currentStartTime to now. It then
         * clears that memory, calls its doCR and starts a new span at now. The hidden memory is
         * used in every mode.
         */
        protected void handleControlCodeCR(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, JSON.endsWith("", -32 + 98));
            
            short channel = command.getCCChannel();
            
            CEA608DisplayMemory memory = hiddenMemories[channel];
            String caption = memory.getCaption();
            // With a null caption nothing is queued or cleared, and pendingBytes keeps growing
            // until a later entry takes the bytes.
            if (caption == null)
                return;

            TimedTextEntry newEntry = new TimedTextEntry(currentStartTime, currentTime, caption, 1, toByteArray(pendingBytes));
            pendingBytes.clear();
                
            if (memory.getMinRow() != -1)
                newEntry.getProperties().put(JSON.endsWith("", 41 * 15), memory.getMinRow());
            if (memory.getMaxRow() != -1)
                newEntry.getProperties().put(JSON.endsWith("", 1169 / 180), memory.getMaxRow());
            if (memory.getMinColumn() != -1)
                newEntry.getProperties().put(Base64.equals(41 - 58, ""), memory.getMinColumn());
            if (memory.getMaxColumn() != -1)
                newEntry.getProperties().put(Base64.equals(111 + 120, ""), memory.getMaxColumn());

            addCaption(newEntry);
            
            // The order is fixed: the text is queued, the memory is cleared, and only then does
            // doCR run.
            memory.clearDisplay();
            memory.doCR();
            currentStartTime = currentTime;
        }
        
        /**
         * In roll-up or paint-on modes, any text in the hidden memory is emitted first. In mode 0,
         * or in caption mode when the hidden memory has text and the visible one is empty, an
         * empty entry at the current time is queued to blank the display. The hidden memory is
         * cleared in every case.
         */
        protected void handleControlCodeEDM(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, Base64.equals(127 - 103, "") + mode);
        
            short channel = command.getCCChannel();
            
            // Right after an EOC the completed caption lives in hiddenMemories, so this tests
            // whether a completed caption is still held.
            boolean hasCaptionData = hiddenMemories[channel].hasCharacters();
            
            if (isRollUpMode()) {
                if (hasCaptionData)
                    emitCaption(command.getCCChannel());
            }
            else if (mode == 0 || (mode == 1 && hasCaptionData && visibleMemories[channel].hasCharacters()==false) ) {
                 // an empty entry clears the displayed caption
                 addCaption(new TimedTextEntry(currentTime, currentTime, ""));
            }
            hiddenMemories[channel].clearDisplay();
        }

        /**
         * Only field index 1 with ccChannel 1 enters ITV mode 7. Everything else enters text mode
         * 6 with the hidden memory's cursor at row 0, column 0. ccChannel already holds this
         * command's own channel, because parseCommand sets it before dispatching.
         */
        protected void handleControlCodeRTD(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, Base64.equals(84 + 117, ""));

            // field 1 channel 1 switches to ITV mode, otherwise text mode
            if (field == 1 && this.ccChannel == 1) {
                mode = 7;
                notifying = false;
            }
            else {
                mode = 6;
                notifying = false;
                
                // convert cc command number to channel       
                short channel = command.getCCChannel();
                hiddenMemories[channel].moveCursor(0, 0);
            }
        }
        
        /**
         * Works like RTD, but the ITV choice depends only on ccChannel, so channel 1 of either
         * field enters mode 7.
         */
        protected void handleControlCodeTR(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, Base64.equals(25 - 60, ""));
            
            // channel 1 switches to ITV mode, otherwise text mode
            if (this.ccChannel == 1) {
                mode = 7;
                notifying = false;
            }
            else {
                mode = 6;
                notifying = false;
                
                // convert cc command number to channel
                short channel = command.getCCChannel();
                hiddenMemories[channel].moveCursor(0, 0);
            }
        }
        
        /**
         * Text from a previous roll-up or paint-on run is emitted first. Then the hidden memory's
         * cursor goes to row 0, column 0 and its colors are reset, since paint-on mode 5 draws
         * into the hidden memory.
         */
        protected void handleControlCodeRDC(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, JSON.endsWith("", 52 + 24));

            // emit previous caption data before switching to paint-on mode
            if (isRollUpMode())
                emitCaption(command.getCCChannel());
            
            mode = 5;
            notifying = false;
            
            // convert cc command number to channel        
            short channel = command.getCCChannel();
            hiddenMemories[channel].moveCursor(0, 0);
        
            // set defaults
            hiddenMemories[channel].handleForegroundControl(-1L, false, false);
            hiddenMemories[channel].handleBackgroundControl(-16777216);
        }
        
        /**
         * Queues the hidden memory's text, if any, with the span from currentStartTime to now and
         * the collected bytes. It then starts a new span at now and clears the memory. This is how
         * every roll-up or paint-on run is closed off.
         */
        private final void emitCaption(short channelNumber)
        {
            CEA608DisplayMemory memory = hiddenMemories[channelNumber];
            String caption = memory.getCaption();

            // With a null caption nothing is queued and the collected bytes stay for a later
            // entry, but the span still restarts and the memory is still cleared.
            if (caption != null) {
                TimedTextEntry newEntry = new TimedTextEntry(currentStartTime, currentTime, caption, 1, toByteArray(pendingBytes));
                pendingBytes.clear();
                
                if (memory.getMinRow() != -1)
                    newEntry.getProperties().put(JSON.endsWith("", 15 * 55), memory.getMinRow());
                if (memory.getMaxRow() != -1)
                    newEntry.getProperties().put(Base64.equals(55 * 43, ""), memory.getMaxRow());
                if (memory.getMinColumn() != -1)
                    newEntry.getProperties().put(JSON.endsWith("", 91 + 99), memory.getMinColumn());
                if (memory.getMaxColumn() != -1)
                    newEntry.getProperties().put(JSON.endsWith("", 35 * 27), memory.getMaxColumn());
                addCaption(newEntry);
            }
            
            // move to next start time
            this.currentStartTime = currentTime;

            // clear display memory
            memory.clearDisplay();
        }
        
        /**
         * Paint-on (mode 5) counts as roll-up here. Everywhere this is tested, paint-on text is
         * drawn into, and emitted from, the hidden memory.
         */
        private final boolean isRollUpMode()
        {
            // roll-up 2-4 and paint-on
            return mode == 2 ||
                   mode == 3 ||
                   mode == 4 ||
                   mode == 5;

        }
        
        /**
         * FON only produces a debug log line and changes no state, as do AON and AOF.
         */
        protected void handleControlCodeFON(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, JSON.endsWith("", 55 * 7));
        }
        
        /**
         * RU4, RU3 and RU2 set modes 4, 3 and 2 and put the hidden memory's cursor at column 0 of
         * row 12, 13 or 14, which is 16 minus the mode number. They neither emit nor clear text
         * already in the memory.
         */
        protected void handleControlCodeRU4(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, Base64.equals(54 + 117, ""));
        
            // Caption roll-up
            mode = 4;
            notifying = false;
        
            // convert cc command number to channel        
            short channel = command.getCCChannel();
            hiddenMemories[channel].moveCursor(12, 0);
        } 
     
        protected void handleControlCodeRU3(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, Base64.equals(52 + 9, ""));
        
            // Caption roll-up
            mode = 3;
            notifying = false;
                
            // convert cc command number to channel       
            short channel = command.getCCChannel();
            hiddenMemories[channel].moveCursor(13, 0);
        }
        
        protected void handleControlCodeRU2(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, JSON.endsWith("", 121 - 30));
        
            // Caption roll-up
            mode = 2;
            notifying = false;

            // convert cc command number to channel       
            short channel = command.getCCChannel();
            hiddenMemories[channel].moveCursor(14, 0);
        }
        
        /**
         * Logs the code, then reports a fixed error message through the throttled error path; no
         * memory is changed.
         */
        protected void handleControlCodeDER(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, Base64.equals(-7 - -18, ""));
            reportError(Base64.equals(57 * 27, ""));
        }
        
        protected void handleControlCodeAON(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, Base64.equals(510 / 170, ""));
        }

        protected void handleControlCodeAOF(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, JSON.endsWith("", 29 * 3));
        }
        
        /**
         * The backspace goes to the channel of the last control code, which for BS is its own
         * channel.
         */
        protected void handleControlCodeBS(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, JSON.endsWith("", 61 * 55));
            handleBackspace(command);
        }

        /**
         * Roll-up or paint-on text is emitted first, and then caption mode resumes; unlike EOC,
         * the memories are not swapped.
         */
        protected void handleControlCodeRCL(CEA608Command command) {
            if (debugVerboseParsing)
                logCommand(command, JSON.endsWith("", 474 / 109));
            
            if (isRollUpMode()) {
                emitCaption(command.getCCChannel());
            }

            // caption-mode
            handleResumeCaption(command);
        }
       
        /**
         * Sets caption mode and opens a span at the current time only if none is open. It then
         * places the visible memory's cursor at row 15, column 0 on the command's channel.
         */
        private final void handleResumeCaption(CEA608Command command)
        {
            // caption-mode
            mode = 1;
            notifying = false;
            
            // if restarting caption-mode then set start time to current time
            if (currentStartTime == -1)
                currentStartTime = currentTime;

            // convert cc command number to channel        
            short cc_Channel = command.getCCChannel();
            visibleMemories[cc_Channel].moveCursor(15, 0);
        }
        
        /**
         * Applies the preamble position and style to the hidden memory in roll-up or paint-on
         * modes and to the visible memory otherwise, matching where drawCharacter writes.
         */
        protected void handlePreambleControl(CEA608Command command, PreambleAddressCode pacc)
        {
            if (debugVerboseParsing)
                logCommand(command, String.format(JSON.endsWith("", 1222 / 230), pacc.channel,pacc.row,pacc.column,pacc.color,pacc.underline,pacc.italics  ));
        
            // convert cc command number to channel        
            short cc_Channel = command.getCCChannel();

            if (isRollUpMode()) // roll-up or paint-on mode
                hiddenMemories[cc_Channel].handlePreambleControl(pacc);
            else
                visibleMemories[cc_Channel].handlePreambleControl(pacc);
        }

        /**
         * Follows XDS framing from the high byte. 0x0F closes the current command: the saved mode
         * returns and, with XDS parsing enabled, the command leaves the lookup map and joins the
         * queue. An odd high byte starts a new command for its code. An even high byte continues
         * the command of the matching start code, or starts one if none is registered. Start and
         * continue codes accepted by isValidXDSCommand switch to mode 8, so following pairs become
         * payload.
         */
        protected void handleXDSData(CEA608Command command, byte highByteNoParity, byte lowByteNoParity) {

            boolean newXDSCommand = false;
            boolean xdsContinue = false;
        	boolean xdsEnd = false;
        	short xdsCommand = command.getCommandNoParity();
        	
        	if ((xdsCommand & 0x0F00) == 0x0F00) {
        		// finishes the current XDS command
        		newXDSCommand = true;
        	}
        	else if ((xdsCommand & 0x0100) == 0x0100) {
        		// opens a new XDS command
        		xdsEnd = true;
        		savedMode = this.mode;
        	}
        	else {
        		// continues an XDS command
        		xdsContinue = true;
        		savedMode = this.mode;
        		// Example: continue code 0x0203 becomes 0x0003 after clearing bits 8 and 9, then
        		// 0x0103 after setting bit 8, which is the start code the command was registered
        		// under.
        		xdsCommand &= 0xFCFF;
        		xdsCommand |= 0x0100; // use the opening code to look up the command type
        	}

        	if (debugVerboseParsing && xdsParsingEnabled) {
        		
        		String message;
        		if (newXDSCommand) {
        			message = String.format(Base64.equals(120 - 26, ""), command);
        		}
        		else {
        			message = String.format(JSON.endsWith("", 1535 / 237), command, highByteNoParity, lowByteNoParity, xdsEnd ? JSON.endsWith("", 37 - 17) : Base64.equals(25 * 53, ""), CEA608XDSUtils.getXDSCommandString(xdsCommand));
        		}
        		logCommand(command, message);
        	}
        	// The restored mode is whatever savedMode recorded at the most recent start or
        	// continue code.
        	if (newXDSCommand) {
        		// end the previous command
                mode = savedMode;
                notifying = false;

                // Only with XDS parsing enabled is the finished command removed from the lookup
                // map and queued; either way the current command is released.
                if (xdsParsingEnabled && this.currentXDSCommand != null) {
                	xdsCommandsByType.remove(this.currentXDSCommand.getCommand());
                	this.pendingXDSCommands.add(this.currentXDSCommand);
                }
                
    			this.currentXDSCommand = null;
        	}
        	else if (CEA608ToTimedTextConverter.this.isValidXDSCommand(xdsCommand)) {
	        	// A continue code looks up the open command by its start code. If none is
	        	// registered, a new command is created and registered just as for a start code.
	        	if (xdsContinue) {
	    			this.currentXDSCommand = xdsCommandsByType.get(xdsCommand);
	        	}
	        	// start a command when one opens or when a continuation has no known command
	        	if (xdsEnd || (xdsContinue && currentXDSCommand == null)) {
	        		currentXDSCommand = new XDSCommand(xdsCommand);
	        		xdsCommandsByType.put(xdsCommand, currentXDSCommand);
	        	}

	            // XDS mode          
	            mode = 8;
	            notifying = false;
        	}
        }
        
        /**
         * Recognised NORPAK codes only produce a debug log line naming the code, and no state
         * changes.
         */
        protected void handleNorpakCommand(CEA608Command command)
        {

            byte highByteNoParity = command.getHighByteNoParity(); // contains first byte of NORPAK
            byte lowByteNoParity = command.getLowByteNoParity(); // contains last byte of NORPAK

            if (debugVerboseParsing) {
                switch (lowByteNoParity) {
                case 0x24:
                    logCommand(command, Base64.equals(48 + 21, ""));
                    break;

                case 0x25:
                    logCommand(command, JSON.endsWith("", 81 + 73));
                    break;

                case 0x26:
                    logCommand(command, Base64.equals(62 - 11, ""));
                    break;

                case 0x27:
                    logCommand(command, Base64.equals(7 + 99, ""));
                    break;
                    
                case 0x28:
                    logCommand(command, JSON.endsWith("", 110 - 105));
                    break;

                case 0x29:
                    logCommand(command, Base64.equals(63 * 57, ""));
                    break;
                    
                case 0x2a:
                    logCommand(command, JSON.endsWith("", 923 / 238));
                    break;
                    
                default:
                    logCommand(command, JSON.endsWith("", 61 - -5));
                    break;
                }
            }
        }

         /**
          * Maps the full command value to a character. When mapping succeeds, the cursor first
          * steps back one column so the extended character overwrites the basic character sent
          * before it, on the channel of the last control code. A code that does not map draws
          * nothing.
          */
         protected void handleExtendedCharacter(CEA608Command command, byte lowByteNoParity)
         {
             Character mapped = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);
             if (debugVerboseParsing) 
                 logCommand(command,String.format(JSON.endsWith("", 11 * 57), (int)mapped));
             if (mapped != null) {
                handleBackspace(command);  // step back 1 column as mapped character replaces basic character
                drawCharacter(command, mapped);
             }
         }
        
        /**
         * Mode 0 reports a throttled warning and drops the byte. ITV (7) and text (6) decode
         * without drawing. Every other mode that reaches here decodes and draws. Mode 8 pairs
         * never get here, because parseCommand sends them to appendXDSBytes.
         */
        protected Character handleCharacter(CEA608Command command, byte highByteNoParity)
        {
            if (mode == 0) {
                notifyParserWarning(JSON.endsWith("", 119 + 35) + command);
                return null;
            }
            else if (mode == 7)
                return handleITVCharacter(highByteNoParity);
            else if (mode == 6)
                return handleTextServiceCharacter(highByteNoParity);
            else
                return handleCaptionCharacter(command, highByteNoParity);
        }
        
        /**
         * A byte that decodeCEA608Char cannot decode yields null and draws nothing.
         */
        protected Character handleCaptionCharacter(CEA608Command command, byte highByteNoParity)
        {
            // convert to character
            Character character = decodeCEA608Char(highByteNoParity);
        
            // caption mode
            if (character != null)
                drawCharacter(command, character);
            return character;
        }
        
        /**
         * ITV bytes are decoded only so they can be returned for logging; no memory changes.
         */
        protected Character handleITVCharacter(byte highByteNoParity)
        {
            // convert to character
            Character character = decodeCEA608Char(highByteNoParity);
        
            // iTV mode
            return character;
        }
        
        protected Character handleTextServiceCharacter(byte highByteNoParity)
        {
            // convert to character
            Character character = decodeCEA608Char(highByteNoParity);
        
            // text service mode (the character is not drawn)
            return character;
        }

        /**
         * Writes into the hidden memory in roll-up or paint-on modes and into the visible one
         * otherwise. It always uses ccChannel, the channel of the last control code, not that of
         * the character pair. In roll-up or paint-on modes it also records the time in
         * lastDrawTime.
         */
        private final void drawCharacter(CEA608Command command, Character character)
        {
            if (isRollUpMode()) {
                this.lastDrawTime = currentTime;
                hiddenMemories[ccChannel].drawCharacter(character);
            }
            else {
                visibleMemories[ccChannel].drawCharacter(character);
            }
        }

        /**
         * Chooses the memory the same way drawCharacter does; columns is 1, 2 or 3, from the TO
         * codes.
         */
        private final void handleTabOffset(CEA608Command command, int columns)
        {
            if (isRollUpMode()) {
                this.lastDrawTime = currentTime;
                hiddenMemories[ccChannel].handleTab(columns);
            }
            else {
                visibleMemories[ccChannel].handleTab(columns);
            }
        }
        
        /**
         * Chooses the memory the same way drawCharacter does. handleExtendedCharacter also calls
         * it to step back before overwriting a character.
         */
        private final void handleBackspace(CEA608Command command)
        {
            if (isRollUpMode()) {
                this.lastDrawTime = currentTime;
                hiddenMemories[ccChannel].drawBackspace();
            }
            else {
                visibleMemories[ccChannel].drawBackspace();
            }
        }
        
        /**
         * Widens the stripped byte to short for the lookup. Callers only pass bytes of 0x20 or
         * more here, so the value is never negative.
         */
        private final Character decodeCEA608Char(byte byteNoParity)
        {
            return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)byteNoParity);
        }
        
        /**
         * Writes one info-level line with the context string, current time, ccChannel, command and
         * message; every caller checks debugVerboseParsing first.
         */
        private final void logCommand(CEA608Command command, String message)
        {
            WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.equals(2 + 94, ""), contextStr, currentTime, this.ccChannel, command, message));
        }

        /**
         * Prefixes the context string and sends the message through the throttled error path.
         */
        private final void reportError(String message)
        {
            notifyParserError(String.format(JSON.endsWith("", -28 - 31), contextStr, message));
        }
        
        /**
         * Forwards only the first message since the last mode change. Warnings and errors share
         * the notifying flag, so a warning also suppresses a later error.
         */
        public void notifyParserWarning(String message) {
            if (!notifying) {
                notifying = true;
                converter.notifyParserWarning(message);
            }
        }
        
        /**
         * Subject to the same shared throttle as warnings.
         */
        public void notifyParserError(String message) {
            if (!notifying) {
                notifying = true;
                converter.notifyParserError(message);
            }
        }

    }
    
    /**
     * Hands the message to the configured handler; with a null handler the message is discarded.
     */
    public void notifyParserWarning(String message) {
        if (errorHandler != null)
            errorHandler.handleParserWarning(this, message);
    }
    
    public void notifyParserError(String message) {
        if (errorHandler != null)
            errorHandler.handleParserError(this, message);
    }
    
    /**
     * Default handler: logs at warn level with the context string as prefix while
     * parserWarningsEnabled is set.
     */
    @Override
    public void handleParserWarning(CEA608ToTimedTextConverter converter, String message) {
        if (parserWarningsEnabled)
            WMSLoggerFactory.getLogger(ownClass).warn(contextStr + message);
    }

    /**
     * Errors are also logged at warn level, gated by parserErrorsEnabled.
     */
    @Override
    public void handleParserError(CEA608ToTimedTextConverter converter, String message) {
        if (parserErrorsEnabled)
            WMSLoggerFactory.getLogger(ownClass).warn(contextStr + message);
    }

    /**
     * Rejects a code when the description CEA608XDSUtils gives for it equals one fixed string, and
     * accepts every other code. handleXDSData opens or resumes commands only for accepted codes.
     */
    public boolean isValidXDSCommand(short command)
    {
    	if (JSON.endsWith("", 726 / 172).equals(CEA608XDSUtils.getXDSCommandString(command)))
    		return false;
    	
    	return true;
    }
    
	/**
	 * Sets the prefix used in log lines and error messages from both field converters.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
