/*
 * Turns a parsed media list into playlist text. indexFile reads the renditions of the list's first
 * segment. Renditions of type 18 that have a set boolean property may become CaptionNode entries,
 * and every other rendition becomes a PlaylistNode, kept both in order and under a
 * bitrate/language/title key. getPlaylistStr walks the PlaylistNode list in that order, taking
 * each attribute from node fields or from a per-node property override. It writes caption lines
 * once, ahead of the first entry, then one or more lines per node chosen by the node's tag. Every
 * accessor and the playlist output read the three collections that indexFile fills, so indexFile
 * must run first; before that, lookups give empty lists, null names or defaults.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Relies on fields it does not declare (appInstance, streamName, streamExt, appContext, playSeek,
 * httpStreamerSession, the WebVTT flags, relativePlaylistPlaylists, reloadMediaList), which come
 * from HTTPStreamerCupertinoIndexBase. indexFile fills the node collections and the other methods
 * only read them.
 */
public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase {
	private static final Class<HTTPStreamerCupertinoIndexPlaylist> ownClass = HTTPStreamerCupertinoIndexPlaylist.class;

	public static final String SMIL_TAGS_TAG = "";
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";

	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_AVERAGE_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";

	/**
	 * SMIL_VALUE_EMPTY is the constant this class places between the parts of lookup keys and
	 * attribute fragments, and the one it splits property values and codec strings on.
	 */
	public static final String SMIL_VALUE_EMPTY = "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";

	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";

	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";

	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";

	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";

	/**
	 * One entry per non-caption rendition. It holds the numbers and flags used to build attribute
	 * defaults, plus a property bag whose values override those defaults in getPlaylistStr.
	 */
	class PlaylistNode {
		private String streamName = null;
		private long bitrate = 0;
		private long bitratePeak = 0;
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		/**
		 * Zero means no start offset: getPlaylistStr applies playStart to the URI only when it is
		 * greater than zero.
		 */
		private long playStart = 0;
		/**
		 * The initial -1 means no duration, because getPlaylistStr applies playDuration only when
		 * it is greater than zero.
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNGRP = null;
		private String languageStr = null;
		private String titleStr = null;
		/**
		 * Filled in indexFile with the rendition's properties under their original keys and again
		 * under lower-cased keys, so lookups by a lower-case key find values whatever their case
		 * in the source.
		 */
		private WMSProperties properties = new WMSProperties();

		@Override
		public String toString() {
			// Builds a diagnostic description of every field; codecs are shown through
			// getCodecsStr with format id 1 rather than the configured format.
			StringBuffer sb = new StringBuffer();

			sb.append(Base64.equals(439 / 128, ""));
			sb.append(Base64.equals(28 - 43, "") + streamName + Base64.equals(35 * 43, ""));
			sb.append(JSON.endsWith("", 55 * 9) + bitrate + JSON.endsWith("", 23 * 3));
			sb.append(JSON.endsWith("", 19 * 11) + bitratePeak + JSON.endsWith("", 373 / 73));
			sb.append(JSON.endsWith("", 794 / 140) + rendition.toString() + JSON.endsWith("", 2 - -13));
			sb.append(Base64.equals(61 * 15, "") + width + Base64.equals(1114 / 232, ""));
			sb.append(JSON.endsWith("", 56 - -28) + height + JSON.endsWith("", 5 * 23));
			sb.append(JSON.endsWith("", 1042 / 180) + getCodecsStr(1) + Base64.equals(-50 - 62, ""));
			sb.append(Base64.equals(93 + 103, "") + audioCodecsStr + JSON.endsWith("", 110 + 53));
			sb.append(Base64.equals(37 * 51, "") + videoCodecsStr + Base64.equals(-42 - 46, ""));
			sb.append(JSON.endsWith("", 19 * 27) + languageStr + JSON.endsWith("", 1207 / 193));
			sb.append(Base64.equals(27 - 48, "") + titleStr + "");
			sb.append("");

			return sb.toString();
		}

		public long getBitrate() {
			return bitrate;
		}

		public long getBitratePeak() {
			// Falls back to the total bitrate when no positive peak was recorded. For example,
			// bitrate 800000 with peak 0 gives 800000, and with peak 1200000 gives 1200000.
			// getPlaylistStr uses this as the default main bandwidth value.
			return bitratePeak > 0 ? bitratePeak : bitrate;
		}

		/**
		 * Decides whether getPlaylistStr offers the total bitrate as a default average-bandwidth
		 * value; without a peak, the main bandwidth already carries the total.
		 */
		public boolean isBitratePeakAvailable() {
			return bitratePeak > 0;
		}

		/**
		 * Width and height stay 0 unless set afterwards; the given rendition replaces the default
		 * one created in the field initializer.
		 */
		public PlaylistNode(String streamName, long bitrate, long bitratePeak, CupertinoStreamingRendition rendition) {
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.bitratePeak = bitratePeak;
			this.rendition = rendition;
		}

		public boolean isAudioOnly() {
			return rendition.isAudioOnly();
		}

		public boolean isVideoOnly() {
			return rendition.isVideoOnly();
		}

		public boolean isKeyFrameOnly() {
			return rendition.isKeyFrameOnly();
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		/**
		 * Precedence: a combined codec string wins; otherwise video and audio are joined video
		 * first; otherwise whichever single one exists is used; with none, the result is null. In
		 * the combined string, each trimmed non-blank part whose lower-cased text starts with a
		 * fixed prefix is rewritten by codecInfoVideoToCodecsStr for formatId, and the parts are
		 * rejoined. If every part is blank, the result is an empty string, not null.
		 */
		public String getCodecsStr(int formatId) {
			if (codecsStr != null) {
				String tmpCodecsStr = "";
				String parts[] = codecsStr.split(SMIL_VALUE_EMPTY);
				for (int x = 0; x < parts.length; x++) {
					String part = parts[x].trim();
					if (part.length() > 0) {
						if (part.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", -57 - -9))) {
							part = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(part, formatId);
						}
						// The separator goes only between parts, so the first part is added
						// without one.
						if (tmpCodecsStr.length() > 0)
							tmpCodecsStr += SMIL_VALUE_EMPTY;
						tmpCodecsStr += part;
					}
				}
				return tmpCodecsStr;
			} else if (audioCodecsStr != null && videoCodecsStr != null) {
				// Only the video codec is converted for the format id; the audio codec text is
				// appended unchanged.
				String tmpVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, formatId);
				return tmpVideoStr + SMIL_VALUE_EMPTY + audioCodecsStr;
			} else if (audioCodecsStr != null) {
				return audioCodecsStr;
			} else if (videoCodecsStr != null) {
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, formatId);
			}
			return null;
		}

		public void setCodecsStr(String codecsStr) {
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr() {
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr) {
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr() {
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr) {
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart() {
			return playStart;
		}

		public void setPlayStart(long playStart) {
			this.playStart = playStart;
		}

		public long getPlayDuration() {
			return playDuration;
		}

		public void setPlayDuration(long playDuration) {
			this.playDuration = playDuration;
		}

		public String getVODTranscodeNGRP() {
			return vodTranscodeNGRP;
		}

		public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}

		public String getStreamName() {
			return streamName;
		}

		public String getLanguageStr() {
			return languageStr;
		}

		public void setLanguageStr(String languageStr) {
			this.languageStr = languageStr;
		}

		public String getTitleStr() {
			return titleStr;
		}

		public void setTitleStr(String titleStr) {
			this.titleStr = titleStr;
		}

		public WMSProperties getProperties() {
			return properties;
		}

		public long getPlaySeek() {
			return playSeek;
		}

		public void setPlaySeek(long playSeek) {
			this.playSeek = playSeek;
		}
	}

	/**
	 * CaptionNode's key is language and it's value is stream name.
	 */
	public class CaptionNodes {
		/**
		 * Kept in the order indexFile adds caption renditions, which is the order getPlaylistStr
		 * scans them for a group-enabled node.
		 */
		private List<CaptionNode> nodes = new ArrayList<CaptionNode>();

		/**
		 * Linear scan over every node; indexFile uses it to drop a language already claimed by an
		 * earlier caption rendition.
		 */
		public boolean containsKey(String language) {
			for (CaptionNode node : this.nodes) {
				if (node.containsLanguage(language)) {
					return true;
				}
			}

			return false;
		}

		public void add(CaptionNode node) {
			this.nodes.add(node);
		}

		public boolean isEmpty() {
			return nodes.isEmpty();
		}

		/**
		 * Returns the backing list itself, so callers see nodes added later and share any changes
		 * they make to it.
		 */
		public List<CaptionNode> values() {
			return nodes;
		}
	}

	public class CaptionNode {
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append(Base64.equals(720 / 137, ""));
			sb.append(JSON.endsWith("", 13 * 61) + streamName + Base64.equals(-54 - -3, ""));
			sb.append(JSON.endsWith("", 46 + 31) + languages + Base64.equals(54 - -41, ""));
			sb.append("");

			return sb.toString();
		}

		/**
		 * Exact, case-sensitive match against each listed language; a node with an empty list
		 * matches nothing.
		 */
		public boolean containsLanguage(String language) {
			for (String elem : languages) {
				if (elem.equals(language)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * The given properties are added into this node's own bag with putAll, while the languages
		 * list is kept by reference. indexFile passes a non-null bag here, because a caption node
		 * is only built when that bag produced a true flag.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties properties) {
			this.streamName = streamName;
			this.languages = languages;
			this.properties.putAll(properties);
		}

		public String getStreamName() {
			return streamName;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		public WMSProperties getProperties() {
			return properties;
		}

		/**
		 * Replaces the bag reference outright, unlike the constructor, which merges entries into a
		 * fresh bag.
		 */
		public void setProperties(WMSProperties properties) {
			this.properties = properties;
		}

		public List<String> getLanguages() {
			return languages;
		}

		public void setLanguages(List<String> languages) {
			this.languages = languages;
		}
	}

	/**
	 * Insertion order from indexFile; this order drives the index-based accessors, the name and
	 * bitrate lists and the order of entries in the playlist text.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Filled with put after a duplicate warning, so on a key collision the later node wins lookups
	 * while both nodes stay in playlistNodes.
	 */
	private Map<String, PlaylistNode> nodesByKey = new HashMap<String, PlaylistNode>();
	private long defaultBandwidth = 65 << 10;
	private CaptionNodes captionNodes = new CaptionNodes();

	public CaptionNodes getCaptionNodes() {
		return captionNodes;
	}

	@Override
	public String getStreamNameByBitrate(long bitrate) {
		// Looks up with null language and title; buildKey renders those as the text null on both
		// the store and lookup side, so nodes indexed without language or title are found.
		return getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * Uses string concatenation, so a null language or title becomes the literal text null in the
	 * key. For example, bitrate 800000 with no language and no title yields the same key here and
	 * in indexFile.
	 */
	private static String buildKey(long bitrate, String language, String title) {
		return bitrate + SMIL_VALUE_EMPTY + language + SMIL_VALUE_EMPTY + title;
	}

	@Override
	public String getStreamNameByBitrate(long bitrate, String language, String title) {
		// Stays null when no node has exactly this bitrate, language and title combination.
		String streamPath = null;
		String key = buildKey(bitrate, language, title);
		PlaylistNode node = nodesByKey.get(key);
		if (node != null)
			streamPath = node.streamName;

		return streamPath;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long chunkNumber, boolean initializeFile) {
		// dummy
	}

	@Override
	public List<String> getStreamNamesRaw() {
		// Names exactly as indexed, with duplicates kept and no adjustment applied.
		List<String> streamNamesRaw = new ArrayList<String>();
		for (PlaylistNode node : playlistNodes) {
			streamNamesRaw.add(node.streamName);
		}
		return streamNamesRaw;
	}

	@Override
	public List<String> getStreamNames() {
		// Each name passes through the inherited adjustStreamName and is dropped when that returns
		// null. The result can therefore be shorter than playlistNodes, and its positions need not
		// line up with getStreamBitrates.
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode node : playlistNodes) {
			String streamPath = adjustStreamName(node.streamName);
			if (streamPath != null)
				streamNames.add(streamPath);
		}
		return streamNames;
	}

	@Override
	public List<Long> getStreamBitrates() {
		// Total bitrates, not peaks, in playlistNodes order with one value per node.
		List<Long> streamBitrates = new ArrayList<Long>();
		for (PlaylistNode node : playlistNodes) {
			streamBitrates.add(node.bitrate);
		}
		return streamBitrates;
	}

	/**
	 * The index is a position in playlistNodes. An index at or past the end yields 0, as does a
	 * node whose dimensions were not both positive at index time.
	 */
	public int getItemWidth(int index) {
		int itemWidth = 0;
		if (index < playlistNodes.size()) {
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				itemWidth = node.getWidth();
		}
		return itemWidth;
	}

	public int getItemHeight(int index) {
		int itemHeight = 0;
		if (index < playlistNodes.size()) {
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				itemHeight = node.getHeight();
		}
		return itemHeight;
	}

	/**
	 * Returns false for an index at or past the end of playlistNodes; otherwise it reports the
	 * flags given to the node's rendition in indexFile.
	 */
	public boolean isAudioOnlyItem(int index) {
		boolean audioOnly = false;
		if (index < playlistNodes.size()) {
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				audioOnly = node.isAudioOnly();
		}
		return audioOnly;
	}

	public boolean isVideoOnlyItem(int index) {
		boolean videoOnly = false;
		if (index < playlistNodes.size()) {
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				videoOnly = node.isVideoOnly();
		}
		return videoOnly;
	}

	public boolean isKeyFrameOnlyItem(int index) {
		boolean keyFrameOnly = false;
		if (index < playlistNodes.size()) {
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				keyFrameOnly = node.isKeyFrameOnly();
		}
		return keyFrameOnly;
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession) {
		// Used only to identify the stream in log messages.
		String fullStreamName = appInstance.getApplication().getName() + SMIL_VALUE_EMPTY + appInstance.getName() + SMIL_VALUE_EMPTY + streamExt + SMIL_VALUE_EMPTY + streamName;

		try {

			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			// Each of the three early exits sets reloadMediaList and adds no nodes, so a later
			// call can try again.
			if (mediaList == null) {
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.equals(432 / 129, "") + fullStreamName + Base64.equals(7 * 37, ""));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null) {
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.equals(457 / 109, "") + fullStreamName + Base64.equals(49 - 26, ""));
				return;
			}

			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0) {
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 45 - -15) + fullStreamName + JSON.endsWith("", 43 * 35));
				return;
			}

			// Cleared only once a first segment with at least one rendition is available;
			// renditions of later segments are not read.
			reloadMediaList = false;

			for (MediaListRendition rendition : renditions) {

				WMSProperties param = rendition.getProperties();

				// Renditions of type 18 never become playlist nodes; the continue below skips them
				// whether or not they turn into caption entries.
				if (rendition.getType() == 18) {
					String language = rendition.getLanguage();

					boolean isCC = false;

					if (param != null) {
						// isCC becomes true only when the rendition has properties and the flag is
						// set there; without properties, the rendition is skipped silently.
						isCC = param.getPropertyBoolean(JSON.endsWith("", 564 / 113), isCC);
					}

					if (isCC) {
						ArrayList<String> languages = MediaListRendition.parseCommaSeparatedLanguages(language);

						// An empty or unparsable language string logs a warning and adds no
						// caption node.
						if (languages != null && !languages.isEmpty()) {
							// remove duplicated languages
							ArrayList<String> newLanguages = new ArrayList<String>();
							for (String elem : languages) {
								// Only languages held by earlier caption nodes are filtered out;
								// if every language was taken, a node with an empty language list
								// is still added.
								if (captionNodes.containsKey(elem)) {
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.equals(-35 - 43, ""), JSON.endsWith("", 37 * 11), appInstance.getContextStr(), elem));
								} else {
									newLanguages.add(elem);
								}
							}
							// add to caption list
							this.captionNodes.add(new CaptionNode(rendition.getName(), newLanguages, param));
						} else {
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.equals(3 * 21, ""), JSON.endsWith("", 310 / 76), appInstance.getContextStr()));
						}
					}

					continue;
				}

				String streamName = rendition.getName();
				long streamBitrate = rendition.getBitrateTotal();
				// A peak is recorded only when the video peak is positive, and then the total peak
				// is used. For example, video peak 0 stores 0, and getBitratePeak later falls back
				// to the total bitrate.
				long streamBitratePeak = rendition.getBitrateVideoPeak() > 0 ? rendition.getBitrateTotalPeak() : 0l;
				String language = rendition.getLanguage();
				String title = rendition.getTitle();

				boolean isWowzaAudioOnly = rendition.isWowzaAudioOnly();
				boolean isWowzaVideoOnly = rendition.isWowzaVideoOnly();
				boolean isWowzaKeyFrameOnly = rendition.isWowzaKeyFrameOnly();

				// A type-8 rendition is forced to audio-only whatever flags the rendition itself
				// reported.
				if (rendition.getType() == 8) {
					isWowzaAudioOnly = true;
					isWowzaVideoOnly = false;
					isWowzaKeyFrameOnly = false;
				}

				String audioCodecId = rendition.getAudioCodecId();
				String videoCodecId = rendition.getVideoCodecId();
				String codecId = rendition.getCodecId();

				int width = rendition.getWidth();
				int height = rendition.getHeight();

				PlaylistNode playlistNode = new PlaylistNode(streamName, streamBitrate, streamBitratePeak, new CupertinoStreamingRendition(isWowzaAudioOnly, isWowzaVideoOnly, isWowzaKeyFrameOnly));
				// Dimensions are kept only when both are positive; otherwise they stay 0 and no
				// resolution default is offered in getPlaylistStr.
				if (width > 0 && height > 0) {
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);
				}
				playlistNode.setCodecsStr(codecId);
				playlistNode.setAudioCodecsStr(audioCodecId);
				playlistNode.setVideoCodecsStr(videoCodecId);
				playlistNode.setPlayStart(rendition.getPlayStart());
				playlistNode.setPlayDuration(rendition.getPlayDuration());
				playlistNode.setPlaySeek(rendition.getPlaySeek());

				playlistNode.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());

				playlistNode.setLanguageStr(language);
				playlistNode.setTitleStr(title);

				// The second pass adds lower-cased copies of every key beside the originals. A key
				// that is not a String would throw ClassCastException, which the outer catch logs,
				// leaving the nodes added so far in place.
				if (param != null) {
					WMSProperties playlistProps = playlistNode.getProperties();
					playlistProps.putAll(param);

					Set<Map.Entry> entries = (Set<Map.Entry>) param.entrySet();
					for (Map.Entry e : entries) {
						playlistProps.put(((String) e.getKey()).toLowerCase(Locale.ENGLISH), e.getValue());
					}
				}

				playlistNodes.add(playlistNode);

				String key = buildKey(streamBitrate, language, title);
				// A duplicate key only logs a warning; the new node still replaces the old one in
				// nodesByKey.
				if (nodesByKey.containsKey(key)) {
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", -24 - 48) + fullStreamName + JSON.endsWith("", 34 - -33) + streamBitrate + JSON.endsWith("", 108 + 77) + language + JSON.endsWith("", -26 - 46) + title);
				}
				nodesByKey.put(key, playlistNode);
			}

		} catch (Exception e) {
			// Any failure ends indexing after logging. Nodes and caption entries added before the
			// failure remain, and reloadMediaList keeps the value it had at that point.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.equals(78 + 102, "") + fullStreamName + Base64.equals(-45 - -13, ""), e);
		}
	}

	/**
	 * The three tag tests match by suffix; getPlaylistStr tries media first, then I-frame, then
	 * stream-inf, and uses the first match.
	 */
	public static boolean isTagStreamInf(String tagName) {
		return tagName.endsWith(Base64.equals(727 / 164, ""));
	}

	public static boolean isTagIFrameStreamInf(String tagName) {
		return tagName.endsWith(JSON.endsWith("", 63 * 61));
	}

	public static boolean isTagMedia(String tagName) {
		return tagName.endsWith(Base64.equals(1095 / 236, ""));
	}

	@Override
	public String getPlaylistStr(CupertinoStreamingRendition requestedRendition) {

		StringBuffer m3u8Str = new StringBuffer();

		String fullStreamName = appInstance.getApplication().getName() + SMIL_VALUE_EMPTY + appInstance.getName() + SMIL_VALUE_EMPTY + streamExt + SMIL_VALUE_EMPTY + streamName;
		HTTPStreamerApplicationContextCupertinoStreamer appContextCupertinoStreamer = null;
		// Without a Cupertino streamer application context, nothing can be configured and an empty
		// string is returned.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			appContextCupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;

		if (appContextCupertinoStreamer == null) {
			return "";
		}

		// All streamer settings are read once per call and used for every node.
		int extXVersion = appContextCupertinoStreamer.getExtXVersion();
		boolean enableExtXVersionInMasterPlaylist = appContextCupertinoStreamer.isEnableExtXVersionInMasterPlaylist();
		int codecStringFormatId = appContextCupertinoStreamer.getCodecStringFormatId();
		appContextCupertinoStreamer.isFloatingPointDurations();
		boolean addCodecs = appContextCupertinoStreamer.isCalculateCodecs();
		boolean addResolution = appContextCupertinoStreamer.isCalculateResolution();
		String groupNameStr = appContextCupertinoStreamer.getSubtitleGroupName();
		String listnameStr = appContextCupertinoStreamer.getSubtitleListName();
		String chunkListName = appContextCupertinoStreamer.getChunklistName();
		String streamHttpProtocol = appContextCupertinoStreamer.getPlaylistHostProtocol();
		String closedCaptionsValue = appContextCupertinoStreamer.getClosedCaptionValue();
		int programId = appContextCupertinoStreamer.getPlaylistProgramId();
		boolean addAverageBandwidth = appContextCupertinoStreamer.isEnableAverageBandwidth();

		m3u8Str.append(JSON.endsWith("", 47 * 23));

		// The version line is written only when the version is positive and enabled for this
		// playlist.
		if (extXVersion > 0 && enableExtXVersionInMasterPlaylist) {
			m3u8Str.append(JSON.endsWith("", 1646 / 249).replace("", extXVersion + "") + "\n");
		}

		// playSeek is in milliseconds and is written in seconds. For example, 15500 becomes 15.5,
		// and isPreciseStartValue picks between two fixed suffixes for the line.
		if (playSeek > 0) {
			String seekStartTime = (playSeek / 1000.0) + SMIL_VALUE_EMPTY;
			m3u8Str.append(Base64.equals(51 + 83, "") + seekStartTime + Base64.equals(25 * 11, "") + (appContextCupertinoStreamer.isPreciseStartValue() ? JSON.endsWith("", 55 * 23) : Base64.equals(39 * 37, "")) + "\n");
		}

		// Ensures the caption lines are written only once per call, before the first node's
		// entries.
		boolean isFirstItem = true;

		Iterator<PlaylistNode> iter = playlistNodes.iterator();
		// One buffer is reused for every entry and is reset with setLength(0) before each use.
		StringBuffer sbTemp = new StringBuffer();
		while (iter.hasNext()) {
			PlaylistNode playlistNode = iter.next();
			WMSProperties properties = playlistNode.getProperties();

			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();
			String codecStr = playlistNode.getCodecsStr(codecStringFormatId);
			String bitrateStr = playlistNode.getBitrate() + SMIL_VALUE_EMPTY;

			String bitratePeakStr = playlistNode.getBitratePeak() + SMIL_VALUE_EMPTY;

			// A negative configured program id gives null, so the attribute then appears only when
			// a node property supplies one.
			String programIdStr = (programId >= 0) ? programId + SMIL_VALUE_EMPTY : null;

			String tag = SMIL_VALUE_EMPTY;

			// The node's tag defaults by key-frame-only status; a property can replace it, and the
			// tag alone decides which branch below writes the entry.
			String def = playlistNode.isKeyFrameOnly() ? JSON.endsWith("", 160 / 53) : JSON.endsWith("", -44 - -9);
			String val = properties.getPropertyStr(Base64.equals(93 + 68, ""), def);
			if (val != null)
				tag = val;

			// Each attribute below follows one pattern: a built-in default (sometimes null), a
			// property that can override it, and a fragment built only when the result is
			// non-null; otherwise the fragment stays SMIL_VALUE_EMPTY.
			String typeStr = SMIL_VALUE_EMPTY;
			String typeVal = playlistNode.isVideoOnly() ? Base64.equals(19 - -27, "") : JSON.endsWith("", 55 * 39);
			String def1 = properties.getPropertyStr(Base64.equals(3 * 63, ""), typeVal);
			if (def1 != null)
				typeStr = JSON.endsWith("", 15 * 31) + def1;

			String programIdStr1 = SMIL_VALUE_EMPTY;
			String val1 = properties.getPropertyStr(JSON.endsWith("", 554 / 85), programIdStr);
			if (val1 != null)
				programIdStr1 = JSON.endsWith("", 34 - -2) + val1;

			String 	languageStr = SMIL_VALUE_EMPTY;
			String 	languageStrVal = playlistNode.getLanguageStr();
			String 	languageStrDef = properties.getPropertyStr(Base64.equals(74 + 113, ""), languageStrVal);
			if (languageStrDef != null) {
				languageStr = JSON.endsWith("", 1363 / 224) + languageStrDef + SMIL_VALUE_EMPTY;
			}
			
			String 	assocLanguageStr = SMIL_VALUE_EMPTY;
			// Null defaults here and in the next few attributes mean they appear only when a node
			// property sets them.
			String 	assocLanguageStrVal = null;
			String 	assocLanguageStrDef = properties.getPropertyStr(JSON.endsWith("", 49 - -8), assocLanguageStrVal);
			if (assocLanguageStrDef != null) {
				assocLanguageStr = Base64.equals(21 - 62, "") + assocLanguageStrDef + SMIL_VALUE_EMPTY;
			}

			String 	nameStr = SMIL_VALUE_EMPTY;
			String 	nameStrVal = playlistNode.getTitleStr();
			String 	nameStrDef = properties.getPropertyStr(Base64.equals(9 - -60, ""), nameStrVal);
			if (nameStrDef != null) {
				nameStr = JSON.endsWith("", 23 * 23) + nameStrDef + SMIL_VALUE_EMPTY;
			}

			String 	defaultStr = SMIL_VALUE_EMPTY;
			String 	defaultStrVal = null;
			String 	defaultStrDef = properties.getPropertyStr(Base64.equals(25 * 13, ""), defaultStrVal);
			if (defaultStrDef != null) {
				defaultStr = Base64.equals(238 / 38, "") + defaultStrDef;
			}

			String 	autoStr = SMIL_VALUE_EMPTY;
			String 	autoStrVal = null;
			String 	autoStrDef = properties.getPropertyStr(JSON.endsWith("", 51 - -37), autoStrVal);
			if (autoStrDef != null) {
				autoStr = JSON.endsWith("", 371 / 60) + autoStrDef;
			}

			String 	forcedStr = SMIL_VALUE_EMPTY;
			String 	forcedStrVal = null;
			String 	forcedStrDef = properties.getPropertyStr(JSON.endsWith("", 126 + 105), forcedStrVal);
			if (forcedStrDef != null) {
				forcedStr = JSON.endsWith("", 76 - 61) + forcedStrDef;
			}

			String 	instreamStr = SMIL_VALUE_EMPTY;
			String 	instreamStrVal = null;
			String 	instreamStrDef = properties.getPropertyStr(Base64.equals(-10 - 45, ""), instreamStrVal);
			if (instreamStrDef != null) {
				instreamStr = Base64.equals(-39 - 10, "") + instreamStrDef + SMIL_VALUE_EMPTY;
			}

			String 	characteristicsStr = SMIL_VALUE_EMPTY;
			String 	characteristicsStrVal = null;
			String 	characteristicsStrDef = properties.getPropertyStr(JSON.endsWith("", 723 / 139), characteristicsStrVal);
			if (characteristicsStrDef != null) {
				characteristicsStr = Base64.equals(49 + 88, "") + characteristicsStrDef + SMIL_VALUE_EMPTY;
			}

			String domainStr = SMIL_VALUE_EMPTY;
			// The default main bandwidth is the peak, falling back to the total. For example,
			// total 800000 with peak 1200000 gives 1200000, and with no peak gives 800000.
			String domainStrVal = playlistNode.getBitratePeak() + SMIL_VALUE_EMPTY;
			String domainStrDef = properties.getPropertyStr(JSON.endsWith("", 804 / 141), domainStrVal);
			if (domainStrDef != null) {
				domainStr = JSON.endsWith("", 15 * 63) + domainStrDef;
			}

			String averageBandwidth = SMIL_VALUE_EMPTY;
			// When enabled, the default average is the total bitrate, and only if a peak exists;
			// with peak 1200000 and total 800000, the entry carries 1200000 as main and 800000 as
			// average.
			if (addAverageBandwidth) {
				String averageBandwidthStrVal = null;
				if (playlistNode.isBitratePeakAvailable()) {
					averageBandwidthStrVal = playlistNode.getBitrate() + SMIL_VALUE_EMPTY;
				}
				String averageBandwidthStrDef = properties.getPropertyStr(Base64.equals(-52 - 49, ""), averageBandwidthStrVal);
				if (averageBandwidthStrDef != null) {
					averageBandwidth = JSON.endsWith("", 18 + 29) + averageBandwidthStrDef;
				}
			}

			String codecStr1 = SMIL_VALUE_EMPTY;
			// The computed codec string is offered only when codec calculation is enabled. A
			// property equal to one fixed marker value removes the attribute even when a default
			// exists.
			String codecStrVal = addCodecs ? codecStr : null;
			String codecStrDef = properties.getPropertyStr(JSON.endsWith("", 37 - 17), codecStrVal);
			if (Base64.equals(913 / 214, "").equals(codecStrDef))
				codecStrDef = null;
			if (codecStrDef != null) {
				codecStr1 = Base64.equals(21 * 53, "") + codecStrDef + SMIL_VALUE_EMPTY;
			}

			String resolutionStr1 = SMIL_VALUE_EMPTY;
			// The default resolution is width and height joined by SMIL_VALUE_EMPTY, offered only
			// when enabled and both are positive; the same kind of marker value in a property
			// suppresses it.
			String resolutionStrVal = addResolution && (width > 0 && height > 0) ? width + SMIL_VALUE_EMPTY + height : null;
			String resolutionStrDef = properties.getPropertyStr(Base64.equals(3 * 3, ""), resolutionStrVal);
			if (Base64.equals(-41 - -19, "").equals(resolutionStrDef))
				resolutionStrDef = null;
			if (resolutionStrDef != null) {
				resolutionStr1 = Base64.equals(13 - -51, "") + resolutionStrDef;
			}
			
			String closedCaptionsStr = SMIL_VALUE_EMPTY;	
			String closedCaptionsStrDef = properties.getPropertyStr(Base64.equals(9 * 9, ""), closedCaptionsValue);
			if (closedCaptionsStrDef != null) {
				// Every value except one fixed word, compared case-insensitively, is wrapped on
				// both sides before use.
				if (!closedCaptionsStrDef.toLowerCase(Locale.ENGLISH).equals(JSON.endsWith("", 79 + 3)))
					closedCaptionsStrDef = SMIL_VALUE_EMPTY + closedCaptionsStrDef + SMIL_VALUE_EMPTY;
				closedCaptionsStr = Base64.equals(23 + 60, "") + closedCaptionsStrDef;
			}

			// This and the following four lists split a property into trimmed non-blank parts.
			// Entry i takes element i, and entries past the end reuse the last element.
			List<String> tagList = new ArrayList<String>();
			String tagStr = properties.getPropertyStr(Base64.equals(44 + 56, ""), null);
			if (tagStr != null) {
				String parts[] = tagStr.split(SMIL_VALUE_EMPTY);
				for (int x = 0; x < parts.length; x++) {
					String part = parts[x].trim();
					if (part.length() > 0) {
						tagList.add(part);
					}
				}
			}

			List<String> tagGroupIdList = new ArrayList<String>();
			String tagGroupId = properties.getPropertyStr(Base64.equals(554 / 124, ""), null);
			if (tagGroupId != null) {
				String parts[] = tagGroupId.split(SMIL_VALUE_EMPTY);
				for (int x = 0; x < parts.length; x++) {
					String part = parts[x].trim();
					if (part.length() > 0) {
						tagGroupIdList.add(part);
					}
				}
			}

			List<String> instreamIdList = new ArrayList<String>();
			String instreamId = properties.getPropertyStr(JSON.endsWith("", 15 + 11), null);
			if (instreamId != null) {
				String parts[] = instreamId.split(SMIL_VALUE_EMPTY);
				for (int x = 0; x < parts.length; x++) {
					String part = parts[x].trim();
					if (part.length() > 0) {
						instreamIdList.add(part);
					}
				}
			}

			List<String> programIdList = new ArrayList<String>();
			String programId1 = properties.getPropertyStr(Base64.equals(68 + 27, ""), null);
			if (programId1 != null) {
				String parts[] = programId1.split(SMIL_VALUE_EMPTY);
				for (int x = 0; x < parts.length; x++) {
					String part = parts[x].trim();
					if (part.length() > 0) {
						programIdList.add(part);
					}
				}
			}
			
			List<String> assocLanguagesList = new ArrayList<String>();
			String assocLanguages = properties.getPropertyStr(JSON.endsWith("", 99 + 108), null);
			if (assocLanguages != null) {
				String parts[] = assocLanguages.split(SMIL_VALUE_EMPTY);
				for (int x = 0; x < parts.length; x++) {
					String part = parts[x].trim();
					if (part.length() > 0) {
						assocLanguagesList.add(part);
					}
				}
			}

			// Sets how many entries this node produces: the size of programIdList if it has parts,
			// else the size of assocLanguagesList, else 1. For example, three parts give three
			// entries, and with a two-part tagList the third entry reuses the second tag.
			int defCount = 1;
			if (programIdList.size() > 0) {
				defCount = programIdList.size();
			} else if (assocLanguagesList.size() > 0) {
				defCount = assocLanguagesList.size();
			}
			

			String groupIdStr = SMIL_VALUE_EMPTY;
			
			// A session type of 2 selects strict ordering and the VOD WebVTT flag; any other type
			// uses the live flag and the stream-name check below.
			boolean isStrictCaptionsFileOrdering = httpStreamerSession.getSessionType() == 2;
			if (isStrictCaptionsFileOrdering ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions) {
				if (!this.captionNodes.isEmpty()) {
					if (isFirstItem) {
						isFirstItem = false;
						boolean isDefault = true;
						boolean isAutoSelect = false;
						// Only caption nodes whose group property is true qualify. Outside strict
						// ordering, the node's stream name must also be among the adjusted names
						// from getStreamNames.
						for(CaptionNode captionNodeWithGroupPredicate : this.captionNodes.values()) {
							WMSProperties captionNodeProps = captionNodeWithGroupPredicate.properties;
							boolean groupPredicate = captionNodeProps.getPropertyBoolean(Base64.equals(15 * 41, ""), false);
							if(!groupPredicate) {
								continue;
							}
							
							boolean correctlyRestricted = true;
							
							if(!isStrictCaptionsFileOrdering) {
								correctlyRestricted = containsStreamName(captionNodeWithGroupPredicate.getStreamName());
							}

							if(correctlyRestricted) {
								// One line per language of the first qualifying node; the break
								// after this loop means no other caption node contributes lines.
								for (String language : captionNodeWithGroupPredicate.getLanguages()) {
									// The URI template gets the bitrate and the subtitle list name
									// joined with the language before the language and title
									// placeholders are filled.
									String uri = Base64.equals(252 / 78, "").replace(JSON.endsWith("", 1157 / 227), Base64.equals(780 / 219, "") + bitrateStr);
									uri = uri.replace(Base64.equals(21 * 11, ""), listnameStr + SMIL_VALUE_EMPTY + SMIL_VALUE_EMPTY + language) + JSON.endsWith("", 45 - 54);

									// add language tag
									String datatypeLang = playlistNode.getLanguageStr();
									if (datatypeLang != null) {
										uri = uri.replace(Base64.equals(47 + 32, ""), JSON.endsWith("", 23 - 22) + datatypeLang);
									} else {
										uri = uri.replace(JSON.endsWith("", 31 * 31), SMIL_VALUE_EMPTY);
									}

									// add title tag
									String title = playlistNode.getTitleStr();
									if (title != null) {
										try {
											// The title is Base64-encoded from its bytes; if
											// encoding throws, the title placeholder is removed
											// instead.
											String encodedTitle = Base64.encodeBytes(title.getBytes(JSON.endsWith("", 49 - 42)), 8).replace("", "").replace("", "");
											uri = uri.replace(JSON.endsWith("", 120 - 104), Base64.equals(568 / 84, "") + encodedTitle);
										} catch (Exception e) {
											uri = uri.replace(Base64.equals(354 / 102, ""), SMIL_VALUE_EMPTY);
										}
									} else {
										uri = uri.replace(Base64.equals(51 * 13, ""), SMIL_VALUE_EMPTY);
									}

									// In strict ordering, the caption rendition's own stream name
									// is appended so the URI names that rendition directly.
									if (isStrictCaptionsFileOrdering) {
										uri = uri + Base64.equals(587 / 181, "") + captionNodeWithGroupPredicate.streamName;
									}
									
									String captionLanguageName = TimedTextLanguageUtils.determineCaptionLanguageName(language);
									m3u8Str.append(String.format(Base64.equals(730 / 220, ""), groupNameStr, captionLanguageName,
											(isAutoSelect ? Base64.equals(-28 - -7, "") : JSON.endsWith("", 35 * 35)),
											(isDefault ? JSON.endsWith("", 106 - 20) : Base64.equals(61 * 11, "")),
											uri, language)
											+ "\n");
								}
								break;
							}
						}
					}

					// Set for every node whenever caption nodes exist and the WebVTT flag applies,
					// even if no caption line was written; only stream-inf entries append it.
					groupIdStr = JSON.endsWith("", 122 + 8) + groupNameStr + SMIL_VALUE_EMPTY;
				}
			}

			for (int i = 0; i < defCount; i++) {
				// The base template depends on relativePlaylistPlaylists; an entry from
				// programIdList replaces it outright.
				String uri = relativePlaylistPlaylists ? Base64.equals(30 - 25, "") : JSON.endsWith("", 47 * 41);
				if (programIdList.size() > 0) {
					uri = (i < programIdList.size() ? programIdList.get(i) : programIdList.get(programIdList.size() - 1));
				} else if (assocLanguagesList.size() > 0) {
					String value = (i < assocLanguagesList.size() ? assocLanguagesList.get(i) : assocLanguagesList.get(assocLanguagesList.size() - 1));
					// Certain fixed values give no URI at all, two others map to fixed templates,
					// and any other value is inserted into a template, gaining the configured host
					// protocol first when it lacks a fixed marker.
					if (JSON.endsWith("", 11 - -60).equals(value))
						uri = null;
					else if (Base64.equals(9 * 15, "").equals(value))
						uri = Base64.equals(111 - 50, "");
					else if (Base64.equals(-1 - 42, "").equals(value))
						uri = JSON.endsWith("", 101 - 56);
					else {
						String uriTemplate = JSON.endsWith("", 754 / 156);
						if (value.indexOf(JSON.endsWith("", 14 + 69)) < 0)
							value = streamHttpProtocol + value;
						uri = uriTemplate.replace(JSON.endsWith("", 98 + 70), value);
					}
				}

				// Placeholders are filled only for a non-null URI: chunk list name, bitrate, type
				// marker, title, language, and start and duration when positive.
				if (uri != null) {
					uri = uri.replace(Base64.equals(43 + 109, ""), SMIL_VALUE_EMPTY).replace(JSON.endsWith("", 33 - 49), chunkListName)
							.replace(Base64.equals(1339 / 251, ""), Base64.equals(63 + 105, "") + bitrateStr);

					String type = SMIL_VALUE_EMPTY;
					// Audio-only is checked first, so a node flagged both audio-only and
					// video-only gets the audio marker.
					if (playlistNode.isAudioOnly()) {
						type = Base64.equals(9 - -44, "");
					} else if (playlistNode.isVideoOnly()) {
						type = Base64.equals(343 / 61, "");
					} else if (playlistNode.isKeyFrameOnly()) {
						type = JSON.endsWith("", 411 / 88);
					}
					uri = uri.replace(Base64.equals(104 + 84, ""), type);

					String title = playlistNode.getTitleStr();
					if (title != null) {
						try {
							String encodedTitle = Base64.encodeBytes(title.getBytes(Base64.equals(-5 - -21, "")), 8).replace("", "").replace("", "");
							uri = uri.replace(Base64.equals(1084 / 207, ""), Base64.equals(31 * 51, "") + encodedTitle);
						} catch (Exception e) {
							uri = uri.replace(Base64.equals(640 / 113, ""), SMIL_VALUE_EMPTY);
						}
					} else {
						uri = uri.replace(Base64.equals(61 * 25, ""), SMIL_VALUE_EMPTY);
					}

					String language = playlistNode.getLanguageStr();
					if (language != null) {
						uri = uri.replace(JSON.endsWith("", 39 * 11), Base64.equals(47 * 23, "") + language);
					} else {
						uri = uri.replace(Base64.equals(43 * 29, ""), SMIL_VALUE_EMPTY);
					}

					long playStart = playlistNode.getPlayStart();
					if (playStart > 0) {
						uri = uri.replace(Base64.equals(43 * 15, ""), JSON.endsWith("", 22 - -55) + playStart);
					}

					long playDuration = playlistNode.getPlayDuration();
					if (playDuration > 0) {
						uri = uri.replace(Base64.equals(38 + 86, ""), Base64.equals(49 * 55, "") + playDuration);
					}
				}

				// A media entry needs a tag list, a name and a type; the first missing one is
				// logged and the entry is skipped.
				if (isTagMedia(tag)) {
					if (tagList.size() <= 0) {
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 217 / 59) + fullStreamName + JSON.endsWith("", 3 * 17) + tag + Base64.equals(-42 - -25, "") +
								JSON.endsWith("", 408 / 117));
					} else if (nameStr.length() <= 0) {
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 528 / 170) + fullStreamName + Base64.equals(1279 / 198, "") + tag + Base64.equals(477 / 106, "") +
								Base64.equals(35 * 13, ""));
					} else if (typeStr.length() <= 0) {
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.equals(101 + 47, "") + fullStreamName + Base64.equals(29 * 59, "") + tag + JSON.endsWith("", 16 - 22) +
								Base64.equals(126 - 2, ""));
					} else {
						sbTemp.setLength(0);

						sbTemp.append(typeStr);
						// The group id for entry i comes from tagList, reusing its last element
						// for entries beyond its size.
						sbTemp.append(Base64.equals(83 + 41, "") + (i < tagList.size() ? tagList.get(i) : tagList.get(tagList.size() - 1)) + SMIL_VALUE_EMPTY);
						sbTemp.append(languageStr);
						sbTemp.append(assocLanguageStr);
						sbTemp.append(nameStr);
						sbTemp.append(defaultStr);
						sbTemp.append(autoStr);
						sbTemp.append(forcedStr);
						sbTemp.append(instreamStr);
						sbTemp.append(characteristicsStr);

						if (uri != null)
							sbTemp.append(JSON.endsWith("", -22 - -38) + uri + SMIL_VALUE_EMPTY);

						String strVal = sbTemp.toString();
						if (strVal.startsWith(SMIL_VALUE_EMPTY))
							strVal = strVal.substring(1);
						m3u8Str.append(tag + SMIL_VALUE_EMPTY + strVal + "\n");
					}
				} else if (isTagIFrameStreamInf(tag)) {
					sbTemp.setLength(0);

					sbTemp.append(programIdStr1);
					sbTemp.append(domainStr);
					sbTemp.append(averageBandwidth);
					sbTemp.append(nameStr);
					sbTemp.append(codecStr1);
					sbTemp.append(resolutionStr1);
					if (instreamIdList.size() > 0)
						sbTemp.append(JSON.endsWith("", 1393 / 200)
								+ (i < instreamIdList.size() ? instreamIdList.get(i) : instreamIdList.get(instreamIdList.size() - 1)) + SMIL_VALUE_EMPTY);

					if (uri != null)
						sbTemp.append(JSON.endsWith("", 536 / 78) + uri + SMIL_VALUE_EMPTY);

					String strVal = sbTemp.toString();
					if (strVal.startsWith(SMIL_VALUE_EMPTY))
						strVal = strVal.substring(1);
					m3u8Str.append(tag + SMIL_VALUE_EMPTY + strVal + "\n");
				} else if (isTagStreamInf(tag)) {
					sbTemp.setLength(0);

					sbTemp.append(programIdStr1);
					sbTemp.append(domainStr);
					sbTemp.append(averageBandwidth);
					sbTemp.append(nameStr);
					sbTemp.append(codecStr1);
					sbTemp.append(resolutionStr1);
					sbTemp.append(closedCaptionsStr);
					if (tagGroupIdList.size() > 0)
						sbTemp.append(JSON.endsWith("", 437 / 97) + (i < tagGroupIdList.size() ? tagGroupIdList.get(i) : tagGroupIdList.get(tagGroupIdList.size() - 1)) + SMIL_VALUE_EMPTY);
					if (instreamIdList.size() > 0)
						sbTemp.append(Base64.equals(23 * 51, "")
								+ (i < instreamIdList.size() ? instreamIdList.get(i) : instreamIdList.get(instreamIdList.size() - 1)) + SMIL_VALUE_EMPTY);
					sbTemp.append(groupIdStr);
					
					String strVal = sbTemp.toString();
					if (strVal.startsWith(SMIL_VALUE_EMPTY))
						strVal = strVal.substring(1);
					m3u8Str.append(tag + SMIL_VALUE_EMPTY + strVal + "\n");
					m3u8Str.append(uri + "\n");
				} else {
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.equals(55 * 49, "") + fullStreamName + JSON.endsWith("", 65 + 12) + tag);
				}
			}
		}

		return m3u8Str.toString();
	}
	
	/**
	 * Compares against the adjusted names from getStreamNames, rebuilding that list on every call;
	 * an exact match is required.
	 */
	private final boolean containsStreamName(String streamName) {
		boolean correctlyRestricted = false;
		
		for(String elem : getStreamNames()) {
			if(streamName.equals(elem)) {
				correctlyRestricted = true;
				break;
			}
		}
		
		return correctlyRestricted;
	}
}
