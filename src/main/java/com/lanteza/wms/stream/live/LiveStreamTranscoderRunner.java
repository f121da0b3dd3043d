/*
 * Feeds the packets, metadata and control commands of one live stream to that stream's
 * transcoders, one queued item at a time on a thread pool. The public enqueue methods add a
 * PacketHolder to a queue under queueLock and submit this runner only when no run is already
 * scheduled, so items are processed in the order they were queued and by one run at a time. Each
 * run drains up to maxCycleCount items and then yields, resubmitting itself if items remain. For
 * each item, every named transcoder keeps a TranscoderInfo that tracks the codecs it has seen,
 * whether it still needs codec config, and resets it when a codec changes. Every call into a
 * transcoder requires a valid license holder, and shutdown also releases the transcoder's license.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes stored in PacketHolder.type; run() picks its branch by this value.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Per-transcoder state keyed by transcoder name, created lazily and touched only inside run(),
	 * where one run processes items at a time.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a run is submitted until that run decides to quit; producers submit
	 * only when they flip it from false to true.
	 */
	private boolean scheduled = false;
	private Object queueLock = new Object();
	/**
	 * Items one run may process before giving the pool thread back: with the default 20 and 50
	 * queued, cycles 1 to 20 process items, cycle 21 quits, and 30 remain, so the run resubmits
	 * itself.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Snapshot of the transcoder names; run() looks each one up on the stream per item.
	 */
	private List<String> transcoderNames = new ArrayList<String>();

	/**
	 * Codec values of -1 mean no codec learned yet, and a pending flag stays true until no config
	 * needs to be sent before that transcoder's next packet of that kind.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;

		/**
		 * Puts the info back to its initial state, so the next audio and video packets relearn
		 * their codecs and get a codec config packet injected again.
		 */
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}

	/**
	 * One queue entry: type selects which fields run() reads, and flag carries the hasMoreData
	 * argument of handleOnMetadata.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;

		int type = COMMAND_PACKET;

		/**
		 * Used for the reset, close and shutdown commands, which carry no packet.
		 */
		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet, long timecode, boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			type = COMMAND_ONMETADATA;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			type = COMMAND_PACKET;
		}
	}

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Replaces the name list with the map's keys; a null map throws NullPointerException from
	 * keySet().
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		transcoderNames.clear();
		transcoderNames.addAll(transcoders.keySet());
	}

	/**
	 * Queues a reset command. Adding the item and testing scheduled in one locked block means a
	 * quitting run either sees this item in its final size check or this call submits a new run;
	 * execute() is called after releasing the lock.
	 */
	public void resetTimecodes()
	{
		boolean resched = false;

		synchronized (queueLock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				resched = true;
			}
		}
		if (resched)
			threadPool.execute(this);
	}

	/**
	 * Queues metadata with its timecode and hasMoreData flag for every transcoder.
	 */
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean hasMoreData)
	{
		boolean resched = false;

		synchronized (queueLock)
		{
			packetQueue.add(new PacketHolder(packet, timecode, hasMoreData));
			if (!scheduled)
			{
				scheduled = true;
				resched = true;
			}
		}
		if (resched)
			threadPool.execute(this);

	}

	public void handlePacket(AMFPacket packet)
	{
		boolean resched = false;

		synchronized (queueLock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				resched = true;
			}
		}
		if (resched)
			threadPool.execute(this);
	}

	/**
	 * Queues a close command, which resets per-transcoder state and closes each licensed
	 * transcoder.
	 */
	public void close()
	{
		boolean resched = false;

		synchronized (queueLock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				resched = true;
			}
		}
		if (resched)
			threadPool.execute(this);
	}

	/**
	 * Queues a shutdown command, which releases licenses and shuts the transcoders down.
	 */
	public void shutdown()
	{
		boolean resched = false;

		synchronized (queueLock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				resched = true;
			}
		}
		if (resched)
			threadPool.execute(this);
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	/**
	 * With 0 or less, each run quits on its first cycle and, while items remain, resubmits itself
	 * without processing any.
	 */
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	@Override
	public void run()
	{
		int cycleCount = 0;
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		IApplicationInstance appInstance = streams.getAppInstance();
		String contextStr = appInstance.getContextStr() + "" + streamName;
		while (true)
		{
			try
			{
				while (true)
				{
					PacketHolder packetHolder = null;
					boolean resched = false;
					boolean doQuit = false;

					synchronized (queueLock)
					{
						// Counts every cycle of this run, including the one that decides to quit.
						cycleCount++;
						if (cycleCount > maxCycleCount)
							doQuit = true;
						else if (packetQueue.size() > 0)
							packetHolder = packetQueue.remove(0);
						else
							doQuit = true;

						// Clearing scheduled and rechecking the queue in the same locked block
						// hands any item queued meanwhile to a fresh run instead of leaving it
						// stranded.
						if (doQuit)
						{
							scheduled = false;

							if (packetQueue.size() > 0)
							{
								resched = true;
								scheduled = true;
							}
						}
					}

					if (resched)
						threadPool.execute(this);

					if (doQuit)
						return;

					try
					{
						if (packetHolder != null)
						{
							// Each item goes to every named transcoder in turn; names whose
							// transcoder is no longer found on the stream are skipped.
							for (String streamTranscoder : transcoderNames)
							{
								ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(streamTranscoder);
								if (liveStreamTranscoder == null)
									continue;

								TranscoderInfo info = transcoderInfos.get(streamTranscoder);
								if (info == null)
								{
									info = new TranscoderInfo();
									transcoderInfos.put(streamTranscoder, info);
								}

								if (packetHolder.type == COMMAND_PACKET)
								{
									boolean doReset = false;
									int packetType = packetHolder.packet.getType();
									// FLV tag type 8 is audio and 9 is video; empty packets are
									// skipped because they hold no codec header.
									if (packetType == 8)
									{
										if (packetHolder.packet.getSize() > 0)
										{
											int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
											// The first codec seen is recorded; a different one
											// later sets doReset. For example, with audioCodec 10
											// and a packet of codec 2, the transcoder is reset,
											// which sets audioCodec back to -1 so the next audio
											// packet records the new codec.
											if (info.audioCodec < 0)
												info.audioCodec = audioCodec;
											else if (info.audioCodec != audioCodec)
												doReset = true;
										}
									}
									else if (packetType == 9)
									{
										if (packetHolder.packet.getSize() > 0)
										{
											int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
											if (info.videoCodec < 0)
												info.videoCodec = videoCodec;
											else if (info.videoCodec != videoCodec)
												doReset = true;
										}
									}

									if (doReset)
										this.resetTranscoder(liveStreamTranscoder, info);

									// Handles at most one pending flag per packet, matching this
									// packet's type. The flag is cleared first and set again when
									// the packet is empty or a needed config packet cannot be
									// found, so the check repeats on the next packet.
									AMFPacket myPacket = null;
									if (info.audioConfigPending || info.videoConfigPending)
									{
										if (info.audioConfigPending && packetType == 8)
										{
											info.audioConfigPending = false;
											if (packetHolder.packet.getSize() <= 0)
											{
												info.audioConfigPending = true;
											}
											else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10)
											{
												if (!FLVUtils.isAudioCodecConfig(packetHolder.packet))
												{
													// Looks up the stored config that applies at this
													// packet's absolute timecode.
													myPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
													if (myPacket == null)
														info.audioConfigPending = true;
												}
											}
										}
										else if (info.videoConfigPending && packetType == 9)
										{
											info.videoConfigPending = false;
											if (packetHolder.packet.getSize() <= 0)
											{
												info.videoConfigPending = true;
											}
											else
											{
												int videoType = FLVUtils.getVideoCodec(packetHolder.packet);
												// FLV video codec 7 is AVC; 12 is handled the same
												// way.
												if (videoType == 7 || videoType == 12)
												{
													if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
													{
														myPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
														if (myPacket == null)
															info.videoConfigPending = true;
													}
												}
											}
										}
									}

									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();

									if (myPacket != null)
									{
										// send a copy of the codec config packet stamped with the current packet's timecode
										AMFPacket packet = new AMFPacket(myPacket.getType(), myPacket.getSrc(), myPacket.getSize());
										packet.setAbsTimecode(packetHolder.packet.getAbsTimecode());
										packet.addData(myPacket.getData(), 0, myPacket.getSize());
										if (licenseHolder != null && licenseHolder.isValid())
											liveStreamTranscoder.handlePacket(stream, packet);
									}

									// The media packet is sent after any injected config, so the
									// transcoder receives the config first.
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
								}
								else if (packetHolder.type == COMMAND_ONMETADATA)
								{
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
								}
								else if (packetHolder.type == COMMAND_RESETSTREAM)
								{
									this.resetTranscoder(liveStreamTranscoder, info);
								}
								else if (packetHolder.type == COMMAND_CLOSE)
								{
									// The info is reset before the license check, so codecs are
									// relearned even when close() is skipped; a failure is logged
									// and the remaining transcoders still get the command.
									try
									{
										info.reset();
										LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
										if (licenseHolder != null && licenseHolder.isValid())
											liveStreamTranscoder.close(stream);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("", 1198 / 239), e);
									}
								}
								else if (packetHolder.type == COMMAND_SHUTDOWN)
								{
									// Records license validity before the license is released
									// below; the final shutdown step uses it.
									boolean isValid = false;

									try
									{
										info.reset();
										LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
										if (licenseHolder != null && licenseHolder.isValid())
											isValid = true;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("", 17 * 21), e);
									}

									// release the license held by this transcoder and verify the license data
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null)
									{
										try
										{
											IApplicationInstance appInstance2 = stream.getStreams().getAppInstance();
											int tempPermType = 1;
											// Builds a byte array from ModuleConnect.lc, with byte
											// i XORed with user1[(i + 11) % user1.length]; for a
											// 16-byte user1, byte 0 uses index 11 and byte 5 uses
											// index 0.
											BigInteger user = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals(-7 - 22, ""));
											BigInteger key = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", -25 - 25));
											byte[] user1 = user.toByteArray();
											byte[] key1 = key.toByteArray();
											byte[] license = null;
											license = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);

											for (int i = 0; i < license.length; i++)
											{
												license[i] ^= user1[(i + 11) % user1.length];
											}
											// The counter disconnect runs while holding the
											// server's license counter for the same type.
											synchronized (Server.getInstance().getLicenseCounter(tempPermType))
											{
												((ApplicationInstance) appInstance2).getLicenseCounter(tempPermType).disconnect(licenseHolder, license);
											}
											byte[] install = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, install, 0, ModuleConnect.lc.length);
											// Recomputes the array with user1 and then key1 at
											// offset 8 and compares it byte by byte with the array
											// passed above; at the first difference it logs the
											// indices, lengths and values and ends the JVM with
											// status 1.
											for (int i = 0; i < ModuleConnect.lc.length; i++)
											{
												byte t0 = install[i];
												byte t1 = install[i] ^= user1[(i + 11) % user1.length];
												byte t2 = install[i] ^= key1[(i + 8) % key1.length];
												if (license[i] != install[i])
												{
													WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 57 + 119) + i + JSON.endsWith("", 33 * 7) + license[i] + JSON.endsWith("", 5 * 49) + install[i] + JSON.endsWith("", 120 + 48) + t0 + "" + t1 + "" + t2
															+ "" + JSON.endsWith("", 41 * 19) + user1.length + "" + key1.length + Base64.equals(883 / 224, "")
															+ license.length + "" + ModuleConnect.lc.length + "" + install.length + "");
													System.exit(1);
												}
											}
										}
										catch (Exception e)
										{
										}
									}

									try
									{
										// Derives the same kind of array to unregister the
										// transcoder from the server, then checks it against one
										// built with key1 at offset 13, again ending the JVM on
										// the first differing byte.
										BigInteger user = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals(1110 / 213, ""));
										BigInteger key = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals(36 - 30, ""));
										byte[] user1 = user.toByteArray();
										byte[] key1 = key.toByteArray();
										byte[] license = null;
										license = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);

										for (int i = 0; i < license.length; i++)
										{
											license[i] ^= user1[(i + 11) % user1.length];
										}

										Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, license);

										if (license != null)
										{
											byte[] install = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, install, 0, ModuleConnect.lc.length);
											for (int i = 0; i < ModuleConnect.lc.length; i++)
											{
												install[i] ^= user1[(i + 11) % user1.length];
												install[i] ^= key1[(i + 13) % key1.length];
												if (install[i] != license[i])
												{
													WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.equals(33 * 49, "") + license[i] + "" + install[i]);
													System.exit(1);
												}
											}
										}
									}
									catch (Exception e)
									{
									}

									try
									{
										// Shuts down and notifies the application only if the
										// license was valid at the start of this command.
										if (isValid)
										{
											liveStreamTranscoder.shutdown(stream);
											stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
										}

									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.endsWith("", 51 + 57), e);
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						// A failure on one item is logged and the loop moves on to the next item.
						WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("", 49 - -60), e);
					}
				}
			}
			catch (Exception e)
			{
				// Reached only if something outside the per-item try throws; the inner loop
				// restarts and cycleCount keeps counting.
				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.endsWith("", 37 * 19), e);
			}
		}

	}

	/**
	 * Shared by codec changes and the reset command; the info is always cleared, but resetStream
	 * is called only when the license is valid.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo info)
	{
		info.reset();
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
	}
}
