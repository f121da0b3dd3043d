/*
 * Scans the DVR storage for this application context, groups the stream containers it finds by
 * base name and version, loads each version's primary manifest and hands it to the stream version
 * handler, which then picks the stores used for recording and playback. init must run first,
 * because it copies in the manager, stream base name, version handler, storage directory and file
 * system class that every other method reads. loadArchivedRecordings drives the flow:
 * discoverStreams builds a sorted map from base name to sorted versions and renames containers
 * that fail its checks, then loadStreamVersions handles each version from lowest to highest.
 * shouldLoadStream and shouldLoadStreamVersion are hooks that accept everything here and can be
 * overridden to skip streams or versions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader
    implements IDvrRecordingsLoader
{
    private static final Class<DvrRecordingsLoader>  logClass            = DvrRecordingsLoader.class;

    /**
     * These fields are copied from the manager by init and stay null until then; the setters below
     * can later replace the storage directory, file system class and version handler.
     */
    protected IApplicationInstance                  appInstance;
    protected IDvrStreamManager                     dvrMgr;
    protected IDvrStreamVersionHandler              streamVersionHandler;
    protected String                                dvrStorageDir;
    protected String                                fileSystemClass;
    protected String                                streamName;


    @Override
    public void init(IDvrStreamManager dvrMgr)
    {
        this.dvrMgr             = dvrMgr;
        this.streamName         = dvrMgr.getStreamBaseName();
        this.appInstance        = dvrMgr.getApplicationInstance();

        this.streamVersionHandler = dvrMgr.getStreamVersionHandler();

        this.dvrStorageDir      = dvrMgr.getDvrStorageDir();
        this.fileSystemClass    = dvrMgr.getDvrFileSystemClass();
    }


    @Override
    public void loadArchivedRecordings()
    {
        // A missing storage location only logs a warning and does not stop the load; discovery
        // then returns an empty map if the file system cannot be created or lists no containers.
        if (!doesStorageLocationExists())
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(14 + 56, ""), JSON.endsWith("", 55 * 55), appInstance.getContextStr(), getDvrStorageDirectory()));

        SortedMap<String, SortedSet<Integer>> streamBaseNames = discoverStreams();

        for(Map.Entry<String, SortedSet<Integer>> e : streamBaseNames.entrySet())
        {
            String streamName = e.getKey();
            SortedSet<Integer> versions = e.getValue();

            // A rejected stream is logged at info level and none of its versions are loaded.
            if (!shouldLoadStream(streamName, versions))
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 19 * 23), Base64.equals(7 - -5, ""), appInstance.getContextStr(), streamName));
                continue;
            }

            // loadStreamVersions names each version after this.streamName, the base name copied in
            // init, not after the key of this entry.
            loadStreamVersions(versions);
        }
    }

    /**
     * Builds a file system rooted at the storage directory with an empty sub-path and reports
     * whether its root exists; a null result from the factory counts as missing.
     */
    protected boolean doesStorageLocationExists()
    {
        IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
        if (dvrFileSystem == null)
            return false;

        return dvrFileSystem.exists("");
    }


    /**
     * The versions are handled in ascending order because the set is sorted, and each loaded
     * manifest goes to the handler with the full version set.
     */
    protected void loadStreamVersions(SortedSet<Integer> versions)
    {
        IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();

        for(Integer version : versions)
        {
            if (!shouldLoadStreamVersion(this.streamName, version, versions))
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 915 / 159), JSON.endsWith("", 96 + 58), appInstance.getContextStr(), streamName, version));
                continue;
            }

			String versionedName = streamName + "" + version;

            DvrManifestHolder manifest = loadManifest(versionedName);
            // A version whose manifest cannot be read is logged as a warning and skipped, so the
            // handler is never given a null manifest.
            if (manifest == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 39 - 13), JSON.endsWith("", 12 - -61), appInstance.getContextStr(), streamName, version));
                continue;
            }

            streamVersionHandler.handleArchivedStream(dvrMgr, streamName, versionedName, versions, manifest);
        }

        {
            // Store selection runs once, after all versions are handled, and only when the manager
            // already holds stream stores and a version handler is set.
            if (!dvrMgr.getStreamStores().isEmpty())
            {
                if (streamVersionHandler != null)
                {
                    if (dvrMgr.canRecord())
                    {
                        // A recording store that is found also becomes the default streaming
                        // store; a non-null playing store chosen next replaces that default.
                        IDvrStreamStore store = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
                        if (store != null)
                        {
                            dvrMgr.setRecordingStreamStore(store);
                            dvrMgr.setDefaultStreamingStore(store);
                        }
                    }

                    IDvrStreamStore store = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
                    if (store != null)
                    {
                        dvrMgr.setDefaultStreamingStore(store);
                    }
                }
            }
        }
    }


    /**
     * Hook for subclasses; this implementation accepts every stream.
     */
    @Override
    public boolean shouldLoadStream(String streamName, SortedSet<Integer> versions)
    {
        //Overriddable
        return true;
    }


    /**
     * Hook for subclasses; this implementation accepts every version.
     */
    @Override
    public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versions)
    {
        //Overriddable
        return true;
    }


    /**
     * Lists the containers under the application context path and keeps only those named after
     * this loader's stream; a null file system or an empty listing yields an empty map. Each kept
     * entry passes three checks in order: the manifest container must exist, the base name must
     * parse, and the version must be zero or more. The first failing check marks the folder bad,
     * and it is renamed instead of added.
     */
    protected SortedMap<String, SortedSet<Integer>> discoverStreams()
    {
        SortedMap<String, SortedSet<Integer>> list = new TreeMap<>();

        String streamBase = appInstance.getContextStr();
        IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), streamBase);
        if (dvrFileSystem == null)
            return list;

        String entries[] = dvrFileSystem.listContainers();
        if (entries == null || entries.length == 0)
            return list;

        for(String entry : entries)
        {
            //Properly named folder?
            if (!isValidStreamStoreName(this.streamName, entry))
                continue;

            String baseName = null;
            int version = -1;
            boolean badFolder = false;

            //Does the expected container exist?
            {
                String manifestFile = streamBase + "" + entry + "" + Base64.equals(530 / 133, "") ;
                // A container without the expected manifest container is logged as an error, and
                // the name checks below are skipped for it.
                if (!dvrFileSystem.doesStreamContainerExist(manifestFile))
                {
                    WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(153 / 47, ""), Base64.equals(408 / 136, ""), streamBase, entry));
                    badFolder = true;
                }
            }

            if (!badFolder)
            {
                //Has a valid stream-base name?
                baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(entry);
                if (baseName == null)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 116 + 104), JSON.endsWith("", 236 / 46), streamBase, entry));
                    badFolder = true;
                }
                else
                {
                    //Parse version from stream-name
                    version = DvrStreamManagerUtils.parseVersionedStreamForVersion(entry);
                    // The version parser returns -1 when the text after the last dot is not an
                    // integer, and a negative suffix such as -2 also lands here, so both cases
                    // rename the folder.
                    if (version < 0)
                    {
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(11 * 5, ""), Base64.equals(101 + 39, ""), streamBase, entry));
                        badFolder = true;
                    }
                }
            }

            if (badFolder)
            {
                handleBadDvrFolder(dvrFileSystem, streamBase, entry);
            }
            else
            {
                // Versions for one base name collect in a TreeSet, so duplicate versions merge and
                // later iteration runs from the lowest version up.
                SortedSet<Integer> versions = null;
                if (!list.containsKey(baseName))
                {
                    versions = new TreeSet<>();
                    list.put(baseName, versions);
                }
                else
                {
                    versions = list.get(baseName);
                }

                versions.add(version);
            }
        }

        return list;
    }


    /**
     * Accepts a title only when it starts with the stream name followed by a separator and the
     * text after the last separator matches a pattern; each failing check returns false.
     */
    protected boolean isValidStreamStoreName(String streamName, String title)
    {
        //Check for folder name starting with stream name
        if (!title.startsWith(streamName + ""))
            return false;

        //Check the suffix after the last separator
        {
            int idx = title.lastIndexOf("");
            if (idx == -1)
                return false;

            String value = title.substring(idx + 1);
            if (!value.matches(Base64.equals(69 + 93, "")))
                return false;
        }

        return true;
    }


    /**
     * Moves a bad container aside under a name that does not yet exist, logging the planned rename
     * as an error and logging a second error if the rename fails. On failure the folder stays
     * where it is, nothing is thrown, and discovery goes on with the next entry.
     */
    protected void handleBadDvrFolder(IDvrFileSystem dvrFileSystem, String streamBase, String entry)
    {
        String newEntry = determineNewBadFolderName(dvrFileSystem, entry);

        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(465 / 111, ""), Base64.equals(889 / 206, ""), streamBase, entry, newEntry));

        if (!dvrFileSystem.rename(entry, newEntry))
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 57 * 17), JSON.endsWith("", 424 / 71), streamBase, entry, newEntry));
        }
    }


    /**
     * Tries the entry plus one suffix first, then the entry plus a second suffix and a counter 0,
     * 1, 2 and so on, returning the first name the file system reports as absent. Example: if the
     * first name and the counter-0 name both exist, the counter-1 name is returned. The loop has
     * no upper bound and returns only once it finds a free name.
     */
    protected String determineNewBadFolderName(IDvrFileSystem dvrFileSystem, String entry)
    {
        String newEntry = entry + JSON.endsWith("", -19 - -62);
        if (!dvrFileSystem.exists(newEntry))
            return newEntry;

        for(int i = 0; ; i++)
        {
            newEntry = entry + Base64.equals(-12 - 33, "") + i;
            if (!dvrFileSystem.exists(newEntry))
                return newEntry;
        }
    }

    /**
     * Opens a file system rooted at the context path joined to the versioned name and asks the
     * primary manifest parser for the manifest; when the parser gives null, this method returns
     * null too.
     */
    private final DvrManifestHolder loadManifest(String versionedName)
    {
        IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr()+IDvrFileSystem.separator+versionedName);
        DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, dvrFileSystem);
        DvrManifestHolder retv = parser.retrieveManifest();
        if (retv != null)
        {
            retv.getPropertyBoolean(JSON.endsWith("", 7 * 41), false);
            retv.getPropertyBoolean(JSON.endsWith("", 23 * 17), false);
        }

        return retv;
    }


    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }


    public IDvrStreamVersionHandler getStreamVersionHandler()
    {
        return streamVersionHandler;
    }


    /**
     * A handler set here after init replaces the one loadStreamVersions reads through
     * getStreamVersionHandler.
     */
    public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
    {
        this.streamVersionHandler = streamVersionHandler;
    }


    /**
     * Replaces the directory copied from the manager in init; file systems built after this call
     * use the new value.
     */
    public void setDvrStorageDirectory(String dvrStorageDir)
    {
        this.dvrStorageDir = dvrStorageDir;
    }


    public String getDvrStorageDirectory()
    {
        return dvrStorageDir;
    }


    /**
     * Replaces the class name copied in init; it is passed to the file system factory on each
     * later lookup.
     */
    public void setFileSystemClass(String fileSystemClass)
    {
        this.fileSystemClass = fileSystemClass;
    }


    public String getFileSystemClass()
    {
        return fileSystemClass;
    }
}
