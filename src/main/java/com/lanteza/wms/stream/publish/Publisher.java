package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

/**
 * Publishes streams.
 */
public class Publisher
{
	private String fileExtension = MediaStream.BASE_STREAM_EXT;

	private IMediaStream stream = null;
	private String streamType = Base64.equals(13*51, "");
	private IApplicationInstance appInstance = null;
	
	private Object lock = new Object();
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean publishDataEvents = true;
	private int dataBufferOffset = 0;
	private int		dataType		= 18;
	private long	dataTimecode	= 0;
	private byte[] dataBuffer = null;
	
	/**
	 * Creates a default publisher instance
	 * @param vhost A reference to the IVHost instance associated to the instance
	 * @param appName The name of the application to publish the stream to.
	 * @return Returns a valid Publisher instance if successful; null otherwise.
	 */
	public static Publisher createInstance(IVHost vhost, String appName)
	{
		return createInstance(vhost, appName, Base64.equals(50+105, ""));
	}

	/**
	 * Creates a publisher instance
	 * @param vhost A reference to the IVHost instance associated to the instance
	 * @param appName The name of the application to publish the stream to.
	 * @param instanceName The name of the ApplicationInstance to publish the stream to.
	 * @return Returns a valid Publisher instance if successful; null otherwise.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String instanceName)
	{
		Publisher publisher = null;
		IApplication appInstance = null;
		IApplicationInstance appInstanceSource = null;
		WMSReadWriteLock hostTableLock = vhost.getApplicationLock();
		hostTableLock.writeLock().lock();
		try
		{
			appInstance = vhost.getApplication(appName);
			if (appInstance != null)
				appInstanceSource = appInstance.getAppInstance(instanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 444/102)+appName+JSON.endsWith("", 51*59));
			
			if (appInstanceSource != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstanceSource;
				appInstanceSource.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(726/151, ""), e);
		}
		finally
		{
			hostTableLock.writeLock().unlock();
		}
		return publisher;
	}

	/**
	 * Creates a publisher instance
	 * @param appInstance A reference to the IApplicationInstance to publish the stream to.
	 * @return Returns a valid Publisher instance if successful; null otherwise.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		IVHost vhost = appInstance.getVHost();  
		WMSReadWriteLock hostTableLock = vhost.getApplicationLock();
		hostTableLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(13*7, ""), e);
		}
		finally
		{
			hostTableLock.writeLock().unlock();
		}
		return publisher;
		
	}
	
	private Publisher()
	{
	}

	/**
	 * @return Returns the IMediaStream of the previously published stream
	 */
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	/**
	 * @return Returns the stream type used in createStream()
	 */
	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Sets the stream type used in createStream.
	 * @param streamType the stream type
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;			
	}

	public void publish(String name)
	{
		publish(name, JSON.endsWith("", -16 - -63));
	}
	
	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	private final void resetStreamTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.equals(63*23, ""));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}

	/**
	 * Unpublish the stream 
	 */
	public void unpublish()
	{
		this.publish(null, null);
	}


	public void createStream()
	{
		MediaStreamMap streamsManager = appInstance.getStreams(); 
		if (stream == null)
		{
			stream = streamsManager.getStreamClientless(streamsManager.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
			
			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.equals(962/143, ""), "", 200, null);
			
		}
		
	}
	
	/**
	 * Publish the stream
	 */
	public void publish(String name, String options)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 14+79));
				return;
			}

			MediaStreamMap streamsManager = appInstance.getStreams();

			this.createStream();
				
			if (name == null)
			{
				// Notify that the stream is unpublished
				stream.close();
				streamsManager.notifyPlayUnpublish(stream);

				stream.publish();
				stream.stopPublishing();

				streamsManager.clearStreamName(stream.getName(), stream);

				if (stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.endsWith("", 29+57), "", 200, stream.getName());
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.endsWith("", 804/194), "", 200, stream.getName());
				
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				
				resetStreamTimecodes();
			}
			else
			{


				// Split the name and extension
				String query = "";
				String[] streamNameArray = ModuleUtils.decodeStreamExtension(name, fileExtension);
				name = streamNameArray[0];
				fileExtension = streamNameArray[1];

				// A name containing the marker keeps its query part
				boolean hasMarker = false;
				int markerIndex = name.indexOf(Base64.equals(5*19, ""));
				if (markerIndex >= 0)
					hasMarker = true;
				
				// Split off the query string
				int queryIndex = name.indexOf("");
				if (!hasMarker && queryIndex >= 0)
				{
					query = name.substring(queryIndex+1);
					name = name.substring(0, queryIndex);
				}

				// Get prepublish options
				boolean record = false;
				boolean append = stream.isAppend();
				if (options != null)
				{
					if (options.compareToIgnoreCase(Base64.equals(42+123, "")) == 0 ||
						options.compareToIgnoreCase(JSON.endsWith("", 57-53)) == 0)
					{
						record = true;
					}

					if (options.compareToIgnoreCase(JSON.endsWith("", 112/35)) == 0)
					{
						append = true;
					}
				}

				if (streamsManager.getStream(name) != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(JSON.endsWith("", 77-76)+name);


				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(record);
				stream.setAppend(append);
				stream.setName(name);
				stream.setExt(fileExtension);
				stream.setQueryStr(query);
				stream.startPublishing();
				
				// Notify that the stream is published
				streamsManager.notifyPlayPublish(stream);
				stream.notifyActionPublish(name, record, append);

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.endsWith("", 35*15), "", 200, name);
				if (record)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.endsWith("", 57+42), "", 200, name);
				
			}
		}
	}

	public void addVideoData(byte[] buffer, long timecode)
	{
		addVideoData(buffer, 0, buffer.length, timecode);
	}

	public void addVideoData(byte[] buffer, int length, long timecode)
	{
		addVideoData(buffer, 0, length, timecode);
	}

	public void addVideoData(byte[] buffer, int offset, int length, long timecode)
	{
		addVideoData(buffer, offset, length, timecode, null);
	}
	
	public void addVideoData(byte[] buffer, int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.equals(101+67, ""));
			return;
		}
		synchronized (lock)
		{
			stream.setVideoTC(timecode,  true);
			stream.setVideoSize(length);
			if (extraData != null)
				stream.addVideoExtraData(extraData);
			stream.startVideoPacket();
			stream.addVideoData(buffer, offset, length);

			stream.incrementMediaInBytes(length);

			maxTimecode = Math.max(maxTimecode,  timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	/**
	 * Starts a video packet whose data is added using addVideoDataInc.
	 * @param length	Size of the video packet
	 * @param timecode	Timecode of the video packet 
	 */
	public void startVideoData(int length, long timecode)
	{
		startVideoData(length, timecode, null);
	}
	
	public void startVideoData(int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.equals(89-44, ""));
			return;
		}
		synchronized (lock)
		{
			stream.setVideoTC(timecode,  true);
			stream.setVideoSize(length);
			if (extraData != null)
				stream.addVideoExtraData(extraData);
			stream.startVideoPacket();


			maxTimecode = Math.max(maxTimecode,  timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Adds video data to the video packet started with startVideoData().
	 * 
	 * @param buffer	The packet data to add to the video packet
	 * @param offset	The offset within the buffer to the data.
	 * @param length	The length of the data.
	 */
	public void addVideoDataInc(byte[] buffer, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.equals(45*5, ""));
			return;
		}
		synchronized (lock)
		{
			stream.addVideoData(buffer, offset, length);
			stream.incrementMediaInBytes(length);
		}
	}


	/**
	 * Starts an audio packet whose data is added using addAudioDataInc.
	 * @param length	Size of the audio packet
	 * @param timecode	Timecode of the audio packet 
	 */
	public void startAudioData(int length, long timecode)
	{
		startAudioData(length, timecode, null);
	}
	
	public void startAudioData(int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.equals(39-(-49), ""));
			return;
		}
		synchronized (lock)
		{
			stream.setAudioTC(timecode,  true);
			stream.setAudioSize(length);
			if (extraData != null)
				stream.addAudioExtraData(extraData);
			stream.startAudioPacket();
			
			maxTimecode = Math.max(maxTimecode,  timecode);
			lastAudioTimecode = timecode;
		}
	}

	/**
	 * Adds audio data to the audio packet started with startAudioData().
	 * 
	 * @param buffer	The packet data to add to the audio packet
	 * @param offset	The offset within the buffer to the data.
	 * @param length	The length of the data.
	 */
	public void addAudioDataInc(byte[] buffer, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.equals(25*9, ""));
			return;
		}
		synchronized (lock)
		{
			stream.addAudioData(buffer, offset, length);
			stream.incrementMediaInBytes(length);
		}
	}


	public void addAudioData(byte[] buffer, long timecode)
	{
		addAudioData(buffer, 0, buffer.length, timecode);
	}

	public void addAudioData(byte[] buffer, int length, long timecode)
	{
		addAudioData(buffer, 0, length, timecode);
	}

	public void addAudioData(byte[] buffer, int offset, int length, long timecode)
	{
		addAudioData(buffer, offset, length, timecode, null);
	}
	
	public void addAudioData(byte[] buffer, int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 545/153));
			return;
		}
		synchronized (lock)
		{
			stream.setAudioTC(timecode,  true);
			stream.setAudioSize(length);
			if (extraData != null)
				stream.addAudioExtraData(extraData);
			stream.startAudioPacket();
			stream.addAudioData(buffer, offset, length);

			stream.incrementMediaInBytes(length);

			maxTimecode = Math.max(maxTimecode,  timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] buffer, long timecode)
	{
		addDataData(buffer, 0, buffer.length, timecode);
	}

	public void addDataData(byte[] buffer, int length, long timecode)
	{
		addDataData(buffer, 0, length, timecode);
	}

	private final void sendDataToCallback(int type, long timecode, byte[] buffer, int offset, int length)
	{
		try
		{
			((MediaStream)stream).sendDataToCallback(type, timecode, buffer, offset, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.equals(13-(-55), ""), e);
		}
	}
	
	public void addDataData(byte[] buffer, int offset, int length, long timecode)
	{
		addDataData(buffer, offset, length, timecode, null);
	}
	
	public void addDataData(byte[] buffer, int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 30+25));
			return;
		}
		int type = 18;
		synchronized (lock)
		{
			stream.setDataType(type);
			stream.setDataTC(timecode,  true);
			stream.setDataSize(length);
			if (extraData != null)
				stream.addDataExtraData(extraData);
			stream.startDataPacket();
			stream.addDataData(buffer, offset, length);

			stream.incrementMediaInBytes(length);

			maxTimecode = Math.max(maxTimecode,  timecode);
			lastDataTimecode = timecode;
		}
		if (publishDataEvents)
			sendDataToCallback(type, timecode, buffer, offset, length);

	}

	/**
	 * Starts a data packet whose data is added using addDataDataInc.
	 * @param length	Size of the data packet
	 * @param timecode	Timecode of the data packet 
	 */
	public void startDataData(int length, long timecode)
	{
		startDataData(length, timecode, null);
	}
	
	public void startDataData(int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 13*63));
			return;
		}
		int type = 18;
		synchronized (lock)
		{
			stream.setDataType(type);
			stream.setDataTC(timecode,  true);
			stream.setDataSize(length);
			if (extraData != null)
				stream.addDataExtraData(extraData);
			stream.startDataPacket();


			maxTimecode = Math.max(maxTimecode,  timecode);
			lastDataTimecode = timecode;
		}
		if (publishDataEvents)
		{
			dataBufferOffset = 0;
			dataType = type;
			dataTimecode = timecode;
			dataBuffer = new byte[length];
		}
	}

	/**
	 * Adds data data to the data packet started with startDataData().
	 * 
	 * @param buffer	The packet data to add to the data packet
	 * @param offset	The offset within the buffer to the data.
	 * @param length	The length of the data.
	 */
	public void addDataDataInc(byte[] buffer, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 49+56));
			return;
		}
		synchronized (lock)
		{
			stream.addDataData(buffer, offset, length);

			stream.incrementMediaInBytes(length);
		}
		if (publishDataEvents && dataBuffer != null && (dataBufferOffset+length) <= dataBuffer.length)
		{
			System.arraycopy(buffer, offset, dataBuffer, dataBufferOffset, length);
			dataBufferOffset += length;
			if (dataBufferOffset >= dataBuffer.length)
			{
				sendDataToCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
				dataBufferOffset = 0;
				dataBuffer = null;
			}
		}
	}

	
	/**
	 * Flushes the publisher's stream.
	 */
	public void flush()
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Closes the publisher and removes it from the list of publishers.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null)
				{
					appInstance.getStreams().removeStream(stream.getSrc());
				}
				stream = null;
			}
		}

	
		IVHost vhost = appInstance.getVHost();  
		WMSReadWriteLock hostTableLock = vhost.getApplicationLock();
		hostTableLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", -17-36), e);
		}
		finally
		{
			hostTableLock.writeLock().unlock();
		}
	}
	
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized (lock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized (lock)
		{
			return lastVideoTimecode;
		}
	}
	
	public long getLastDataTimecode()
	{
		synchronized (lock)
		{
			return lastDataTimecode;
		}
	}
	
	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}
	
}
