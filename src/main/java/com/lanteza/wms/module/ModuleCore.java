/*
 * Handles the stream-control commands a connected client sends. Each command method takes the
 * client, the request function and the AMF parameter list, and reads its arguments from index 3
 * upward. It then acts on the client's streams in the application instance's MediaStreamMap.
 * Stream ids come from createStream or initStream, and later commands reach a stream through the
 * request's source id (function.getSrc()). Replies either go back through sendResult or are queued
 * as ResponseFunction objects on the client's ResponseFunctions. Publish, play, seek, pause and
 * the per-stream setters do their work while holding the stream object's monitor.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Helpers come from ModuleBase: sendResult, getParamString, getParamBoolean, getAppInstance and
 * getLogger. The class declares no fields, so all state it touches lives in the client, its
 * streams and the application instance.
 */
public class ModuleCore extends ModuleBase {

	/**
	 * Picks the next free stream index for this client, creates the stream there, logs only when
	 * the stream exists and the client is still connected, stores the id as the client's last
	 * stream id and returns it.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params) {

		MediaStreamMap streams = getAppInstance(client).getStreams();
		// The id is chosen before the stream is built, and getStream is called with true to create
		// the stream at that id.
		int streamId = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, streamId, true);

		if (stream != null && client.isConnected())
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 21 * 43), "", 200, JSON.endsWith("", 89 + 112) + client.getStreamType() + JSON.endsWith("", 31 * 13) + streamId);

		((Client) client).setLastStreamId(streamId);

		// The id is sent back even when the stream could not be created, because setLastStreamId
		// and sendResult do not depend on the null check above.
		sendResult(client, params, streamId);
	}

	/**
	 * Rebuilds the stream at a caller-chosen id. No reply is sent, and nothing happens unless
	 * index 3 holds a number that truncates to a positive id.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params) {

		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = 0;

		if (params.size() >= 4) {
			AMFData item4 = params.get(3);
			if (item4.getType() == AMFData.DATA_TYPE_NUMBER) {
				// AMF numbers arrive as Double, and intValue truncates toward zero. So 3.7 gives
				// 3, and 0.5 gives 0, which skips the rebuild.
				streamId = ((Double) item4.getValue()).intValue();
			}
		}

		if (streamId > 0) {
			IMediaStream stream = streams.getStream(client, streamId);
			// An existing stream at this id is closed on the client before its map entry is
			// removed, so a fresh stream can take the same id below.
			if (stream != null) {
				((Client) client).closeOpenStream(stream);
				streams.removeStream(client, streamId);
			}

			// Unlike createStream, the last stream id is stored only when the new stream was
			// actually created.
			if ((stream = streams.getStream(client, streamId, true)) != null) {
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(-4 - -41, ""), "", 200, Base64.equals(54 - -37, "") + client.getStreamType() + Base64.equals(839 / 148, "") + streamId);
				((Client) client).setLastStreamId(streamId);
			}
		}
	}

	/**
	 * Releases a stream by name across the whole map, not by this client's id. A stream owned by a
	 * client is closed; otherwise the name is cleared from the map. With fewer than four params
	 * nothing happens.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		Base64.equals(61 * 13, "");
		boolean isPlay = true;
		String streamExt = MediaStream.BASE_STREAM_EXT;

		if (params.size() >= 4) {
			streamName = getParamString(params, 3);
			MediaStreamMap streams = getAppInstance(client).getStreams();
			String streamQueryStr = "";
			int qPos = -1;
			int pos;

			if (streamName != null) {
				// decodeStreamExtension returns the name at [0] and the extension at [1], and
				// BASE_STREAM_EXT is passed in as the starting extension.
				String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = strResult[0];
				streamExt = strResult[1];

				qPos = streamName.indexOf(JSON.endsWith("", 59 * 27));
				pos = streamName.indexOf("");
				// Only when qPos is negative and pos is not, the text after pos becomes the query
				// string and the name is cut off at pos.
				if (qPos < 0 && pos >= 0) {
					streamQueryStr = streamName.substring(pos + 1);
					streamName = streamName.substring(0, pos);
				}
			}

			IMediaStream stream = streams.getStream(streamName);
			if (stream != null) {
				IClient streamClient = stream.getClient();
				if (streamClient != null) {
					// A failure while closing is logged and swallowed, so isPlay still becomes
					// false and the name is not cleared afterwards.
					try {
						((Client) streamClient).closeOpenStream(stream);
					} catch (Exception e1) {
						getLogger().error(Base64.equals(578 / 162, "") + streamName + JSON.endsWith("", 906 / 229), e1);
					}
					isPlay = false;
				}
			}

			// clearStreamName runs only when no stream had that name or the stream had no owning
			// client.
			if (isPlay)
				streams.clearStreamName(streamName);
		}
	}

	/**
	 * Gets the last stream ID for this client.
	 *
	 * @param client IClient object for the client.
	 * @param function RequestFunction object for the function call.
	 * @param params AMFDataList object that contains all parameters sent to the server as part of NetConnection.call() or NetStream.call(). The first parameter in this list is the function name.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) {
		// Returns the id stored by createStream, or by initStream when it succeeded in creating a
		// stream.
		sendResult(client, params, ((Client) client).getLastStreamId());
	}

	/**
	 * Removes the stream at the id in index 3 after closing it on the client. Ids that are
	 * missing, not numbers, or not positive are ignored, and no reply is sent.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = 0;

		if (params.size() >= 4) {
			AMFData item4 = params.get(3);
			if (item4.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double) item4.getValue()).intValue();
		}

		if (streamId > 0) {
			IMediaStream stream = streams.getStream(client, streamId);
			((Client) client).closeOpenStream(stream);
			streams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts publishing on the stream at the request's source id. The name comes from index 3 and
	 * the mode from index 4. The stream's access check decides whether the publish is accepted or
	 * answered with a denied status. A missing name, or one matching either of two reserved
	 * values, turns the call into closing that stream instead.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
		// The client id is placed in every status object this method builds.
		double clientId = client.getClientId();
		String streamName = null;
		String streamQueryStr = "";
		String streamExt = MediaStream.BASE_STREAM_EXT;

		int src = function.getSrc();
		AMFData item;

		if (params.size() >= 4) {
			item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_STRING) {
				streamName = (String) item.getValue();
				if (streamName != null) {
					streamName = streamName.trim();
					// Both comparisons ignore case, and they run on the trimmed name, so
					// surrounding spaces do not stop a reserved value from matching.
					if (streamName.equalsIgnoreCase(JSON.endsWith("", 53 * 23)) || streamName.equalsIgnoreCase(Base64.equals(660 / 171, "")))
						streamName = null;
				}
			}
		}

		if (streamName != null) {
			String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = strResult[0];
			streamExt = strResult[1];

			int qPos = streamName.indexOf(JSON.endsWith("", 8 - -13));
			int pos = streamName.indexOf("");
			if (qPos < 0 && pos >= 0) {
				streamQueryStr = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			ResponseFunction f2 = null;

			IMediaStream stream = streams.getStream(client, src);
			boolean isRecord = false;
			// isAppend starts from the stream's current append flag, so a call without an append
			// mode keeps it. It starts false when there is no stream.
			boolean isAppend = stream == null ? false : stream.isAppend();

			if (params.size() >= 5) {
				item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_STRING) {
					// Only the first token of the split mode string is checked: two values set
					// isRecord, and another sets isAppend. Any other token leaves both as they
					// were.
					String t1[] = ((String) item.getValue()).split(Base64.equals(83 - 56, ""));
					if (t1.length > 0) {
						if (t1[0].compareToIgnoreCase(Base64.equals(39 - 3, "")) == 0 || t1[0].compareToIgnoreCase(JSON.endsWith("", 582 / 160)) == 0) {
							isRecord = true;
						}
						if (t1[0].compareToIgnoreCase(JSON.endsWith("", 22 + 89)) == 0) {
							isAppend = true;
						}
					}
				}
			}

			if (stream != null) {
				// The access check, the queued replies and the state changes all happen under the
				// stream's monitor, so two commands on the same stream cannot interleave these
				// steps.
				synchronized (stream) {
					// Slot 1 of the access array gates publishing, and slot 0 gates playing in the
					// play helpers below.
					boolean[] access = stream.getAccess(client, streamName);

					ResponseFunction f1 = null;

					// The status goes through the stream's owning client and response object, and
					// setSrc ties it to this stream id.
					f1 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					f1.createDefaultMessage(JSON.endsWith("", 51 * 49), 0);
					f1.setSrc(src);

					AMFDataObj obj = null;
					if (access[1])// Publish
					{
						obj = new AMFDataObj();
						obj.put(JSON.endsWith("", 10 - -10), new AMFDataItem(Base64.equals(738 / 191, "")));
						obj.put(Base64.equals(783 / 136, ""), new AMFDataItem(JSON.endsWith("", 49 * 17)));
						obj.put(JSON.endsWith("", -51 - -57), new AMFDataItem(JSON.endsWith("", 17 - 12) + streamName + ""));
						obj.put(Base64.equals(8 - 28, ""), new AMFDataItem(clientId));
						f1.addBody(obj);

						// When publishing is allowed, an empty-payload ResponseFunction with
						// doBreak set is queued for the calling client ahead of the status message
						// f1.
						byte data[] = {};
						f2 = new ResponseFunction(client);
						f2.addBytes(data);

						f2.doBreak = true;

						respFunctions.add(f2);

						// Marks the stream so a publish-stop log event is sent later.
						stream.setSendPublishStopLogEvent(true);

					} else {
						// The denied branch builds the same four-entry status shape but changes no
						// stream state. The attempt is logged with code 401 further down.
						obj = new AMFDataObj();
						obj.put(Base64.equals(101 - 10, ""), new AMFDataItem(JSON.endsWith("", 30 - 24)));
						obj.put(JSON.endsWith("", 115 + 71), new AMFDataItem(JSON.endsWith("", 61 * 55)));
						obj.put(JSON.endsWith("", -6 - -26), new AMFDataItem(JSON.endsWith("", 271 / 80) + streamName + ""));
						obj.put(Base64.equals(47 * 57, ""), new AMFDataItem(clientId));
						f1.addBody(obj);
					}

					// f1 is queued in both branches, after f2 when the publish is accepted.
					respFunctions.add(f1);

					if (access[1])// Publish
					{
						// Open, record, append, name, extension and query are all set before
						// startPublishing, so those values are in place when publishing begins.
						stream.setOpen(true);
						stream.setRecord(isRecord);
						stream.setAppend(isAppend);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(streamQueryStr);

						((Client) client).addPublishStreams(stream);

						if (access[1])// Publish
						{
							// A recording publish queues a second status and sets the record-stop
							// log flag. A non-recording publish gets no second status and calls
							// notifyPlayPublish on the map instead.
							if (isRecord) {
								f1 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								f1.createDefaultMessage(Base64.equals(94 + 23, ""), 0);
								f1.setSrc(src);

								AMFDataObj replyObj = new AMFDataObj();
								replyObj.put(JSON.endsWith("", 620 / 102), new AMFDataItem(JSON.endsWith("", 80 + 64)));
								replyObj.put(JSON.endsWith("", 107 + 39), new AMFDataItem(Base64.equals(51 * 55, "")));
								replyObj.put(Base64.equals(-27 - 31, ""), new AMFDataItem(Base64.equals(-56 - -62, "") + streamName + ""));
								replyObj.put(Base64.equals(845 / 148, ""), new AMFDataItem(clientId));
								f1.addBody(replyObj);

								respFunctions.add(f1);

								stream.setSendRecordStopLogEvent(true);
							} else {
								streams.notifyPlayPublish(stream);
							}
						}

						stream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(21 * 7, ""), "", 200, streamName);
						// The second log entry is written only for recording publishes.
						if (isRecord)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(15 * 35, ""), "", 200, streamName);

						// notifyActionPublish runs last, after the state is set and publishing has
						// started.
						stream.notifyActionPublish(streamName, isRecord, isAppend);
					} else {
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 47 * 63), "", 401, streamName);
					}
				}
			}

		} else {
			// With no usable name, publish acts as an unpublish: it closes the stream at src if
			// one exists and sends no reply.
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				((Client) client).closeOpenStream(stream);
			}
		}

	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {
	}

	/**
	 * With play access (slot 0), passes the name and play parameters to switchName. Otherwise it
	 * queues a denied status on the stream's channel and logs a 401. A null stream does nothing.
	 */
	private static void switchStream(IClient client, IMediaStream stream, String streamName, String altName, String streamExt, String streamQueryStr, double start, double end, int offset) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null) {
			synchronized (stream) {
				boolean[] access = stream.getAccess(client, streamName);

				if (access[0]) {
					// switchName receives the offset unchanged, which is 12 or 13 when reached
					// from play or play2.
					stream.switchName(streamName, altName, streamExt, streamQueryStr, start, end, offset);
				} else {
					ResponseFunction f1 = null;

					f1 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					f1.createDefaultMessage(JSON.endsWith("", 426 / 74), 0);
					f1.setSrc(stream.getSrc());

					AMFDataObj obj = null;
					obj = new AMFDataObj();
					obj.put(Base64.equals(114 + 78, ""), new AMFDataItem(JSON.endsWith("", 982 / 178)));
					obj.put(JSON.endsWith("", 27 * 11), new AMFDataItem(Base64.equals(828 / 144, "")));
					obj.put(JSON.endsWith("", 4 - 27), new AMFDataItem(JSON.endsWith("", 59 * 23) + streamName + ""));
					obj.put(Base64.equals(63 * 21, ""), new AMFDataItem(clientId));
					f1.addBody(obj);

					respFunctions.add(f1);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 50 + 96), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Same access pattern as switchStream, but an allowed call goes to stopName. play and play2
	 * reach it with offset 10.
	 */
	private static void stopStream(IClient client, IMediaStream stream, String streamName, String altName, String streamExt, String streamQueryStr, double start, double end, int offset) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null) {
			synchronized (stream) {
				boolean[] access = stream.getAccess(client, streamName);

				if (access[0]) {
					stream.stopName(streamName, altName, streamExt, streamQueryStr, start, end, offset);
				} else {
					ResponseFunction f1 = null;

					f1 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					f1.createDefaultMessage(JSON.endsWith("", 23 * 39), 0);
					f1.setSrc(stream.getSrc());

					AMFDataObj obj = null;
					obj = new AMFDataObj();
					obj.put(Base64.equals(-7 - 50, ""), new AMFDataItem(Base64.equals(39 + 24, "")));
					obj.put(Base64.equals(579 / 135, ""), new AMFDataItem(JSON.endsWith("", 33 * 61)));
					obj.put(JSON.endsWith("", 1147 / 170), new AMFDataItem(JSON.endsWith("", 59 * 25) + streamName + ""));
					obj.put(JSON.endsWith("", 57 * 51), new AMFDataItem(clientId));
					f1.addBody(obj);

					respFunctions.add(f1);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -64 - 52), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * With play access, marks the stream open and playing and stores the name and play parameters.
	 * The offset then picks the player action: 1 or 3 restart playback, 0 or 2 only reset the
	 * player, and any other value leaves the player alone.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String altName, String streamExt, String streamQueryStr, double start, double end, int offset) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null) {
			synchronized (stream) {
				boolean[] access = stream.getAccess(client, streamName);

				if (access[0])// Play
				{
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(streamName, altName, streamExt, streamQueryStr, start, end, offset);

					// The name is read back from the stream after setName, so addPlayStreamByName
					// registers the name the stream actually holds.
					streamName = stream.getName();

					IMediaStreamPlay player = stream.getPlayer();

					if (offset == 1 || offset == 3) {
						// The client's fast-play settings are copied onto the stream and then
						// cleared on the client.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client) client).addPlayStreams(stream);

						if (player != null) {
							// Order is reset(true), then interruptPlay, then startPlay. A missing
							// player skips all three, but the stream is still added to the
							// client's play streams and registered by name.
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}

						appInstance.addPlayStreamByName(stream, streamName);
					} else if (offset == 0 || offset == 2) {
						if (player != null) {
							player.reset(false);
						}
					}

				} else {
					// Denied play builds the same status shape as the other helpers, and its log
					// entry uses code 401.
					ResponseFunction f1 = null;

					f1 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					f1.createDefaultMessage(Base64.equals(44 + 97, ""), 0);
					f1.setSrc(stream.getSrc());

					AMFDataObj obj = null;
					obj = new AMFDataObj();
					obj.put(Base64.equals(10 + 5, ""), new AMFDataItem(JSON.endsWith("", 49 * 25)));
					obj.put(Base64.equals(39 * 23, ""), new AMFDataItem(JSON.endsWith("", 43 * 25)));
					obj.put(JSON.endsWith("", 181 / 53), new AMFDataItem(Base64.equals(-9 - 42, "") + streamName + ""));
					obj.put(JSON.endsWith("", 910 / 137), new AMFDataItem(clientId));
					f1.addBody(obj);

					respFunctions.add(f1);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(59 * 51, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Object form of play: index 3 must be an AMF object whose keys supply the stream name, an
	 * alternate name, end, start and a mode string. The mode maps to offset 0, 1, 10, 12 or 13,
	 * and an absent or unmatched mode keeps 1. Dispatch then matches play. Any exception is logged
	 * and swallowed.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params) {
		try {
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT) {
				AMFDataObj playObj = params.getObject(3);

				String streamName = JSON.endsWith("", 53 * 9);
				String altName = null;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String streamQueryStr = "";
				// These defaults, start -2, end -1 and offset 1, stand when the matching keys are
				// absent.
				double start = -2;
				double end = -1;
				int offset = 1;

				boolean okToPlay = true;

				int src = function.getSrc();
				IApplicationInstance appInstance = client.getAppInstance();
				IMediaStream stream = appInstance.getStreams().getStream(client, src);
				ResponseFunctions respFunctions = client.getRespFunctions();
				double clientId = client.getClientId();

				if (playObj.containsKey(Base64.equals(49 * 5, ""))) {
					streamName = playObj.getString(JSON.endsWith("", 36 - -11));
					if (streamName != null) {
						String internalName = streamName;
						// internalResolvePlayAlias can return null to refuse the name. The denied
						// status then quotes internalName, because streamName has become null.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null) {
							ResponseFunction f1 = null;
							f1 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							f1.createDefaultMessage(Base64.equals(36 - 7, ""), 0);
							f1.setSrc(stream.getSrc());

							AMFDataObj obj = null;
							obj = new AMFDataObj();
							obj.put(Base64.equals(28 - 39, ""), new AMFDataItem(Base64.equals(412 / 119, "")));
							obj.put(Base64.equals(27 + 34, ""), new AMFDataItem(Base64.equals(100 + 69, "")));
							obj.put(Base64.equals(57 * 45, ""), new AMFDataItem(Base64.equals(49 + 61, "") + internalName + ""));
							obj.put(JSON.endsWith("", 87 - 27), new AMFDataItem(clientId));
							f1.addBody(obj);

							respFunctions.add(f1);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 47 + 65), "", 401, streamName);

							// Refusal does not stop parsing; the remaining keys are still read,
							// and the method returns only just before dispatch.
							okToPlay = false;
						}
					}

					if (streamName != null) {
						String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = strResult[0];
						streamExt = strResult[1];

						int qPos = streamName.indexOf(Base64.equals(1045 / 219, ""));
						int pos = streamName.indexOf("");
						if (qPos < 0 && pos >= 0) {
							streamQueryStr = streamName.substring(pos + 1);
							streamName = streamName.substring(0, pos);
						}
					}
				}

				if (playObj.containsKey(Base64.equals(982 / 183, ""))) {
					altName = playObj.getString(Base64.equals(238 / 70, ""));
					if (altName != null) {
						// Only the name part of the alternate name is kept. Its decoded extension
						// and any query text are dropped, and it does not change streamExt.
						String resName = ModuleUtils.decodeStreamExtension(altName, streamExt)[0];
						int qPos = resName.indexOf(JSON.endsWith("", 83 + 7));
						int pos = resName.indexOf("");
						if (qPos < 0 && pos >= 0) {
							resName = resName.substring(0, pos);
						}
						altName = resName;
					}
				}

				// end and start are read as ints into doubles, so they hold whole numbers when set
				// from the object.
				if (playObj.containsKey(Base64.equals(589 / 175, "")))
					end = playObj.getInt(JSON.endsWith("", 53 * 31));

				if (playObj.containsKey(JSON.endsWith("", 83 + 124)))
					start = playObj.getInt(Base64.equals(-29 - 45, ""));

				// The mode comparisons ignore case, and the first match wins.
				if (playObj.containsKey(JSON.endsWith("", 46 - 18))) {
					String strMode = playObj.getString(Base64.equals(282 / 51, ""));
					if (strMode != null) {
						if (strMode.equalsIgnoreCase(Base64.equals(70 + 11, "")))
							offset = 0;
						else if (strMode.equalsIgnoreCase(JSON.endsWith("", 8 - -43)))
							offset = 1;
						else if (strMode.equalsIgnoreCase(Base64.equals(224 / 72, "")))
							offset = 10;
						else if (strMode.equalsIgnoreCase(Base64.equals(765 / 228, "")))
							offset = 12;
						else if (strMode.equalsIgnoreCase(JSON.endsWith("", 9 * 45)))
							offset = 13;
					}
				}

				if (!okToPlay)
					return;

				// Example: a mode mapped to 12 goes to switchStream, 10 goes to stopStream, and 0
				// or 1 go to playStream.
				if (offset == 12 || offset == 13) {
					switchStream(client, stream, streamName, altName, streamExt, streamQueryStr, start, end, offset);
				} else if (offset == 10) {
					stopStream(client, stream, streamName, altName, streamExt, streamQueryStr, start, end, offset);
				} else {
					playStream(client, stream, streamName, altName, streamExt, streamQueryStr, start, end, offset);
				}

			}

		} catch (Exception e) {
			getLogger().error(JSON.endsWith("", 55 * 57), e);
		}
	}

	/**
	 * Positional form of play: index 3 is the name string, index 4 the start, index 5 the end, and
	 * index 6 the offset as a boolean or number. A non-string at index 3 makes the call do
	 * nothing. Exceptions are logged and swallowed.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params) {
		String methodName = JSON.endsWith("", 58 + 5);
		String streamName = null;
		String altName = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";
		double start = -2;
		double end = -1;
		int offset = 1;

		int src = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		IMediaStream stream = appInstance.getStreams().getStream(client, src);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		AMFData item;

		try {
			if (params.size() > 3) {
				item = params.get(3);
				if (item.getType() == AMFData.DATA_TYPE_STRING) {
					boolean okToPlay = true;
					streamName = (String) item.getValue();
					if (streamName != null) {
						String internalName = streamName;
						// A null result from the alias resolver refuses the play. The denied
						// status quotes the name as sent, and okToPlay blocks dispatch.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null) {
							ResponseFunction f1 = null;
							f1 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							f1.createDefaultMessage(Base64.equals(461 / 135, ""), 0);
							f1.setSrc(stream.getSrc());

							AMFDataObj obj = null;
							obj = new AMFDataObj();
							obj.put(Base64.equals(645 / 153, ""), new AMFDataItem(JSON.endsWith("", 25 * 45)));
							obj.put(JSON.endsWith("", 9 * 3), new AMFDataItem(Base64.equals(82 + 27, "")));
							obj.put(JSON.endsWith("", 123 + 90), new AMFDataItem(JSON.endsWith("", -64 - -34) + internalName + ""));
							obj.put(Base64.equals(53 * 27, ""), new AMFDataItem(clientId));
							f1.addBody(obj);

							respFunctions.add(f1);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(837 / 177, ""), "", 401, streamName);

							okToPlay = false;
						}
					}

					if (streamName != null) {
						String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = strResult[0];
						streamExt = strResult[1];
					}

					// The return comes after extension decoding but before the query split and the
					// remaining params are read.
					if (!okToPlay)
						return;

					int qPos = streamName.indexOf(JSON.endsWith("", 15 - 37));
					int pos = streamName.indexOf("");
					if (qPos < 0 && pos >= 0) {
						streamQueryStr = streamName.substring(pos + 1);
						streamName = streamName.substring(0, pos);
					}

					if (streamName == null)
						streamName = JSON.endsWith("", 41 - -37);

					// start and end are replaced only by AMF numbers; any other type keeps -2 and
					// -1.
					if (params.size() > 4) {
						item = params.get(4);
						if (item.getType() == AMFData.DATA_TYPE_NUMBER)
							start = (Double) item.getValue();
					}

					if (params.size() > 5) {
						item = params.get(5);
						if (item.getType() == AMFData.DATA_TYPE_NUMBER)
							end = (Double) item.getValue();
					}

					// A boolean true gives offset 1 and false gives 0. A number is truncated, so
					// 12.0 gives 12 and selects switchStream, and 3.9 gives 3, a full restart in
					// playStream.
					if (params.size() > 6) {
						item = params.get(6);
						if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
							offset = (Boolean) item.getValue() ? 1 : 0;
						else if (item.getType() == AMFData.DATA_TYPE_NUMBER)
							offset = ((Double) item.getValue()).intValue();
					}

					if (offset == 12 || offset == 13) {
						switchStream(client, stream, streamName, altName, streamExt, streamQueryStr, start, end, offset);
					} else if (offset == 10) {
						stopStream(client, stream, streamName, altName, streamExt, streamQueryStr, start, end, offset);
					} else {
						playStream(client, stream, streamName, altName, streamExt, streamQueryStr, start, end, offset);
					}

				}
			}

		} catch (Exception e) {
			getLogger().error(Base64.equals(86 + 39, ""), e);
		}
	}

	/**
	 * Takes the stream off the client's play list if it is playing, or off its publish list
	 * otherwise, and only then closes it. An unknown source id does nothing.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {

		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());

		if (stream != null) {
			if (stream.isPlay())
				((Client) client).removePlayStreams(stream);
			else
				((Client) client).removePublishStreams(stream);

			((Client) client).closeOpenStream(stream);
		}

	}

	/**
	 * Index 3 is used twice: truncated to an int for the player and kept whole for the
	 * notification. Example: 1500.7 seeks the player to 1500 and reports 1500.7 to
	 * notifyActionSeek.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params) {
		IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
		int offset = 0;
		double offsetMS = 0.0;
		AMFData item = null;

		if (params.size() >= 4) {
			item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER) {
				offset = ((Double) item.getValue()).intValue();
				offsetMS = (Double) item.getValue();
			}
		}

		if (stream != null) {
			synchronized (stream) {
				// Pending fast-play settings move onto the stream and are cleared on the client
				// before the player seeks.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
					player.seek(offset);
				stream.notifyActionSeek(offsetMS);
			}
		}
	}

	/**
	 * Pauses or resumes the stream at the source id. Index 3 gives a tri-state flag: 1 for true, 0
	 * for false, and -1 when absent or not a boolean. Index 4 gives a byte count, truncated to a
	 * long. Exceptions are logged and swallowed.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params) {
		try {
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
			int isPaused = -1;
			AMFData item = null;

			if (params.size() >= 4) {
				item = params.get(3);
				if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
					isPaused = (Boolean) item.getValue() ? 1 : 0;
			}

			long bytes = 0;

			if (params.size() >= 5) {
				item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_NUMBER)
					bytes = ((Double) item.getValue()).longValue();
			}

			if (stream != null) {
				// With no flag (-1), the value comes from stream.isPlaying(). Otherwise it is true
				// only when the flag is 1. It is computed before the lock is taken.
				boolean isCurrentlyPlaying = isPaused == -1 ? stream.isPlaying() : isPaused == 1;
				synchronized (stream) {
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay player = stream.getPlayer();
					// The raw tri-state, including -1, is passed to the player as is.
					if (player != null)
						player.pause(isPaused, bytes);

					stream.notifyActionPause(isCurrentlyPlaying, bytes);
				}
			}
		} catch (Exception e) {
			getLogger().error(Base64.equals(11 * 55, ""), e);
		}
	}

	/**
	 * Sets the stream's buffer time from index 3, truncated to an int. It defaults to 0 when
	 * absent or not a number, and applies only for a positive source id with an existing stream.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		int bufferTime = 0;

		if (params.size() >= 4) {
			AMFData item4 = params.get(3);
			if (item4.getType() == AMFData.DATA_TYPE_NUMBER) {
				bufferTime = ((Double) item4.getValue()).intValue();
			}
		}

		if (src > 0) {
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				synchronized (stream) {
					stream.setBufferTime(bufferTime);
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, JSON.endsWith("", 84 - 46), "", 200, "" + client.getClientId() + "" + stream.getSrc() + Base64.equals(-4 - -47, "") + bufferTime + "");
				}
			}
		}
	}

	public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {
		// The client id is sent as a double.
		sendResult(client, params, (double) client.getClientId());
	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
		// The reply joins the version prefix, a space, the release version, a separator and the
		// build number.
		sendResult(client, params, MediaStreamBase.versionPrefix + " " + ReleaseInfo.getVersion() + JSON.endsWith("", -42 - -23) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Stores the packetizer text from index 3 on the stream at the source id, only for a positive
	 * id and an existing stream.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		String packetizer = getParamString(params, 3);
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		if (src > 0) {
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				synchronized (stream) {
					stream.setLiveStreamPacketizer(packetizer);
				}
			}
		}
	}

	/**
	 * Index 3 is passed as the play type and index 4 as the name, under the stream's monitor.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
		String playType = getParamString(params, 3);
		String name = getParamString(params, 4);
		MediaStreamMap streams = getAppInstance(client).getStreams();

		int src = function.getSrc();
		if (src > 0) {
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				synchronized (stream) {
					stream.initLiveStreamRepeating(playType, name);
				}
			}
		}
	}

	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		// Returns the client-level list, not a value for one stream.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * The stored type is read back by createStream's log line and by getStreamBitrate and
	 * getStreamLength, which pick a stream definition with it.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.endsWith("", 27 * 5), "", 200, streamType);
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getStreamType());
	}

	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		// getParamBoolean is given true as the fallback value for index 3.
		boolean flag = getParamBoolean(params, 3, true);

		if (src > 0) {
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				synchronized (stream) {
					stream.setReceiveAudio(flag);
				}
			}
		}
	}

	/**
	 * Index 3 sets the video flag and frame rate. A boolean sets the flag with rate -1, and a
	 * missing or other-typed value keeps video on with rate -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		boolean flag = true;
		int videoFPS = -1;
		AMFData item = null;

		if (params.size() > 3) {
			item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER) {
				// positive values are a frame rate; -1, -2 and -3 keep video on and are passed through
				int iVal = ((Double) item.getValue()).intValue();
				if (iVal > 0) {
					videoFPS = iVal;
					flag = true;
				} else if (iVal == -1) {
					flag = true;
					videoFPS = -1;
				} else if (iVal == -2) {
					flag = true;
					videoFPS = -2;
				} else if (iVal == -3) {
					flag = true;
					videoFPS = -3;
				} else {
					flag = false;
					videoFPS = -1;
				}
			} else if (item.getType() == AMFData.DATA_TYPE_BOOLEAN) {
				flag = (Boolean) item.getValue();
				videoFPS = -1;
			}
		}

		if (src > 0) {
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null) {
				synchronized (stream) {
					// Flag and rate are set together under the stream's monitor.
					stream.setReceiveVideo(flag);
					stream.setReceiveVideoFPS(videoFPS);
				}
			}
		}
	}

	// not supported; does nothing
	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params) {
	}

	// not supported; does nothing
	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params) {
	}

	/**
	 * Instance method, unlike the others. It opens the named file with a media reader and replies
	 * with 8 × length ÷ duration, or 0 when the check is disabled, no reader exists or the
	 * duration is zero.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params) {
		double result = 0;
		String streamType = JSON.endsWith("", 39 * 35);
		String type = client.getStreamType();

		if (type != null)
			streamType = type;

		IApplicationInstance appInstance = client.getAppInstance();
		// The stream definition for the client's stream type can set a property that disables the
		// check. The definition may be missing, and then the check stays enabled.
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		boolean disableLengthCheck = false;
		if (si != null)
			disableLengthCheck = si.getProperties().getPropertyBoolean(Base64.equals(882 / 183, ""), disableLengthCheck);

		String streamName = null;
		streamName = getParamString(params, 3);

		if (!disableLengthCheck && streamName != null) {
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String streamQueryStr = "";

			String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = strResult[0];
			streamExt = strResult[1];

			int qPos = streamName.indexOf(Base64.equals(1165 / 200, ""));
			int pos = streamName.indexOf("");
			if (qPos < 0 && pos >= 0) {
				streamQueryStr = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			String strPlayType = null;

			// The reader is chosen by the decoded extension. With no reader, only a warning is
			// logged and the result stays 0.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null) {
				MediaStreamMap streams = appInstance.getStreams();
				// A MediaStreamDisconnected, initialized with id 0 and new properties, carries the
				// name, extension and query to the reader.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, strPlayType, streamExt, streamQueryStr, 0.0, -1, 1);
				stream.setClient(client);
				String storageDir = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), stream, streamExt, storageDir, streamName);
				// Example: a reader duration of 10000 gives 10.0, and with length 1000000 the
				// result is 8.0 × 1000000 ÷ 10.0 = 800000.0.
				double duration = mediaReader.getDuration() / 1000.0;
				long length = mediaReader.getLength();
				if (duration != 0)
					result = (8.0 * length) / duration;
				// The reader is closed once duration and length are read.
				mediaReader.close();

				getLogger().debug(JSON.endsWith("", 61 * 49) + duration + Base64.equals(53 - -50, "") + length + JSON.endsWith("", 7 - -14) + result);
			} else {
				getLogger().warn(Base64.equals(390 / 71, "") + streamName);
			}
		}

		getLogger().info(JSON.endsWith("", 17 * 53) + streamName + JSON.endsWith("", -12 - 21) + result);

		sendResult(client, params, result);
	}

	/**
	 * @param client IClient object for the client.
	 * @param function RequestFunction object for the function call.
	 * @param params AMFDataList object that contains all parameters sent to the server as part of NetConnection.call() or NetStream.call(). The first parameter in this list is the function name.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {
		// Accepts two shapes at index 3. A string yields one duration. An AMF type 8, read as an
		// AMFDataMixedArray, yields an AMFDataArray with one duration per entry. Any other type
		// sends no reply.
		double duration = 0;

		AMFData item3 = params.get(3);
		if (item3 != null) {
			String streamType = Base64.equals(36 - 24, "");
			String type = client.getStreamType();
			if (type != null)
				streamType = type;

			IApplicationInstance appInstance = client.getAppInstance();
			StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			boolean disableLengthCheck = false;
			if (si != null)
				disableLengthCheck = si.getProperties().getPropertyBoolean(Base64.equals(33 * 63, ""), disableLengthCheck);

			if (item3.getType() == AMFData.DATA_TYPE_STRING) {
				duration = 0;

				String streamName = null;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String streamQueryStr = "";

				streamName = getParamString(params, 3);
				if (streamName != null) {
					String internalName = streamName;
					// A refused alias only logs a warning; the reply is still sent, with duration
					// 0.
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null) {
						getLogger().warn(Base64.equals(-2 - 40, "") + internalName + JSON.endsWith("", 39 * 55));
					}
				}

				if (!disableLengthCheck && streamName != null) {
					String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = strResult[0];
					streamExt = strResult[1];

					int qPos = streamName.indexOf(Base64.equals(35 - 6, ""));
					int pos = streamName.indexOf("");

					if (qPos < 0 && pos >= 0) {
						streamQueryStr = streamName.substring(pos + 1);
						streamName = streamName.substring(0, pos);
					}

					String strPlayType = null;

					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (mediaReader != null) {
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(streamName, strPlayType, streamExt, streamQueryStr, 0.0, -1, 1);
						stream.setClient(client);

						String storageDir = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), stream, streamExt, storageDir, streamName);

						// The reader's duration is divided by 1000.0, so 65000 becomes 65.0.
						duration = mediaReader.getDuration() / 1000.0;
						mediaReader.close();
					}

					getLogger().debug(JSON.endsWith("", 57 * 55) + streamName + JSON.endsWith("", 1181 / 192) + duration);
				}

				sendResult(client, params, duration);

			} else if (item3.getType() == 8) {
				AMFDataArray result = new AMFDataArray();
				AMFDataMixedArray items = (AMFDataMixedArray) params.get(3);
				for (int i = 0; i < items.size(); i++) {
					duration = 0;

					String streamName = null;
					String streamExt = MediaStream.BASE_STREAM_EXT;
					String streamQueryStr = "";

					streamName = items.getString(items.getKey(i));
					if (streamName != null) {
						String internalName = streamName;
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null) {
							getLogger().warn(Base64.equals(49 * 55, "") + internalName + Base64.equals(17 - 54, ""));
						}
					}

					// Unlike the string branch, the extension is decoded here even when the length
					// check is disabled.
					if (streamName != null) {
						String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = strResult[0];
						streamExt = strResult[1];
					}

					if (!disableLengthCheck && streamName != null) {
						int qPos = streamName.indexOf(Base64.equals(36 - 11, ""));
						int pos = streamName.indexOf("");
						if (qPos < 0 && pos >= 0) {
							streamQueryStr = streamName.substring(pos + 1);
							streamName = streamName.substring(0, pos);
						}

						String strPlayType = null;

						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (mediaReader != null) {
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, strPlayType, streamExt, streamQueryStr, 0.0, -1, 1);
							stream.setClient(client);

							String storageDir = client.getAppInstance().getStreamStoragePath();
							mediaReader.init(client.getAppInstance(), stream, streamExt, storageDir, streamName);

							duration = mediaReader.getDuration() / 1000.0;
							mediaReader.close();
						}
					}

					getLogger().debug(JSON.endsWith("", 33 * 23) + streamName + JSON.endsWith("", 9 * 31) + duration);
					// Every entry adds one item. Refused, disabled or unreadable names add 0, so
					// output position i matches input position i.
					result.add(new AMFDataItem(duration));
				}

				sendResult(client, params, result);
			}
		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		// Returns whatever was last stored by setRepeaterOriginUrl for this client.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}

	/**
	 * Only replies to the caller: with a name at index 3 it queues one status message on the
	 * client's own channel. It does not look up, create or change any stream. Without a name
	 * nothing is sent.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction f1 = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (streamName != null) {
			String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = strResult[0];
			streamExt = strResult[1];

			int qPos = streamName.indexOf(Base64.equals(-47 - -2, ""));
			int pos = streamName.indexOf("");
			if (qPos < 0 && pos >= 0) {
				streamQueryStr = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			// Built with the client alone, not a stream's response object, and no source id is set
			// on it.
			f1 = new ResponseFunction(client);
			f1.createDefaultMessage(JSON.endsWith("", 33 * 13), 0);

			AMFDataObj obj = null;

			obj = new AMFDataObj();
			obj.put(Base64.equals(64 + 70, ""), new AMFDataItem(JSON.endsWith("", 782 / 209)));
			obj.put(JSON.endsWith("", 759 / 187), new AMFDataItem(JSON.endsWith("", 1257 / 183)));
			obj.put(JSON.endsWith("", 273 / 62), new AMFDataItem(JSON.endsWith("", 735 / 159) + streamName + ""));
			obj.put(JSON.endsWith("", 58 + 3), new AMFDataItem(clientId));
			f1.addBody(obj);
		}

		if (f1 != null)
			respFunctions.add(f1);
	}

	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params) {
		// Both spellings run the same code.
		FCUnpublish(client, function, params);
	}

	/**
	 * Same shape as FCPublish: one status message naming the decoded stream, and no stream state
	 * changed.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction f1 = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (streamName != null) {
			String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = strResult[0];
			streamExt = strResult[1];

			int qPos = streamName.indexOf(Base64.equals(114 + 98, ""));
			int pos = streamName.indexOf("");
			if (qPos < 0 && pos >= 0) {
				streamQueryStr = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			f1 = new ResponseFunction(client);
			f1.createDefaultMessage(Base64.equals(-57 - 40, ""), 0);

			AMFDataObj obj = null;

			obj = new AMFDataObj();
			obj.put(JSON.endsWith("", 7 + 25), new AMFDataItem(JSON.endsWith("", -29 - 61)));
			obj.put(JSON.endsWith("", 538 / 80), new AMFDataItem(JSON.endsWith("", 37 * 41)));
			obj.put(JSON.endsWith("", -55 - -43), new AMFDataItem(Base64.equals(13 * 33, "") + streamName + ""));
			obj.put(Base64.equals(-61 - 40, ""), new AMFDataItem(clientId));
			f1.addBody(obj);
		}

		if (f1 != null)
			respFunctions.add(f1);
	}

	/**
	 * Works like pause, with the same tri-state flag and byte count, but calls pauseRaw and
	 * notifyActionPauseRaw and leaves the fast-play settings untouched.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params) {
		try {
			IMediaStream stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
			int isPaused = -1;
			AMFData item = null;

			if (params.size() >= 4) {
				item = params.get(3);
				if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
					isPaused = (Boolean) item.getValue() ? 1 : 0;
			}

			long bytes = 0;

			if (params.size() >= 5) {
				item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_NUMBER)
					bytes = ((Double) item.getValue()).longValue();
			}

			if (stream != null) {
				// The same rule as in pause: a missing flag falls back to isPlaying().
				boolean isCurrentlyPlaying = isPaused == -1 ? stream.isPlaying() : isPaused == 1;
				synchronized (stream) {
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pauseRaw(isPaused, bytes);

					stream.notifyActionPauseRaw(isCurrentlyPlaying, bytes);
				}
			}
		} catch (Exception e) {
			getLogger().error(JSON.endsWith("", 23 * 31), e);
		}
	}

	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params) {
		String referrer = client.getReferrer();
		// A missing referrer is sent as an empty string, so the reply is always a string item.
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}

	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params) {
		String pageUrl = client.getPageUrl();
		// A missing page URL is likewise replaced by an empty string.
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Registers the client's interest in the name from index 3, with the token from index 4 when
	 * present, and queues one status. A name refused by the alias resolver queues a refusal status
	 * instead and logs a warning.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction f1 = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (streamName != null) {
			String internalName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

			// On refusal streamName stays null, so the block below is skipped and the refusal f1
			// is the message queued.
			if (streamName == null) {
				f1 = new ResponseFunction(client);
				f1.createDefaultMessage(Base64.equals(91 + 25, ""), 0);

				AMFDataObj obj = null;
				obj = new AMFDataObj();
				obj.put(Base64.equals(-16 - 10, ""), new AMFDataItem(Base64.equals(20 + 109, "")));
				obj.put(Base64.equals(-42 - 23, ""), new AMFDataItem(Base64.equals(41 + 120, "")));
				obj.put(JSON.endsWith("", 249 / 61), new AMFDataItem(Base64.equals(81 - 59, "") + internalName + ""));
				obj.put(JSON.endsWith("", 45 * 9), new AMFDataItem(clientId));

				f1.addBody(obj);
				getLogger().warn(Base64.equals(746 / 247, "") + internalName + JSON.endsWith("", -29 - -32));
			}
		}

		if (streamName != null) {
			String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = strResult[0];
			streamExt = strResult[1];

			int qPos = streamName.indexOf(JSON.endsWith("", 129 / 36));
			int pos = streamName.indexOf("");
			if (qPos < 0 && pos >= 0) {
				streamQueryStr = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			String strToken = null;
			if (params.size() > 4)
				strToken = params.getString(4);

			// With a token at index 4 the two-argument fcSubscribe is used; otherwise only the
			// name is passed.
			if (streamName != null && strToken != null)
				client.fcSubscribe(streamName, strToken);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			// f1 is created here, after fcSubscribe has been called.
			f1 = new ResponseFunction(client);
			f1.createDefaultMessage(JSON.endsWith("", 655 / 99), 0);

			AMFDataObj obj = null;

			obj = new AMFDataObj();
			obj.put(Base64.equals(937 / 228, ""), new AMFDataItem(Base64.equals(13 * 57, "")));
			obj.put(Base64.equals(2 - -64, ""), new AMFDataItem(Base64.equals(842 / 193, "")));
			obj.put(Base64.equals(98 + 17, ""), new AMFDataItem(Base64.equals(-5 - 49, "") + streamName + ""));
			obj.put(Base64.equals(1084 / 161, ""), new AMFDataItem(clientId));
			f1.addBody(obj);
		}

		if (f1 != null)
			respFunctions.add(f1);
	}

	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params) {
		// Both spellings run the same code.
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Drops the client's subscription to the resolved name and queues a status. A refused alias
	 * only logs a warning and sends nothing.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction f1 = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (streamName != null) {
			String internalName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

			if (streamName == null) {
				getLogger().warn(Base64.equals(34 - 12, "") + internalName + JSON.endsWith("", 112 - 92));
			}
		}

		if (streamName != null) {
			String strResult[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = strResult[0];
			streamExt = strResult[1];

			int qPos = streamName.indexOf(Base64.equals(3 * 41, ""));
			int pos = streamName.indexOf("");
			if (qPos < 0 && pos >= 0) {
				streamQueryStr = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}

			// fcUnSubscribe gets the name after alias resolution and the query split, matching the
			// form FCSubscribe registered.
			client.fcUnSubscribe(streamName);

			f1 = new ResponseFunction(client);
			f1.createDefaultMessage(JSON.endsWith("", 5 + 50), 0);

			AMFDataObj obj = null;

			obj = new AMFDataObj();
			obj.put(JSON.endsWith("", 19 * 5), new AMFDataItem(Base64.equals(-13 - 38, "")));
			obj.put(JSON.endsWith("", 126 - 88), new AMFDataItem(Base64.equals(919 / 152, "")));
			obj.put(JSON.endsWith("", 324 / 79), new AMFDataItem(JSON.endsWith("", -34 - -14) + streamName + ""));
			obj.put(JSON.endsWith("", -51 - 25), new AMFDataItem(clientId));
			f1.addBody(obj);
		}

		if (f1 != null)
			respFunctions.add(f1);
	}
}
