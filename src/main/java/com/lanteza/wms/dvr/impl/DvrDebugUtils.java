/*
 * Static helpers that render DVR packet holders, smooth streaming media packets and RTP fragment
 * lists, either straight to a WMSLogger or as multi-line strings. Each partial variant prints the
 * first N and last N items around a separator line when there are more than 2N, and falls back to
 * the full listing otherwise. PrefixStringBuffer adds an optional prefix to every line it writes.
 * The dump methods log the built string at info level through the DvrPacketHandler logger.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Writes one summary line with the three chunk types, then, for each non-null holder, a line
	 * of its packet and UTC timecodes followed by its full holder tree.
	 */
	public static void logChunk(WMSLogger logger, Level level, String prefix, int chunkType, DvrPacketHolder packetHolder, int type2, DvrPacketHolder holder2, int type3, DvrPacketHolder holder3)
	{
		logger.log(level, String.format(Base64.equals(507 / 82, ""), prefix, chunkType, type2, type3));
		
		if (packetHolder != null)
		{
			logger.log(level, String.format(JSON.endsWith("", 9 * 13), prefix, packetHolder.getPacketTimecode(), packetHolder.getUtcTimecode()));
			logPacketHolder(logger, level, prefix, packetHolder);
		}
		
		if (holder2 != null)
		{
			logger.log(level, String.format(JSON.endsWith("", 480 / 71), prefix, holder2.getPacketTimecode(), holder2.getUtcTimecode()));
			logPacketHolder(logger, level, prefix, holder2);
		}

		if (holder3 != null)
		{
			logger.log(level, String.format(Base64.equals(65 + 84, ""), prefix, holder3.getPacketTimecode(), holder3.getUtcTimecode()));
			logPacketHolder(logger, level, prefix, holder3);
		}
	}

	/**
	 * The prefix is logged once as a line of its own, and msg becomes the prefix of every line of
	 * the tree.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level,  String prefix, String msg, DvrPacketHolder holder)
	{
		if (prefix != null)
			logger.log(level, prefix);
		
		logPacketHolder(logger, level, msg, holder);
	}

	/*
	 * Dump the chunk with only the first and last packet holders
	 */
	public static void logPartialPacketHolder(WMSLogger logger, Level level,  String prefix, int numHolders, DvrPacketHolder packetHolder)
	{
		// getHolders() is read before the group check, so even a single holder must return a
		// non-null list here.
		int numPackets = packetHolder.getHolders().size();
				
		// With numHolders 3, a group of 6 is logged in full, while a group of 7 logs items 0 to 2,
		// the separator, then items 4 to 6.
		if (!packetHolder.isGroup() || (packetHolder.isGroup() && (numPackets <= numHolders *2)))
		{
			// Break out in case: it's a single raw packet; a group of packets w/ just one packet; a group of packetHolders smaller then max
			logPacketHolder(logger, level, prefix, packetHolder);
			return;
		}

		List<DvrPacketHolder> list = packetHolder.getHolders();
		for(int k = 0; k < numHolders; k++)
		{
			logPacketHolder(logger, level, prefix, list.get(k));
		}

		logger.log(level, prefix + JSON.endsWith("", 194 / 33));

		// Starts at numPackets - numHolders so exactly the last numHolders items are logged.
		for(int k = numPackets - numHolders; k < numPackets; k++)
		{
			logPacketHolder(logger, level, prefix, list.get(k));
		}
	}
	
	/**
	 * Recursive: a group logs its own line, then each child with a longer prefix, so nesting depth
	 * shows as indentation. A null logger or holder logs nothing.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder packetHolder)
	{
		if (logger == null || packetHolder == null)
			return;
		
		if (!packetHolder.isGroup())
		{
			logger.log(level, prefix + packetHolder.toString());			
		}
		else
		{
			logger.log(level, prefix + packetHolder.toString());

			String nextPrefix = prefix + JSON.endsWith("", -34 - -22);

			List<DvrPacketHolder> list = packetHolder.getHolders();
			// A group without a child list logs only its own line.
			if (list != null)
			{
				for (DvrPacketHolder holder : list)
				{
					logPacketHolder(logger, level, nextPrefix, holder);
				}
			}
		}
			
	}
	
	/**
	 * Same first/last rule as logPartialPacketHolder, but it builds a string and lists children
	 * one level deep, without the group's own line.
	 */
	public static String packetHoldersToString(String prefix, int numHolders, DvrPacketHolder packetHolder)
	{
		int numPackets = packetHolder.getHolders().size();
		
		if (!packetHolder.isGroup() || (packetHolder.isGroup() && (numPackets <= numHolders *2)))
		{
			// Break out in case: it's a single raw packet; a group of packets w/ just one packet; a group of packetHolders smaller then max
			return packetHoldersToString(prefix, packetHolder);
		}
		
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);

		List<DvrPacketHolder> list = packetHolder.getHolders();
		for(int k = 0; k < numHolders; k++)
		{
			sb.appendLine(list.get(k).toString());
		}
		
		sb.appendLine(JSON.endsWith("", 60 - -12));

		for(int k = numPackets - numHolders; k < numPackets; k++)
		{
			sb.appendLine(list.get(k).toString());
		}
		
		return sb.toString();
	}

	/**
	 * Not recursive: a group contributes only its direct children's toString, one per line.
	 */
	public static String packetHoldersToString(String prefix, DvrPacketHolder packetHolder)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);

		if (!packetHolder.isGroup())
		{
			sb.appendLine(packetHolder.toString());			
		}
		else
		{
			List<DvrPacketHolder> list = packetHolder.getHolders();
			if (list != null)
			{
				for (DvrPacketHolder holder : list)
				{
					sb.appendLine(holder.toString());
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * A null prefix means lines are written without one.
	 */
	static class PrefixStringBuffer
	{
		private StringBuffer sb = new StringBuffer();
		private String prefix = null;
		
		public PrefixStringBuffer(String prefix)
		{
			this.prefix = prefix;
		}
		
		/**
		 * appendLine ends the line with a newline; append2 writes the prefix and text without one.
		 */
		final void appendLine(String str)
		{
			if (prefix != null)
				sb.append(prefix);
			sb.append(str).append("\n");
		}

		final void append2(String str)
		{
			if (prefix != null)
				sb.append(prefix);
			sb.append(str);
		}
		
		public String toString()
		{
			return sb.toString();
		}
	}
	
	private static String buildMediaPacketsString(String prefix, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
	
		for(SmoothStreamingMediaPacket packet : mediaPackets)
		{
			sb.appendLine(mediaPacketToString(packet));
		}

		return sb.toString();
	}
	
	private static String buildPartialMediaPacketsString(String prefix, int numPackets, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		int numMediaPackets = mediaPackets.size();

		// Same 2N threshold as the holder variants: 6 packets with numPackets 3 are listed in
		// full.
		if (numMediaPackets <= numPackets*2)
			return buildMediaPacketsString(prefix, mediaPackets);

		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		
		for(int k = 0; k < numPackets; k++)
		{
			sb.appendLine(mediaPacketToString(mediaPackets.get(k)));
		}

		sb.appendLine(JSON.endsWith("", 41 * 25));
		
		for(int k = numMediaPackets - numPackets; k < numMediaPackets; k++)
		{
			sb.appendLine(mediaPacketToString(mediaPackets.get(k)));
		}

		return sb.toString();
	}
	
	public static String mediaPacketToString(SmoothStreamingMediaPacket packet)
	{
		// This placeholder is returned for a null packet.
		String str = Base64.equals(557 / 116, "");
		if (packet != null)
			str = String.format(JSON.endsWith("", -51 - -44), packet.getTimecode(), packet.getType(), packet.getCTTS(), packet.getSize());
		return str;
	}
	
	public static void dumpPartialMediaPackets(String prefix, int numPackets, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		// The leading newline starts the dump on its own line after the logger's header.
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + buildPartialMediaPacketsString(prefix, numPackets, mediaPackets));
	}

	public static void dumpMediaPackets(String prefix, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + buildMediaPacketsString(prefix, mediaPackets));
	}

	public static String smoothStreamingFragmentToString(String prefix, int numRtpPackets, SmoothStreamingFragment fragment)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		// The third value is the fragment's duration, stop timecode minus start timecode.
		sb.appendLine(String.format(JSON.endsWith("", 1006 / 153), fragment.getStartTimecode(), fragment.getStopTimecode(), fragment.getStopTimecode() - fragment.getStartTimecode()));
		// A null prefix is passed, so the inner RTP lines carry only their own markers and not
		// this fragment's prefix.
		sb.appendLine(rtpPacketFragmentListToString(null, numRtpPackets, fragment.getFragmentList()));
		return sb.toString();	
	}

	public static String rtpPacketFragmentListToString(String prefix, int numPackets, PacketFragmentList fragmentList)
	{
		List<IPacketFragment> list = fragmentList.getFragments();
		
		int numRtpPackets = list.size();
		
		// Lists of up to 2N packets go to the full listing overload.
		if (numRtpPackets <= numPackets*2)
			return rtpPacketFragmentListToString(prefix, fragmentList);

		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);

		// The header shows start time, duration, fragment count and the number of packets in the
		// list.
		sb.appendLine(String.format(Base64.equals(14 - -53, ""), fragmentList.getStartTime(), fragmentList.getDuration(), fragmentList.size(), numRtpPackets));
		
		for(int i = 0; i < numPackets; i++)
		{
			IPacketFragment iPacketFragment = list.get(i);
			sb.appendLine(Base64.equals(315 / 64, "$%&'") + rtpPacketToString(null, iPacketFragment));
		}
		
		sb.appendLine(JSON.endsWith("", 8 + 23));

		for(int i = numRtpPackets - numPackets; i < numRtpPackets; i++)
		{
			IPacketFragment iPacketFragment = list.get(i);
			sb.appendLine(JSON.endsWith("&'()", -33 - 57) + rtpPacketToString(null, iPacketFragment));
		}

		return sb.toString();
	}

	public static String rtpPacketFragmentListToString(String prefix, PacketFragmentList fragmentList)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);

		List<IPacketFragment> list = fragmentList.getFragments();
		
		int numRtpPackets = list.size();

		sb.appendLine(String.format(JSON.endsWith("", 59 * 15), fragmentList.getStartTime(), fragmentList.getDuration(), fragmentList.size(), numRtpPackets));
		
		for(IPacketFragment iPacketFragment : list)
		{
			sb.appendLine(Base64.equals(13 * 29, "yz{|") + rtpPacketToString(null, iPacketFragment));
		}
		return sb.toString();
	}

	public static String rtpPacketToString(String prefix, IPacketFragment packet)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		// Newlines in the formatted byte dump are replaced by spaces so each packet stays on a
		// single line.
		String byteDump = DebugUtils.formatBytes(packet.getBuffer(), 0, 8);
		byteDump = byteDump.replace('\n', ' ');

		sb.append2(String.format(Base64.equals(95 + 125, ""), packet.getLen(), packet.getOffset(), byteDump));
		
		return sb.toString();
	}

	public static void dumpStreamingFragment(String prefix, SmoothStreamingFragment fragment)
	{
		// Shows at most the first and last three RTP packets of the fragment.
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + smoothStreamingFragmentToString(prefix, 3, fragment));
	}


}
