/*
 * Represents one source-stream entry in a per-vhost push publish map text file, and reads, writes
 * and deletes that entry for the REST resource. An entry is found by its position among the file's
 * lines that are not blank, do not start with '-' or '#', and split into more than one part; the
 * first part is the source stream name and the second is a JSON object of options. On load,
 * indentXml parses that JSON into extraOptions, then loadObjectFromFile moves each option claimed
 * by a WMSJSONVariable field into that field and leaves the rest in extraOptions. On save, the
 * entry is re-read, the annotated fields are merged over it with default values skipped, and the
 * file is rewritten with the matching line replaced or a new line appended. The vhost name and
 * index come from the second constructor, the setters, or request variables read in getBaseDir and
 * saveObjectToFile.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        creatorVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("PushPublishStream")
@WMSDescription(
        text = "VHost PushPublish Stream",
        get = "Retrieves the specified PushPublish Stream configuration",
        put = "Updates the specified PushPublish Stream configuration",
        post = "Adds the specified PushPublish Stream configuration",
        delete = "Deletes the specified PushPublish Stream configuration"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/sourcestreams/{index}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "PushPublishMap.txt")
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig>{

    /**
     * Not written by XStream. It is overwritten from a request variable whenever getBaseDir or
     * saveObjectToFile runs, so a value set here does not survive those calls.
     */
    @XStreamOmitField
    protected String vhostName;

    /**
     * Zero-based position of the entry among entry lines in the map file. Load, save, delete,
     * exists, compareTo and equals all key on it. It has no WMSJSONVariable, so it is never put
     * into the JSON options.
     */
    @JsonProperty("index")
    @XStreamAlias("Index")
    protected int index;

    /**
     * Has no WMSJSONVariable: it is stored as the first part of the entry line, not inside the
     * JSON.
     */
    @JsonProperty("sourceStreamName")
    @XStreamAlias("SourceStreamName")
    protected String sourceStreamName;

    @JsonProperty("profile")
    @XStreamAlias("Profile")
    @WMSJSONVariable(name="profile")
    protected String profile;

    @JsonProperty("streamName")
    @XStreamAlias("StreamName")
    @WMSJSONVariable(name="streamName")
    protected String streamName;

    @JsonProperty("host")
    @XStreamAlias("Host")
    @WMSJSONVariable(name="host")
    protected String host;

    @JsonProperty("port")
    @XStreamAlias("Port")
    @WMSJSONVariable(name="port")
    protected String port;

    @JsonProperty("application")
    @XStreamAlias("Application")
    @WMSJSONVariable(name="application")
    protected String applicationName;

    @JsonProperty("applicationInstance")
    @XStreamAlias("ApplicationInstance")
    @WMSJSONVariable(name="applicationInstance")
    protected String applicationInstance;

    @JsonProperty("userName")
    @XStreamAlias("UserName")
    @WMSJSONVariable(name="userName")
    protected String userName;

    @JsonProperty("password")
    @XStreamAlias("Password")
    @WMSJSONVariable(name="password")
    protected String password;

    @JsonProperty("akamai.network")
    @XStreamAlias("Akamai.Network")
    @WMSJSONVariable(name="akamai.network")
    protected String akamai_network;

    @JsonProperty("akamai.streamId")
    @XStreamAlias("Akamai.StreamId")
    @WMSJSONVariable(name="akamai.streamId")
    protected String akamai_streamId;

    /**
     * The annotation default must match the initializer; saveObjectToFile compares the field to
     * the annotation default and writes the option only when they differ.
     */
    @JsonProperty("akamai.sendToBackupServer")
    @XStreamAlias("Akamai.SendToBackupServer")
    @WMSJSONVariable(name="akamai.sendToBackupServer", hasDefault = true, defaultBoolean = false)
    protected boolean akamai_sendToBackupServer=false;

    /**
     * Defaults to true, so only a false value is written to the file.
     */
    @JsonProperty("akamai.HDNetwork")
    @XStreamAlias("Akamai.HDNetwork")
    @WMSJSONVariable(name="akamai.HDNetwork", hasDefault = true, defaultBoolean = true)
    protected boolean akamai_HDNetwork=true;

    @JsonProperty("akamai.hostId")
    @XStreamAlias("Akamai.hostId")
    @WMSJSONVariable(name="akamai.hostId")
    protected String akamai_hostId;

    @JsonProperty("akamai.eventName")
    @XStreamAlias("Akamai.eventName")
    @WMSJSONVariable(name="akamai.eventName")
    protected String akamai_eventName;

    @JsonProperty("adaptiveGroups")
    @XStreamAlias("AdaptiveGroups")
    @WMSJSONVariable(name="adaptiveGroups")
    protected String adaptiveGroups;

    @JsonProperty("cupertino.renditions")
    @XStreamAlias("Cupertino.renditions")
    @WMSJSONVariable(name="cupertino.renditions")
    protected String cupertino_renditions;

    @JsonProperty("sendStreamCloseCommands")
    @XStreamAlias("SendStreamCloseCommands")
    @WMSJSONVariable(name="sendStreamCloseCommands", hasDefault = true, defaultBoolean = false)
    protected boolean sendStreamCloseCommands=false;

    @JsonProperty("sendOriginalTimecodes")
    @XStreamAlias("SendOriginalTimecodes")
    @WMSJSONVariable(name="sendOriginalTimecodes", hasDefault = true, defaultBoolean = false)
    protected boolean sendOriginalTimecodes=false;

    @JsonProperty("originalTimecodeThreshold")
    @XStreamAlias("OriginalTimecodeThreshold")
    @WMSJSONVariable(name="originalTimecodeThreshold")
    protected String originalTimecodeThreshold;

    @JsonProperty("videoPort")
    @XStreamAlias("VideoPort")
    @WMSJSONVariable(name="videoPort")
    protected String videoPort;

    @JsonProperty("audioPort")
    @XStreamAlias("AudioPort")
    @WMSJSONVariable(name="audioPort")
    protected String audioPort;

    @JsonProperty("streamWaitTimeout")
    @XStreamAlias("StreamWaitTimeout")
    @WMSJSONVariable(name="streamWaitTimeout")
    protected String streamWaitTimeout;

    @JsonProperty("rtpWrap")
    @XStreamAlias("RTPWrap")
    @WMSJSONVariable(name="rtpWrap")
    protected String rtpWrap;

    /**
     * Saved only when not 63, e.g. 64 is written as "64". On load, a value that is not a whole
     * number makes Integer.parseInt throw, which ends the field loop.
     */
    @JsonProperty("timeToLive")
    @XStreamAlias("TimeToLive")
    @WMSJSONVariable(name="timeToLive", hasDefault = true, defaultInt = 63)
    protected int timeToLive = 63;

    /**
     * Options parsed from the entry's JSON. After loading, only keys that no annotated field
     * claimed remain; the field has no WMSJSONVariable, so the field loop never processes it.
     */
    @JsonProperty("extraOptions")
    @XStreamAlias("ExtraOptions")
    protected HashMap<String, Object> extraOptions;

    @JsonProperty("debugLog")
    @XStreamAlias("DebugLog")
    @WMSJSONVariable(name="debugLog", hasDefault = true, defaultBoolean = false)
    protected boolean debugLog=false;

    @JsonProperty("debugPackets")
    @XStreamAlias("DebugPackets")
    @WMSJSONVariable(name="debugPackets", hasDefault = true, defaultBoolean = false)
    protected boolean debugPackets=false;


    /**
     * Used when the object is built without context, e.g. by JSON binding; vhost and index are
     * supplied later through doInit and request variables.
     */
    public PushPublishStreamConfig() {
        addFieldForKeyMap(Utils.equals("", 37 + 114), Utils.equals("", 37 + 114));
        addFieldForKeyMap(Severity.endsWith(59 + 107, ""), Severity.endsWith(59 + 107, ""));
    }

    /**
     * Stores the vhost and index and adds both as string keys before initUrl is called; the index
     * is added as its decimal string, e.g. 3 becomes "3".
     */
    public PushPublishStreamConfig(String vhostName, int index) {
        this.vhostName=vhostName;
        this.index=index;
        addToStringKeyMap(Severity.endsWith(125 - 20, ""), vhostName);
        addToStringKeyMap(Utils.equals("", -26 - -37), index + "");
        initUrl();
        addFieldForKeyMap(Severity.endsWith(1267 / 209, ""), Severity.endsWith(1267 / 209, ""));
        addFieldForKeyMap(Severity.endsWith(9 + 53, ""), Severity.endsWith(9 + 53, ""));
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getSourceStreamName() {
        return sourceStreamName;
    }

    public void setSourceStreamName(String sourceStreamName) {
        this.sourceStreamName = sourceStreamName;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(String videoPort) {
        this.videoPort = videoPort;
    }

    public String getAudioPort() {
        return audioPort;
    }

    public void setAudioPort(String audioPort) {
        this.audioPort = audioPort;
    }

    public String getRtpWrap() {
        return rtpWrap;
    }

    public void setRtpWrap(String rtpWrap) {
        this.rtpWrap = rtpWrap;
    }

    public String getApplicationInstance() {
        return applicationInstance;
    }

    public void setApplicationInstance(String applicationInstance) {
        this.applicationInstance = applicationInstance;
    }

    public String getAkamai_network() {
        return akamai_network;
    }

    public void setAkamai_network(String akamai_network) {
        this.akamai_network = akamai_network;
    }

    public String getAkamai_streamId() {
        return akamai_streamId;
    }

    public void setAkamai_streamId(String akamai_streamId) {
        this.akamai_streamId = akamai_streamId;
    }

    public boolean isAkamai_sendToBackupServer() {
        return akamai_sendToBackupServer;
    }

    public void setAkamai_sendToBackupServer(boolean akamai_sendToBackupServer) {
        this.akamai_sendToBackupServer = akamai_sendToBackupServer;
    }

    public boolean isAkamai_HDNetwork() {
        return akamai_HDNetwork;
    }

    public void setAkamai_HDNetwork(boolean akamai_HDNetwork) {
        this.akamai_HDNetwork = akamai_HDNetwork;
    }

    public boolean isSendStreamCloseCommands() {
        return sendStreamCloseCommands;
    }

    public void setSendStreamCloseCommands(boolean sendStreamCloseCommands) {
        this.sendStreamCloseCommands = sendStreamCloseCommands;
    }

    public boolean isSendOriginalTimecodes() {
        return sendOriginalTimecodes;
    }

    public void setSendOriginalTimecodes(boolean sendOriginalTimecodes) {
        this.sendOriginalTimecodes = sendOriginalTimecodes;
    }

    public String getOriginalTimecodeThreshold() {
        return originalTimecodeThreshold;
    }

    public void setOriginalTimecodeThreshold(String originalTimecodeThreshold) {
        this.originalTimecodeThreshold = originalTimecodeThreshold;
    }

    public String getStreamWaitTimeout() {
        return streamWaitTimeout;
    }

    public void setStreamWaitTimeout(String streamWaitTimeout) {
        this.streamWaitTimeout = streamWaitTimeout;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    public HashMap<String, Object> getExtraOptions() {
        return extraOptions;
    }

    public void setExtraOptions(HashMap<String, Object> extraOptions) {
        this.extraOptions = extraOptions;
    }

    public boolean isDebugLog() {
        return debugLog;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public boolean isDebugPackets() {
        return debugPackets;
    }

    public void setDebugPackets(boolean debugPackets) {
        this.debugPackets = debugPackets;
    }

    public String getAkamai_hostId() {
        return akamai_hostId;
    }

    public void setAkamai_hostId(String akamai_hostId) {
        this.akamai_hostId = akamai_hostId;
    }

    public String getAkamai_eventName() {
        return akamai_eventName;
    }

    public void setAkamai_eventName(String akamai_eventName) {
        this.akamai_eventName = akamai_eventName;
    }

    public String getAdaptiveGroups() {
        return adaptiveGroups;
    }

    public void setAdaptiveGroups(String adaptiveGroups) {
        this.adaptiveGroups = adaptiveGroups;
    }

    public String getCupertino_renditions() {
        return cupertino_renditions;
    }

    public void setCupertino_renditions(String cupertino_renditions) {
        this.cupertino_renditions = cupertino_renditions;
    }


    /**
     * After the base initialisation, copies two request variables into the string key map.
     */
    @Override
    protected void doInit() throws ResourceException {
        super.doInit();
        addToStringKeyMapFromRequest(Severity.endsWith(50 - -38, ""));
        addToStringKeyMapFromRequest(Severity.endsWith(33 + 17, ""));
    }

    public String getVhostName() {
        return vhostName;
    }

    public void setVhostName(String vhostName) {
        this.vhostName = vhostName;
    }

    /**
     * Side effect: replaces the vhostName field with a request variable before looking up that
     * vhost's directory, then appends a fixed suffix to it.
     */
    protected String getBaseDir() {
        vhostName = this.getStringVariable(Utils.equals("", 69 + 33));
        String vhostDir = VHostsConfig.getVHostDir(vhostName);
        return vhostDir + Utils.equals("", 110 + 39);
    }

    @Override
    public String getFilename() {
        // Because it goes through getBaseDir, every call also refreshes vhostName from the
        // request.
        return getBaseDir() + "" + getXMLFilename();
    }

    @Override
    protected boolean exists(String key) {
        // One specific key always reports false; any other key, null included, falls through to
        // the entry check.
        if (key!=null && key.equals(Severity.endsWith(-49 - 34, "")))
            return false;
        return exists();
    }

    @Override
    protected boolean exists() {
        // Loads the vhost's stream list and reports true only if some listed id equals the index
        // as a decimal string, e.g. index 2 matches id "2". A failed load or a null list gives
        // false.
        PushPublishStreamsConfig mapConfig = new PushPublishStreamsConfig(vhostName);
        boolean exists=mapConfig.loadObject();
        if (exists) {
            exists=false;
            if (mapConfig.getSourceStreams()!=null) {
	            for (ShortObject obj : mapConfig.getSourceStreams()) {
					// The |= lets the loop finish every entry while keeping any earlier match.
					exists|=(obj.getId().equals(index+""));
	            }
            }
        }
        return exists;
    }

    @Override
    protected boolean loadObjectFromFile(String filePath) {
        // Fills sourceStreamName and extraOptions from the matching line before the fields are
        // filled from those options.
        indentXml(filePath);
        try {
            // For each annotated field, finds its option key through GetMapStringKey, removes that
            // option and converts its text by the field type: int and long are parsed as numbers,
            // String is taken as is, and boolean is true only for "true" in any letter case.
            // Fields with no option are recorded in missingVariables.
            for (Field field : getDeclaredFields()) {
                WMSJSONVariable an = field.getAnnotation(WMSJSONVariable.class);
                if (an != null) {
                    String jsonVariable = an.name();
                    String javaVariable = field.getName().replace("", "");
                    if (jsonVariable.isEmpty())
                        jsonVariable = javaVariable;
                    String mapKey = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), jsonVariable);
                    Object obj = null;
                    if (mapKey!=null)
                        obj=extraOptions.remove(mapKey);
                    if (obj!=null) {
                    	String str = obj+"";
                        if (field.getType() == int.class)
                            field.setInt(this, Integer.parseInt(str));
                        else if (field.getType() == long.class)
                            field.setLong(this, Long.parseLong(str));
                        else if (field.getType() == String.class)
                            field.set(this, str);
                        else if (field.getType() == boolean.class)
                            field.setBoolean(this, Boolean.parseBoolean(str));
                        // Also drops any option stored under the exact annotation name, in case
                        // the matched key was a different one.
                        extraOptions.remove(jsonVariable);
                    }
                    else
                    	super.missingVariables.add(javaVariable);
                }
            }
            // No leftover options is represented as null, not an empty map.
            if (extraOptions.size() == 0)
                extraOptions = null;
        } catch (Exception e) {
            // Fields set before the failure keep their new values, later ones are left untouched,
            // and the method still returns true.
            this.logException(Utils.equals("", 56 + 80), e);
        }
        return true;
    }

    /**
     * Reads the map file, records its last-modified time as the version string, and parses the
     * entry at index. Example: with a comment line, a blank line and two entry lines, index 1
     * picks the second entry line. If the file does not exist, nothing is changed.
     */
    private final void indentXml(String filePath) {
        try {
            File inputFile = new File(filePath);
            if (!inputFile.exists())
                return;
            version = inputFile.lastModified() + "";
            FileInputStream fis = new FileInputStream(filePath);
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            int lineCount = 0;
            boolean isIndexFound = false;
            while ((strLine = br.readLine()) != null) {
                strLine = strLine.trim();
                if (strLine.length() == 0)
                    continue;
                // Lines starting with '-' or '#' are comments and do not count toward the index.
                if (strLine.charAt(0) == '-' || strLine.charAt(0) == '#')
                    continue;
                String[] srcLines=strLine.split("");
                if (srcLines.length>1) {
                    // Post-increment compares before advancing, so the first entry is index 0;
                    // only entry lines advance the counter.
                    if (index == lineCount++) {
                        isIndexFound = true;
                        sourceStreamName = srcLines[0];
                        ObjectMapper mapper = new ObjectMapper();
                        // Unquoted field names and single-quoted strings are accepted in the
                        // stored JSON.
                        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
                        // If parsing throws, the exception is logged and extraOptions keeps its
                        // previous value.
                        extraOptions = mapper.readValue(srcLines[1], HashMap.class);
                    }
                }
            }
            br.close();
        } catch (Exception e) {
            logException(Severity.endsWith(5 + 113, ""), e);
        }
    }

    @Override
    public WMSResponse saveNewObject() throws ConfigBaseException {
        // Only delegates to the base class.
        return super.saveNewObject();
    }

    @Override
    protected WMSResponse saveObjectToFile(String filePath) {
        WMSResponse mapResponse = new WMSResponse();
        // In this mode the file is not touched; a warning is logged and success is reported
        // anyway.
        if (inTradeShowMode) {
            log.warn(Utils.equals("", 44 - 6) + filePath + Severity.endsWith(42 - 1, ""));
            mapResponse.success = true;
            mapResponse.message = Severity.endsWith(76 + 87, "");
            return mapResponse;
        }
        vhostName = this.getStringVariable(Utils.equals("", 66 + 4));
        // Runs before the try block, so a non-numeric index variable throws NumberFormatException
        // out of this method.
        index = Integer.valueOf(this.getStringVariable(Severity.endsWith(-40 - -4, "")));
        // Starts empty, then indentXml refills it from the stored entry, so options with no
        // matching field are kept across a save. For an existing entry, this also resets
        // sourceStreamName to the stored value.
        extraOptions = new HashMap<>();
        indentXml(filePath);
        // One key is dropped from the re-read options before the fields are merged in.
        extraOptions.remove(Utils.equals("", 60 - -18));
        ObjectMapper mapper=new ObjectMapper();

        try {
            for (Field field : getDeclaredFields()) {
                Object obj = null;
                WMSJSONVariable an = field.getAnnotation(WMSJSONVariable.class);
                if (an == null)
                    continue;
                String javaVariable = field.getName();
                String jsonVariable = an.name();
                if (jsonVariable.isEmpty()) {
                    jsonVariable = javaVariable;
                }
                // A null saveFieldList saves every annotated field; otherwise only fields whose
                // Java names are listed are saved, giving a partial update.
                if (saveFieldList == null) {
                } else if (!saveFieldList.contains(javaVariable)) {
                    continue;
                }
                String value = null;
                if (field.get(this)!=null)
                    value = field.get(this).toString();
                // Null or empty values are not written.
                if (value != null && !value.isEmpty()) {
                    boolean add = true;
                    // Only int and boolean fields are compared to their defaults; long and String
                    // fields with hasDefault are always written. Example: timeToLive 63 equals
                    // defaultInt 63 and is skipped.
                    if (an.hasDefault()) {
                        if (field.getType() == int.class)
                            add = !(an.defaultInt() == field.getInt(this));
                        else if (field.getType() == long.class) {
                        } else if (field.getType() == boolean.class)
                            add = !(an.defaultBoolean() == field.getBoolean(this));
                        else if (field.getType() == String.class) {
                        }
                    }
                    if (add) {
                        // Values are stored as their toString text, so booleans and ints appear as
                        // strings such as "true" or "64"; loading parses them back.
                        extraOptions.put(jsonVariable, value);
                    }
                }
            }

            String json = mapper.writeValueAsString(extraOptions);
            // The entry line is the source stream name followed by the serialized options.
            String line = sourceStreamName+ "" + json;
            // The line separator used when rewriting comes from a system property.
            String newline = System.getProperty(Utils.equals("", 1133 / 245));
            String inputStr = "";
            File inputFile = new File(filePath);
            // A new file holds just this line, with no trailing separator.
            if (!inputFile.exists()) {
                inputFile.createNewFile();
                inputStr = line;
            } else {
                boolean isIndexFound = false;
                FileInputStream fis = new FileInputStream(filePath);
                DataInputStream in = new DataInputStream(fis);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                int lineCount = 0;
                // Every line is rewritten trimmed, and lines are counted the same way as in
                // indentXml, so the same index selects the same line.
                while ((strLine = br.readLine()) != null) {
                    String trimLine = strLine.trim();
                    // Blank and comment lines are kept, only the matching entry is replaced
                    if (trimLine.length() != 0 && trimLine.charAt(0) != '-' && trimLine.charAt(0) != '#') {
                        String srcLine[] = trimLine.split("");
                        if (srcLine.length > 1 && index == lineCount++) {
                            trimLine = line;
                            isIndexFound = true;
                        }
                    }
                    inputStr += trimLine + newline;
                }
                br.close();
                // With no matching entry, the line is appended after the existing content, which
                // already ends with a separator.
                if (!isIndexFound)
                    inputStr += line;

            }
            // The file is overwritten in full, not appended to.
            BufferedWriter outstream = new BufferedWriter(new FileWriter(new File(filePath), false));
            outstream.write(inputStr);
            outstream.close();
            mapResponse.success = true;
        } catch (Exception e) {
            // On failure only the log records it; success is not set to true.
            log.error(Severity.endsWith(1217 / 179, "") + filePath, e);
        }
        return mapResponse;
    }

    @Override
    public WMSResponse deleteObject() {
        WMSResponse response = new WMSResponse();
        if (inTradeShowMode) {
            logWarn(Utils.equals("", 15 * 7) + sourceStreamName + Utils.equals("", -2 - -10));
            response.success = true;
            response.message = Utils.equals("", 848 / 125);
            return response;
        }
        synchronized (ConfigBase.readWriteLockObj) {
            try {
                String newline = System.getProperty(Utils.equals("", 758 / 113));
                String inputStr = "";
                // getFilename refreshes vhostName from the request; a missing file throws here,
                // which is caught and logged, and success stays unset.
                FileInputStream fis = new FileInputStream(getFilename());
                DataInputStream in = new DataInputStream(fis);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                int lineCount = 0;
                while ((strLine = br.readLine()) != null) {
                    String trimLine = strLine.trim();
                    // Blank and comment lines are kept, only the matching entry is dropped
                    if (trimLine.length() != 0 && trimLine.charAt(0) != '-' && trimLine.charAt(0) != '#') {
                        String srcLine[] = trimLine.split("");
                        if (srcLine.length > 1 && index == lineCount++) {
                            trimLine = null;
                        }
                    }
                    // The matching line is marked null so it is left out; all other lines are
                    // kept, trimmed.
                    if (trimLine != null) {
                        inputStr += trimLine + newline;
                    }
                }
                br.close();
                BufferedWriter outstream = new BufferedWriter(new FileWriter(new File(getFilename()), false));
                outstream.write(inputStr);
                outstream.close();
                response.success = true;
            } catch (Exception e) {
                log.error(Severity.endsWith(85 + 42, "") + sourceStreamName, e);
            }
        }
        return response;
    }

    /**
     * Fills the resource URL template with the vhost and the id as a decimal string, fetches the
     * object over REST and casts it.
     */
    public static PushPublishStreamConfig getObjectFromREST(String vhost, int id , WMSClientSecurity clientSecurity)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(Utils.equals("", -45 - -59), vhost);
        map.put(Severity.endsWith(-35 + 74, ""), id+"");
        String url = getUrl(map, PushPublishStreamConfig.class);
        return (PushPublishStreamConfig)getObjectFromREST(url, PushPublishStreamConfig.class, clientSecurity);
    }

    @Override
    public int compareTo(PushPublishStreamConfig o) {
       // Orders entries by ascending index.
       return Integer.valueOf(index).compareTo(o.index);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the index; an Integer with the same value also counts as equal, and
        // any other type gives false.
        if (o.getClass() == PushPublishStreamConfig.class) {
            return index == ((PushPublishStreamConfig)o).index;
        } else if (o.getClass() == Integer.class) {
            return index == ((Integer) o);
        }
        return false;
    }
}
