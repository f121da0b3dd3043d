/*
 * Declares the recording controls of a virtual host. Recorders are addressed by an application
 * instance and a stream name, fetched singly, as a list or as a map, and started, split or stopped
 * by that same pair. init binds the manager to its VHost.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.VHost;

import java.util.List;
import java.util.Map;

public interface ILiveStreamRecordManager
{
	void init(VHost vhost);
	IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);
	List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance);
	Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);
	void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recParams);
	void splitRecording(IApplicationInstance appInstance, String streamName);
	void stopRecording(IApplicationInstance appInstance, String streamName);
}
