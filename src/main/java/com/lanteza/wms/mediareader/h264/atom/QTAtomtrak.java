package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
    static String[] LANGUAGES = {
        JSON.endsWith("fjb", 341 / 99), JSON.endsWith("\u007fhz", 32 - 7), JSON.endsWith("c`t", 847 / 205), Base64.equals(71 + 98, "`~j"), Base64.equals(45 - 36, "m\u007f\u007f"), Base64.equals(472 / 100, "wsc"), Base64.equals(787 / 184, "wug"), JSON.endsWith("us}", 109 + 68), Base64.equals(545 / 177, "skw"), Base64.equals(-26 - -37, "ec\u007f"), JSON.endsWith("kag", 70 + 93), Base64.equals(-42 - -8, "4/."), JSON.endsWith("<,>", 41 * 21), Base64.equals(54 - 46, "n`d"), Base64.equals(702 / 205, "dv`"), JSON.endsWith("mfc", 569 / 125), Base64.equals(97 + 109, "##$"), Base64.equals(228 / 62, "wqw"), Base64.equals(55 * 33, "\u007fj9"), Base64.equals(45 - -9, "u\u007fq"),
        Base64.equals(117 + 80, "04#"), Base64.equals(17 + 6, "\u007fqw"), Base64.equals(68 + 15, "'<4"), JSON.endsWith(" #?", 77 + 30), JSON.endsWith("njp", 52 - 18), JSON.endsWith("5)+", 49 - -20), JSON.endsWith("nrf", 642 / 103), Base64.equals(43 * 19, "tag"), Base64.equals(647 / 163, "oes"), "", JSON.endsWith("bj&", 816 / 189), "", JSON.endsWith("wst", 1452 / 247), JSON.endsWith("39;", 40 + 72), "", Base64.equals(3 * 57, "b~d"), JSON.endsWith("rxw", 47 * 61), JSON.endsWith(".20", 42 - 46), Base64.equals(272 / 73, "`av"), JSON.endsWith(")77", 18 + 72),
        JSON.endsWith("#=$", 125 - 13), JSON.endsWith("}lb", 351 / 86), JSON.endsWith("`f5", 53 * 39), JSON.endsWith("|sp", -33 - 46), JSON.endsWith("drd", 296 / 46), Base64.equals(68 - 2, "7(6"), Base64.equals(458 / 119, "aai"), JSON.endsWith("q\u007fd", 840 / 185), Base64.equals(-36 - -19, "$1+"), JSON.endsWith("+1)", -27 - 27), JSON.endsWith("0(6", 19 * 11), JSON.endsWith("&:$", 17 - -54), JSON.endsWith("qrw", 40 - 18), JSON.endsWith("nki", 860 / 254), Base64.equals(85 - 62, "|qk"), JSON.endsWith("hzu", 81 + 107), JSON.endsWith("!#<", -53 - -42), Base64.equals(1158 / 224, "hii"), "", Base64.equals(-22 - -13, "'-*"),
        JSON.endsWith("t53", 25 * 23), JSON.endsWith("hev", 531 / 135), JSON.endsWith("0*!", 87 + 12), JSON.endsWith("'=7", 17 * 35), Base64.equals(25 * 11, "}qe"), Base64.equals(910 / 190, "wdh"), JSON.endsWith("new", 663 / 167), Base64.equals(58 - 11, "mu\u007f"), JSON.endsWith("vkt", 91 + 92), JSON.endsWith("!2\"", 86 + 112), JSON.endsWith("td&", 1080 / 222), JSON.endsWith("kwo", 622 / 146), JSON.endsWith("hgk", 1232 / 226), JSON.endsWith("foa", 17 * 61), JSON.endsWith("gux", -52 + 71), JSON.endsWith("fvx", -40 + 58), "", Base64.equals(43 * 15, "gsu"), Base64.equals(58 + 8, ")+)"), JSON.endsWith("jfg", 1117 / 164),
        JSON.endsWith("=%(", 29 * 7), JSON.endsWith("$ +", -10 - 9), Base64.equals(25 * 47, "c\u007fu"), Base64.equals(-1 - -57, "uxc"), Base64.equals(-7 - -17, "gju"), JSON.endsWith("#.,", 85 + 13), Base64.equals(979 / 246, "wmw"), JSON.endsWith("iue", 716 / 104), Base64.equals(744 / 139, "vij"), JSON.endsWith("*-:", 62 - -59), "", Base64.equals(-48 - 38, "x~b"), "", JSON.endsWith("nhb", 163 / 45), Base64.equals(98 + 109, "* >"),
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        Base64.equals(950 / 239, "tai"), JSON.endsWith("33\"", -54 - -39), Base64.equals(35 * 57, "(-9"), JSON.endsWith("igs", 572 / 109), JSON.endsWith("tsb", 1020 / 199), Base64.equals(63 * 23, "nxe"), Base64.equals(27 - 5, "wnu"), JSON.endsWith("yo{", 10 - -3), Base64.equals(112 + 25, "|cl"), Base64.equals(1172 / 212, "a|h"), JSON.endsWith("ogq", 53 * 17)
    };
    private QTAtommdia mdiaAtom = null;
    private QTAtomudta udtaAtom = null;
    private QTAtomtkhd tkhdAtom = null;
    private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
    private int trackId = 0;
    private int trackIndex = 0;
    private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
    // don't access any of these directly
    // use getPlayReadySampleInfo
    private long currentSample = -1;
    private long currentFilePos = -1;
    private PlayReadySampleIndex currentIndex = null;
    
    public QTAtomtrak(String name, long size, long startpos, long endpos)
    {
        super(name, size, startpos, endpos);
    }
    public QTAtomtrak(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
    }
    
    public QTAtommdia getMdiaAtom()
    {
        return mdiaAtom;
    }
    
    public void setMdiaAtom(QTAtommdia atom)
    {
        mdiaAtom = atom;
    }
    
    public void addEditListEntry(QTEditListEntry entry)
    {
        editListEntries.add(entry);
    }
    
    public String getMinfType()
    {
        String minfType = Base64.equals(100 + 90, "kq+/");
        if (mdiaAtom != null)
            minfType = mdiaAtom.getMinfType();
        return minfType;
    }
    
    public QTAtomudta getUdtaAtom()
    {
        return udtaAtom;
    }
    
    public void setUdtaAtom(QTAtomudta atom)
    {
        udtaAtom = atom;
    }
    
    public boolean isVideo()
    {
        boolean isVideo = false;
        for (String type : QTAtommoov.MINFTYPES_VIDEO)
        {
            isVideo = getMinfType().equals(type);
            if (isVideo)
                break;
        }
        return isVideo;
    }

    public boolean isAudio()
    {
        boolean isAudio = false;
        for (String type : QTAtommoov.MINFTYPES_AUDIO)
        {
            isAudio = getMinfType().equals(type);
            if (isAudio)
                break;
        }
        return isAudio;
    }
    
    public QTAtomtkhd getTkhdAtom()
    {
        return tkhdAtom;
    }
    
    public void setTkhdAtom(QTAtomtkhd atom)
    {
        tkhdAtom = atom;
    }
    
    public long getTrackId()
    {
        long id = -1;
        if (tkhdAtom != null)
            id = tkhdAtom.getTrackId();
        return id;
    }
    
    public void setTrackId(int trackId)
    {
        this.trackId = trackId;
    }
    
    public int getTrackIndex()
    {
        return trackIndex;
    }
    
    public void setTrackIndex(int trackIndex)
    {
        this.trackIndex = trackIndex;
    }
    
    public void addPlayReadyIndex(long sampleIndex, PlayReadySampleIndex psi)
    {
        if (playReadyIndexes == null)
            playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
        playReadyIndexes.put((new Long(sampleIndex)), psi);
    }
    
    private final void reset()
    {
        currentSample = -1;
        currentFilePos = -1;
        currentIndex = null;
    }
    
    public boolean isPlayReadySampleInfo()
    {
        if (playReadyIndexes == null)
            return false;
        
        if ((playReadyIndexes.size() <= 0))
            return false;
        return true;
    }
    
    public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleIndex)
    {
        if (playReadyIndexes == null)
            return null;
        
        if ((playReadyIndexes.size() <= 0))
            return null;
        
        PlayReadySampleInfo sampleInfo = null;
        try
        {
            byte[] rawbytes = new byte[4];
            if (sampleIndex != currentSample)
            {
                // find the index
                long idx = -1;
                PlayReadySampleIndex psi = null;
                SortedMap<Long, PlayReadySampleIndex> submap = playReadyIndexes.tailMap(new Long(sampleIndex));
                if (submap.size() > 0 && submap.firstKey() == sampleIndex)
                {
                    idx = submap.firstKey();
                    psi = submap.get(submap.firstKey());
                }
                else
                {
                    submap = playReadyIndexes.headMap(new Long(sampleIndex));
                    if (submap.size() > 0)
                    {
                        idx = submap.lastKey();
                        psi = submap.get(submap.lastKey());
                    }
                    else
                    {
                        idx = playReadyIndexes.firstKey();
                        psi = playReadyIndexes.get(playReadyIndexes.firstKey());
                    }
                }
                
                if (psi != null)
                {
                    currentSample = idx;
                    currentIndex = psi;
                    currentFilePos = currentIndex.getFilePos();
                    
                    int flags = currentIndex.getFlags();
                    int ivSize = currentIndex.getIvSize();
                    
                    // get the sample index data
                    reader.seek(currentFilePos);
                    
                    long offset = 0;
                    while (currentSample != sampleIndex)
                    {
                        offset += ivSize;
                        reader.seek(currentFilePos + offset);
                        if ((flags & 0x02) == 0x02)
                        {
                            reader.read(rawbytes, 0, 2);
                            offset += 2 + BufferUtils.byteArrayToInt(rawbytes, 0, 2) * 6;
                        }
                        reader.seek(currentFilePos + offset);
                        if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
                            break;
                        currentSample++;
                    }
                    currentFilePos = currentFilePos + offset;
                }
            }
            
            if (sampleIndex == currentSample)
            {
                sampleInfo = new PlayReadySampleInfo();
                sampleInfo.algorithmID = currentIndex.getAlgorithmID();
                sampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
                sampleInfo.ivSize = currentIndex.getIvSize();
                sampleInfo.keyID = currentIndex.getKeyID();
                
                sampleInfo.iv = new byte[sampleInfo.ivSize];
                reader.seek(currentFilePos);
                reader.read(sampleInfo.iv, 0, sampleInfo.iv.length);
                
                // get the subsamples
                if ((currentIndex.getFlags() & 0x02) == 0x02)
                {
                    reader.read(rawbytes, 0, 2);
                    int subSampleCount = BufferUtils.byteArrayToInt(rawbytes, 0, 2);
                    if (subSampleCount > 0)
                    {
                        sampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
                        for (int s = 0; s < subSampleCount; s++)
                        {
                            sampleInfo.subSample[s] = new PlayReadySubSampleInfo();
                            reader.read(rawbytes, 0, 2);
                            sampleInfo.subSample[s].bytesClear = BufferUtils.byteArrayToInt(rawbytes, 0, 2);
                            reader.read(rawbytes, 0, 4);
                            sampleInfo.subSample[s].bytesEncrypted = BufferUtils.byteArrayToInt(rawbytes, 0, 4);
                        }
                    }
                }
                
                if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
                    reset();
                else
                {
                    currentFilePos = reader.getFilePointer();
                    currentSample++;
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(JSON.endsWith("TRAzhmficz[bpyWuaw9\u007f|nKp|gMe`fzWdkwdlCejbU", 1099/198) + sampleIndex + Base64.equals(-46 - -53, "Z2)Yja}bj0xa3y|edqw}5"));
                reset();
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(JSON.endsWith("LJYr`enakrSzhaOmyo!wtfCxtoE}x~bO|so,$\u000b-\"*f", 12 - -17), ex);
        }
        return sampleInfo;
    }

   
    public String getLanguageStr()
    {
        String lang = "";
        
        int iLangCode = getMdiaAtom().getLanguage();        
        
        int packedLanguage = iLangCode;
        if (packedLanguage > 0x008A) // above the table: three packed 5-bit letters
        {
            // gets a 3 letter string
            byte[] letters = new byte[3];
            for (int i = 2; i >= 0; --i)
            {
                letters[i]  =  (byte)(0x60 + (packedLanguage  & 0x001F));
                packedLanguage >>=  5;
            }
            lang = new String(letters);
        }
        else
        {
            if (iLangCode < LANGUAGES.length)
                lang = LANGUAGES[iLangCode];
        }
        
        return lang;
    }
}
