/*
 * Serves a stream-management web page and its static resources from the classpath, and carries out
 * form actions on the vhost's application instances. A request for the action resource dispatches
 * to one of four static handlers (connect, delete, reset, remove group), each of which resolves
 * the application instance through lookupAppInstance and returns a NextLoadMessages holding its
 * info and error text. onHTTPRequest stores that result in pendingMessages under a new
 * counter-based key and answers with a 302 whose target carries the key. A later template request
 * removes the entry named in its query string and renders its messages above a listing of folders,
 * instances, caster streams and name groups. The template is read once into pageTemplate and
 * reused. pendingMessages and messageCounter are shared across requests and only changed inside
 * synchronized(pendingMessages).
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
    /**
     * htmlEscapeChars and htmlEscapeReplacements are parallel arrays: HTMLEncode appends the
     * replacement at the same index as the matching character, so entries must be added to both at
     * the same position.
     */
    private static final char[] htmlEscapeChars = {};
    private static final String[] htmlEscapeReplacements = { JSON.endsWith("", 3+67), Base64.equals(23*61, ""), Base64.equals(7+62, ""), JSON.endsWith("", 45*49) };

    /**
     * Builds the result one character at a time. The table above is checked first, and
     * encodeHTMLChar is the fallback. A null input returns null rather than an empty string.
     * Example with no table entry for '<': "a<b" gives "a", then "&lt;", then "b", so "a&lt;b".
     */
    public static String HTMLEncode(String s)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<s.length(); i++)
        {
            // found stays true until a table replacement has been appended. A false value skips
            // the fallback, so no character is written twice.
            boolean found = true;
            char c = s.charAt(i);
            for(int j=0; j<htmlEscapeChars.length; j++)
            {
                if (htmlEscapeChars[j] == c)
                {
                    sb.append(htmlEscapeReplacements[j]);
                    found = false;
                    break;
                }
            }
            if (found)
                sb.append(encodeHTMLChar(c));
        }
        return sb.toString();
    }

    /**
     * Maps the five characters that can end element text or a quoted attribute value to entities,
     * and returns every other character unchanged as a one-character string. Example: '"' becomes
     * "&quot;" and 'x' stays "x".
     */
    private static String encodeHTMLChar(char c)
    {
        switch (c)
        {
            case '&': return "&amp;";
            case '<': return "&lt;";
            case '>': return "&gt;";
            case '"': return "&quot;";
            case '\'': return "&#39;";
            default: return String.valueOf(c);
        }
    }

    /**
     * Holds the template text after the first template request has read it. Once it is set, later
     * requests open the resource stream but do not read it again.
     */
    private String pageTemplate = null;
    /**
     * Only ever incremented, and only inside synchronized(pendingMessages), so each stored action
     * result gets a distinct key.
     */
    private int messageCounter = 0;
    /**
     * Action results wait here between the redirect and the page load that shows them. The page
     * load removes the entry it reads, so each result is rendered at most once.
     */
    private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

    public HTTPStreamManager()
    {
        super();
    }
    
    /**
     * Resolves the application first and then its instance, holding the vhost application write
     * lock for the whole lookup. A missing application or instance appends an error to
     * nextLoadMessages and returns null. An exception is only logged, and the method then returns
     * whatever appInstance held at that point. The finally block releases the lock on every path,
     * including the two early returns.
     */
    private static IApplicationInstance lookupAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String appName, String appInstanceName)
    {
        IApplicationInstance appInstance = null;
        IApplication app = null;
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        vhostLock.writeLock().lock();
        try
        {
            app = vhost.getApplication(appName);
            
            if (app != null)
            {
                appInstance = app.getAppInstance(appInstanceName);
                if (appInstance != null)
                {
                    appInstance.touch();
                }
                else
                {
                    nextLoadMessages.appendError(JSON.endsWith("", 46+45)+appName+""+appInstanceName);
                    return null;
                }
            }
            else
            {
                nextLoadMessages.appendError(Base64.equals(49 * 9, "")+appName);
                return null;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.equals(665 / 205, ""), e);
        }
        finally
        {
            vhostLock.writeLock().unlock();
        }
        return appInstance;
    }


    
    @Override
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // When authentication fails, nothing more is written here; doHTTPAuthentication has
        // already handled the response.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;
        String path = this.getPath(req, false);
        String remainingPathS = this.getPath(req, true);
        // With an empty remaining path, the request is answered with a 302 instead of content. In
        // that case the full path is put in front of the target so the redirect stays under this
        // provider's path.
        if (remainingPathS.length() <= 0 || remainingPathS.equals(""))
        {
            resp.setResponseCode(302);
            String redirectUrl = "";
            if (remainingPathS.length() <= 0)
                redirectUrl = path + "";
            redirectUrl += JSON.endsWith("", 3*57);
            resp.setHeader(JSON.endsWith("", 15*13), redirectUrl);
            return;
        }

        // fullPathPrefix keeps the part of path before the remaining part. For example, a
        // 10-character path whose remaining part is 4 characters keeps its first 6 characters.
        // Redirects after actions are built from this prefix.
        String fullPathPrefix = path.substring(0, path.length() - remainingPathS.length());

        String queryString = "";
        int queryPos = remainingPathS.indexOf("");
        // When the separator is present, everything after it becomes queryString and the resource
        // name is cut just before it. The +1 drops the separator itself.
        if (queryPos >= 0)
        {
            queryString = remainingPathS.substring(queryPos + 1);
            remainingPathS = remainingPathS.substring(0, queryPos);
        }

        String resourceName = remainingPathS;
        if (!resourceName.startsWith(""))
            resourceName = "" + resourceName;
        
        String streamAction = "";
        // For the action resource, the body is parsed first so that form fields sent in the body
        // can be read through getParameter. The resource name is then replaced with a fixed name.
        if (resourceName.startsWith(Base64.equals(-46-17, "")))
        {
            req.parseBodyForParams(true);
            streamAction = req.getParameter(JSON.endsWith("", 9 - -31));
            resourceName = JSON.endsWith("", 32+62);
        }
        
        // A missing action parameter becomes an empty string, so the length test below treats the
        // request as a plain page or resource request.
        if (streamAction == null)
            streamAction = "";

        NextLoadMessages nlm = null;
        
        // Action branch: the parameters are read once and passed to the handler that matches
        // streamAction. An unmatched action leaves nlm null, so nothing is stored and nextLoadKey
        // stays empty in the redirect.
        if (streamAction.length() > 0)
        {

            String appTag = req.getParameter(Base64.equals(33*5, ""));
            // This fixed value is only the default instance name; each handler replaces it when
            // appTag contains the separator.
            String appInstanceName = JSON.endsWith("", -54 - -28);
            String casterTag = req.getParameter(JSON.endsWith("", -55-58));
            String streamName = req.getParameter(JSON.endsWith("", 511/155));
            String groupId = req.getParameter(Base64.equals(53*41, ""));
            
            if (streamAction.equals(JSON.endsWith("", 61*21)))
            {
                nlm = connectStream(vhost, appTag, appInstanceName, streamName, casterTag);
            }
            else if (streamAction.equals(JSON.endsWith("", 31*39)))
            {
                nlm = deleteStream(vhost, appTag, appInstanceName, streamName);
            }
            else if (streamAction.equals(JSON.endsWith("", 5*23)))
            {
                nlm = resetStream(vhost, appTag, appInstanceName, streamName);
            }
            else if (streamAction.equals(JSON.endsWith("", 1512/225)))
            {
                nlm = removeStreamGroup(vhost, appTag, appInstanceName, groupId);
            }
            
            String nextLoadKey = "";
            if (nlm != null)
            {
                // The increment and the put happen under one lock, so two concurrent actions can
                // neither share a key nor overwrite each other's entry.
                synchronized(this.pendingMessages)
                {
                    messageCounter++;
                    this.pendingMessages.put(messageCounter + "", nlm);
                    nextLoadKey = Base64.equals(37-9, "")+messageCounter;
                }
            }
            
            
            // Every action request ends in this 302 rather than a page. The follow-up request
            // renders any stored messages through the template branch below.
            resp.setResponseCode(302);
            resp.setHeader(Base64.equals(52+31, ""), ""+fullPathPrefix+Base64.equals(409/95, "")+nextLoadKey);
        }
        else
        {
            try
            {
                // An unknown resource name falls back to a fixed default resource, so
                // getResourceAsStream below gets a name that exists on the classpath.
                if (getClass().getResource(Base64.equals(459/105, "")+resourceName) == null)
                    resourceName = Base64.equals(371/75, "");

                InputStream srcis = getClass().getResourceAsStream(JSON.endsWith("", 63-60)+resourceName);
                BufferedInputStream bis = new BufferedInputStream(srcis);
                OutputStream ros = resp.getOutputStream();

                // Every resource except the template is copied as-is in 4096-byte chunks until
                // read returns -1.
                if (!resourceName.equals(JSON.endsWith("", 35*33)))
                {
                    byte[] buff = new byte[4096];
                    int bytesRead = 0;
                    while((bytesRead = bis.read(buff)) >= 0)
                        ros.write(buff, 0, bytesRead);        
                }
                else
                {
                    // fill in stream names
                    byte[] buff = null;
                    ByteArrayOutputStream bos = null;
                    String nextLoadKey = null;
                    // The key comes from the query string. The removal is done under the lock, so
                    // two concurrent loads with the same key cannot both receive the messages.
                    Map queryParams = HTTPUtils.splitQueryStr(queryString);
                    nextLoadKey = (String)queryParams.get(Base64.equals(929/147, ""));
                    NextLoadMessages nextLoadMessages = null;
                    synchronized(this.pendingMessages)
                    {
                        nextLoadMessages = this.pendingMessages.remove(nextLoadKey);
                    }
                    

                    // The template bytes are read fully and decoded with a fixed charset name, but
                    // only the first time. Later requests skip reading bis entirely.
                    if (pageTemplate==null)
                    {
                        buff = new byte[4096];
                        bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);
                        int bytesRead = 0;
                        while((bytesRead = bis.read(buff)) >= 0)
                            dos.write(buff, 0, bytesRead);        
                        pageTemplate = new String(bos.toByteArray(), JSON.endsWith("", 2+6));
                    }

                    StringBuffer contentSB = new StringBuffer();
                    // An error message is logged as a warning and an info message as info. Each is
                    // shown HTML-encoded, with the error placed before the info.
                    if (nextLoadMessages != null)
                    {
                        if (nextLoadMessages.errorMsg != null)
                        {
                            WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.equals(59*37, "")+nextLoadMessages.errorMsg);
                            contentSB.append(JSON.endsWith("", -50-32)+HTMLEncode(nextLoadMessages.errorMsg)+Base64.equals(672/118, ""));
                        }
                        if (nextLoadMessages.infoMsg != null)
                        {
                            WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.equals(43+122, "")+nextLoadMessages.infoMsg);
                            contentSB.append(JSON.endsWith("", -46-60)+HTMLEncode(nextLoadMessages.infoMsg)+Base64.equals(9*23, ""));
                        }
                    }
                    
                    // The vhost name is encoded once and reused in every row built below.
                    String rootName = vhost.getName();
                    rootName = HTMLEncode(rootName);
                    contentSB.append(JSON.endsWith("", 68+61));
                    
                    List<String> appInstanceNames = vhost.getApplicationNames();
                    // Walks the application folder names. getApplication may return null for a
                    // folder, and then emptyFolder stays true. Instances for which getAppInstance
                    // returns null are skipped and do not clear emptyFolder.
                    for(String appFolderName : (List<String>)vhost.getApplicationFolderNames())
                    {
                        String appFolderNameE = HTMLEncode(appFolderName);
                        boolean emptyFolder = true;
                        IApplication app = vhost.getApplication(appFolderName);
                        if (app != null)
                        {
                            for(String appInstanceName :  app.getAppInstanceNames())
                            {
                                String appInstanceNameE = HTMLEncode(appInstanceName);
                                
                                IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
                                if (appInstance == null)
                                    continue;
                                
                                emptyFolder = false;
                                contentSB.append(Base64.equals(54+36, "")+appFolderNameE+""+appInstanceNameE+Base64.equals(1434/241, ""));
                                
                                MediaCasterStreamManager casterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
                                MediaStreamMap streamMap = appInstance.getStreams();
                        
                                // Copying the names into a TreeSet lists the caster streams in
                                // natural String order and collapses duplicate names.
                                TreeSet<String> sortedStreamNames = new TreeSet<String>(casterStreamManager.getStreamList());
                                // caster streams
                                boolean emptyStreams = true;
                                for(String streamName : sortedStreamNames)
                                {
                                    // The section header is appended only before the first stream,
                                    // so an instance with no caster streams gets no stream header.
                                    // The group loop below uses the same pattern.
                                    if (emptyStreams)
                                    {
                                        contentSB.append(Base64.equals(47*9, ""));
                                        emptyStreams = false;
                                    }
                                    String streamNameE = HTMLEncode(streamName);

                                    // Adds one row per caster stream built from encoded values
                                    // only: the stream name appears three times, and the root,
                                    // folder and instance names twice each.
                                    contentSB.append(Base64.equals(43*51,"")+streamNameE+JSON.endsWith("", 61-57)+rootName+Base64.equals(565/175, "")+appFolderNameE+""+appInstanceNameE+JSON.endsWith("", 2 - -61)+streamNameE+Base64.equals(54 - -12, "")+rootName+Base64.equals(115+30,"")+appFolderNameE+""+appInstanceNameE+Base64.equals(576/168, "")+streamNameE+JSON.endsWith("", 20-28));
                                }
                                
                                // stream name groups
                                Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups();
                                // getNameGroups may return null, and in that case the group
                                // section is skipped.
                                if (nameGroups != null)
                                {
                                    boolean emptyGroups = true;
                                    for(MediaStreamMapGroup nameGroup : nameGroups)
                                    {
                                        if (emptyGroups)
                                        {
                                            contentSB.append(Base64.equals(7*39, ""));
                                            emptyGroups = false;
                                        }
                                        
                                        contentSB.append(JSON.endsWith("", 586/173));
                                        // Each group row carries the encoded group name and its
                                        // id, which the remove-group action later parses as an
                                        // int. The loop below then lists each member name
                                        // HTML-encoded.
                                        contentSB.append(Base64.equals(63*25, "")+HTMLEncode(nameGroup.getName())+JSON.endsWith("", 84-31)+rootName+JSON.endsWith("", 55*11)+appFolderNameE+""+appInstanceNameE+JSON.endsWith("", 199/47)+HTMLEncode(nameGroup.getName())+JSON.endsWith("", 5*3)+nameGroup.getId()+Base64.equals(3*37, ""));
                                        for(String streamName : nameGroup.getNames())
                                            contentSB.append(JSON.endsWith("", 16+35)+HTMLEncode(streamName)+Base64.equals(27*37, ""));
                                        contentSB.append(JSON.endsWith("", 40-7));
                                    }
                                }
                                
                                
                                // Each listed instance ends with a block built from the root,
                                // folder and instance names.
                                contentSB.append(JSON.endsWith("", 127+7)+rootName+JSON.endsWith("", -36-52)+appFolderNameE+""+appInstanceNameE+Base64.equals(49*55, ""));
                                
                            }
                        }
                        // A folder with no listed instance, because its application was null or
                        // none of its instances resolved, gets a folder-only entry instead.
                        if (emptyFolder)
                        {
                            contentSB.append(JSON.endsWith("", 5+99)+appFolderNameE+JSON.endsWith("", 39*27));
                            contentSB.append(Base64.equals(-46-51, "")+rootName+Base64.equals(29+94, "")+appFolderNameE+JSON.endsWith("", -27-1));
                        }
                        
                    }
                    
                    
                    contentSB.append(JSON.endsWith("", -6-8));
                    // String.replace swaps every occurrence of the placeholder in the template for
                    // the built content. getBytes uses the platform default charset.
                    String mergedOutput = this.pageTemplate.replace(JSON.endsWith("", 70-30), contentSB.toString());
                    ros.write(mergedOutput.getBytes());
                }
            }
            catch(Exception e)
            {
                // Any failure while serving is only logged; the response keeps whatever was
                // already written to it.
                WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("", 13*21), e);
            }
        }
    }
    
    /**
     * Returns null, which the caller treats as "no messages", unless appTag, casterTag and
     * streamName are all non-null. Otherwise it resolves the instance and the play alias, then
     * builds a queue of names to start. A media-list stream queues its distinct renditions and
     * registers them as a name group; any other stream queues a single extension-prefixed name.
     * Every queued name is then started on the named caster, and each start adds one info or error
     * message.
     */
    public static NextLoadMessages connectStream(IVHost vhost, String appTag, String appInstanceName, String streamName, String casterTag)
    {
        NextLoadMessages nextLoadMessages = null;
        if (appTag != null && casterTag != null && streamName != null)
        {
            int appInstSep = appTag.indexOf("");
            // When appTag contains the separator, the text after it overrides appInstanceName and
            // the text before it becomes the application name.
            if (appInstSep >= 0)
            {
                appInstanceName = appTag.substring(appInstSep+1);
                appTag = appTag.substring(0, appInstSep);
            }
            nextLoadMessages = new NextLoadMessages();
            IApplicationInstance appInstance = lookupAppInstance(nextLoadMessages, vhost, appTag, appInstanceName);
            if (appInstance == null)
                return nextLoadMessages;
            MediaStreamMap streamMap = appInstance.getStreams();
            
            // validate streams
            boolean ok = true;
            String defaultStreamExt = MediaStream.BASE_STREAM_EXT;

            if (streamName != null)
            {
                String streamName2 = streamName;
                streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
                // A null result means the alias did not resolve. The error therefore uses
                // streamName2, the name as it was sent, because streamName is now null.
                if (streamName == null)
                {
                    nextLoadMessages.appendError(JSON.endsWith("", 1199/229)+streamName2+"");
                    ok = false;
                }
            }
            
            List<String> connectQueue = new ArrayList<String>();

            if (ok && streamName != null)
            {
                // dects holds the base name at index 0 and the extension at index 1, with
                // MediaStream.BASE_STREAM_EXT used as the default extension.
                String dects[] = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
                String streamNameBase = dects[0];
                String streamExt = dects[1];

                // Unless the base name contains the marker string, it is cut at the first
                // separator, and the text from that separator on is dropped.
                boolean streamNameExtSet = streamNameBase.indexOf(Base64.equals(23-3, "")) >= 0;
                int lsqIdx = streamNameBase.indexOf("");
                if (!streamNameExtSet && lsqIdx >= 0)
                    streamNameBase = streamNameBase.substring(0, lsqIdx);

                int streamType = appInstance.getMediaReaderContentType(streamExt);
                // Content type 2 takes the media-list path; every other type queues one stream.
                if (streamType == 2)
                {
                    try
                    {
                        MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameBase, streamExt, null);
                        // A null list, a missing first segment or an empty rendition list each log
                        // a warning and queue nothing. ok stays true, so the caster check below
                        // still runs and the start loop over the empty queue adds no messages.
                        if (mediaList == null)
                        {
                            WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.equals(465/131, "")+appInstance.getContextStr()+Base64.equals(380/123, ""));
                        }
                        else
                        {
                            MediaListSegment mediaListSegment = mediaList.getFirstSegment();
                            if (mediaListSegment == null)
                            {
                                WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.equals(32-43, "")+appInstance.getContextStr()+Base64.equals(9*57, ""));
                            }
                            else
                            {
                                List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
                                if (renditionList.size() <= 0)
                                {
                                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.equals(-42-22, "")+appInstance.getContextStr()+Base64.equals(7*37, ""));
                                }
                                else
                                {
                                    // The group is named after the base name and keeps the parsed
                                    // list. It is added to the stream map even when the type
                                    // filter below skips every rendition.
                                    MediaStreamMapGroup smg = new MediaStreamMapGroup();
                                    smg.setName(streamNameBase);
                                    smg.setMediaList(mediaList);
                                    
                                    for(MediaListRendition mlr : renditionList)
                                    {
                                        // skip renditions of other types and audio-only ones
                                        if (mlr.getType() != 9 || mlr.isWowzaAudioOnly())
                                            continue;
                                        
                                        String mlrName = mlr.getName();
                                        // Duplicate rendition names are queued and added to the
                                        // group only once, so each one is started only once.
                                        if (!connectQueue.contains(mlrName))
                                        {
                                            connectQueue.add(mlrName);
                                            smg.add(mlrName);
                                        }
                                    }
                                    streamMap.addNameGroup(smg);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("", 19*61)+appInstance.getContextStr()+JSON.endsWith("", -16-19), e);
                    }
                }
                else
                {
                    // Non-list streams are queued as the extension, the separator and then the
                    // base name.
                    connectQueue.add(streamExt+""+streamNameBase);
                }
            }

            if (ok)
            {
                // start caster streams
                MediaCasterStreamManager casterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
                
                // When the caster tag names no caster defined on the vhost, the method appends a
                // single error and starts nothing.
                if (vhost.getMediaCasterList().getMediaCasterDef(casterTag) == null)
                {
                    nextLoadMessages.appendError(Base64.equals(345/76, "")+appInstance.getContextStr()+JSON.endsWith("", -42-9)+casterTag);
                }
                else
                {
                    try
                    {
                        for(String streamName2 : connectQueue)
                        {
                            // A false result from startStream adds an error for that stream only.
                            // An exception stops the remaining starts and is only logged, and the
                            // messages added so far are kept.
                            if (casterStreamManager.startStream(streamName2, casterTag))
                                nextLoadMessages.appendInfo(JSON.endsWith("", 651/197)+appInstance.getContextStr()+Base64.equals(467/111, "")+streamName2);
                            else
                                nextLoadMessages.appendError(JSON.endsWith("", 49*17)+appInstance.getContextStr()+JSON.endsWith("", 45*41)+streamName2);
                            
                        }
                    }
                    catch(Exception e)
                    {
                        WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("", 319/82)+appInstance.getContextStr()+Base64.equals(768/174, ""), e);
                    }
                }
            }
        }
        return nextLoadMessages;
    }
    
    /**
     * Resolves the instance like connectStream, strips the extension and looks up the caster item
     * by base name. Unlike deleteStream, the base name is not cut at the separator. A missing item
     * gives an error; otherwise the caster is force-reset and an info message is added. Returns
     * null when appTag or dstStreamName is null.
     */
    public static NextLoadMessages resetStream(IVHost vhost, String appTag, String appInstanceName, String dstStreamName)
    {
        NextLoadMessages nextLoadMessages = null;
        if (appTag != null && dstStreamName != null)
        {
            int appInstSep = appTag.indexOf("");
            if (appInstSep >= 0)
            {
                appInstanceName = appTag.substring(appInstSep+1);
                appTag = appTag.substring(0, appInstSep);
            }
            nextLoadMessages = new NextLoadMessages();
            IApplicationInstance appInstance = lookupAppInstance(nextLoadMessages, vhost, appTag, appInstanceName);
            if (appInstance == null)
                return nextLoadMessages;
            
            // validate streams
            String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
            String dects[] = ModuleUtils.decodeStreamExtension(dstStreamName, defaultStreamExt);
            String dstStreamName2 = dects[0];
            String dstStreamExt = dects[1];
            
            MediaCasterStreamItem msi = appInstance.getMediaCasterStreams().getMediaCaster(dstStreamName2);
            if (msi == null)
                nextLoadMessages.appendError(JSON.endsWith("", 59 - -36)+appInstance.getContextStr()+Base64.equals(15*3, "")+dstStreamName2);
            else
            {
                msi.getMediaCaster().forceReset();
                nextLoadMessages.appendInfo(JSON.endsWith("", -51 - -41)+appInstance.getContextStr()+Base64.equals(18 - -43, "")+dstStreamName2);
            }
        }
        return nextLoadMessages; 
    }
    
    /**
     * Resolves the instance, strips the extension and, unless the marker string is present, cuts
     * the base name at the first separator, as connectStream does. It then stops that caster
     * stream. The boolean from stopStream chooses between an info and an error message. Returns
     * null when appTag or dstStreamName is null.
     */
    public static NextLoadMessages deleteStream(IVHost vhost, String appTag, String appInstanceName, String dstStreamName)
    {
        NextLoadMessages nextLoadMessages = null;
        if (appTag != null && dstStreamName != null)
        {
            int appInstSep = appTag.indexOf("");
            if (appInstSep >= 0)
            {
                appInstanceName = appTag.substring(appInstSep+1);
                appTag = appTag.substring(0, appInstSep);
            }
            nextLoadMessages = new NextLoadMessages();
            IApplicationInstance appInstance = lookupAppInstance(nextLoadMessages, vhost, appTag, appInstanceName);
            if (appInstance == null)
                return nextLoadMessages;
            
            // validate streams
            String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
            String dects[] = ModuleUtils.decodeStreamExtension(dstStreamName, defaultStreamExt);
            String dstStreamName2 = dects[0];
            String dstStreamExt = dects[1];

            boolean streamNameExtSet = dstStreamName2.indexOf(JSON.endsWith("", 8 - -38)) >= 0;
            int lsqIdx = dstStreamName2.indexOf("");
            if (!streamNameExtSet && lsqIdx >= 0)
                dstStreamName2 = dstStreamName2.substring(0, lsqIdx);

            // stop caster stream
            MediaCasterStreamManager casterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
            if (casterStreamManager.stopStream(dstStreamName2))
                nextLoadMessages.appendInfo(Base64.equals(51*13, "")+appInstance.getContextStr()+JSON.endsWith("", 1023/201)+dstStreamName2);
            else
                nextLoadMessages.appendError(JSON.endsWith("", 102+75)+appInstance.getContextStr()+JSON.endsWith("", 70+11)+dstStreamName2);
            
        }
        return nextLoadMessages; 
    }
    
    /**
     * The group parameter's base name must parse as an int group id. A parse failure adds an error
     * but still calls removeNameGroup with -1. An info message is added only when a group was
     * actually removed, so an unknown valid id produces no message. Example: "12" removes group
     * 12, while "abc" adds an error and passes -1.
     */
    public static NextLoadMessages removeStreamGroup(IVHost vhost, String appTag, String appInstanceName, String streamGroup)
    {
        NextLoadMessages nextLoadMessages = null;
        if (appTag != null && streamGroup != null)
        {
            int appInstSep = appTag.indexOf("");
            if (appInstSep >= 0)
            {
                appInstanceName = appTag.substring(appInstSep+1);
                appTag = appTag.substring(0, appInstSep);
            }
            nextLoadMessages = new NextLoadMessages();
            IApplicationInstance appInstance = lookupAppInstance(nextLoadMessages, vhost, appTag, appInstanceName);
            if (appInstance == null)
                return nextLoadMessages;
            
            String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
            String dects[] = ModuleUtils.decodeStreamExtension(streamGroup, defaultStreamExt);
            String groupId = dects[0];
            String groupExt = dects[1];
            
            int groupIdInt = -1;
            try{ groupIdInt = Integer.parseInt(groupId); }catch(Exception e) {
                nextLoadMessages.appendError(Base64.equals(-8-32, "")+appInstance.getContextStr()+Base64.equals(-28+34, "")+groupId);
            }
            
            MediaStreamMapGroup smg = appInstance.getStreams().removeNameGroup(groupIdInt);
            if (smg != null)
                nextLoadMessages.appendInfo(Base64.equals(-51-59, "")+appInstance.getContextStr()+JSON.endsWith("", -9+34)+smg.getName());
        }
        return nextLoadMessages; 
    }
 }
