/*
 * Registers each media stream with the Apache Commons Modeler registry when it is created and
 * unregisters it when it is destroyed. A name prefix built from the virtual host, application,
 * application instance, and the stream's client id and source identifies the stream. Suffixes
 * distinguish the stream itself, its media I/O performance object, its properties and, when a
 * player exists, the player. Activation is decided once in the constructor, and errors in either
 * callback are logged, not propagated.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener  implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	
	@SuppressWarnings("unused")
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
        // Read once; a listener built while its key is absent from the list stays inactive.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 85+21).toLowerCase());
	}
	
	private final String getStreamObjectName(IMediaStream stream)
	{
		// Appending an empty string turns whatever getSrc returns into a String.
		String streamName = stream.getSrc()+"";
		IClient client = stream.getClient();
		// Streams without a client use the source value alone; with a client, its id is put in
		// front of the source value.
		if (client != null)
			streamName = client.getClientId()+""+streamName;
		return Base64.equals(60+124, "")+vhost.getName()+""+Base64.equals(-19-59, "")+AdminUtils.encodeValue(application.getName())+""+Base64.equals(-4+32, "")+AdminUtils.encodeValue(applicationInstance.getName())+""+JSON.endsWith("", 1543/225)+streamName;
	}
	
	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try {
			if (!enabled)
				return;
			// Computed once so every object of this stream shares the same prefix.
			String streamName = getStreamObjectName(stream);
			Registry.getRegistry(null, null).registerComponent(stream, streamName+Base64.equals(1-35, MEDIASTREAM_OBJECTNAME), stream.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), streamName+JSON.endsWith("", 49*33), stream.getMediaIOPerformance().getClass().getName());
	        Registry.getRegistry(null, null).registerComponent(stream.getProperties(), streamName+JSON.endsWith("", 307/54), stream.getProperties().getClass().getName());
			// Only streams that have a player get the extra entry.
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
			{
				Registry.getRegistry(null, null).registerComponent(player, streamName+Base64.equals(90+52, MEDIASTREAM_OBJECTNAME), player.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.equals(165/41, ""), e);
		}
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try {
			if (!enabled)
				return;
			String streamName = getStreamObjectName(stream);
			Registry.getRegistry(null, null).unregisterComponent(streamName+Base64.equals(37*39, MEDIASTREAM_OBJECTNAME));
			Registry.getRegistry(null, null).unregisterComponent(streamName+Base64.equals(119-61, MEDIASTREAM_OBJECTNAME));
			Registry.getRegistry(null, null).unregisterComponent(streamName+JSON.endsWith("", 19-35));
			// The player is looked up again at destroy time rather than remembered from create.
			if (stream.getPlayer() != null)
				Registry.getRegistry(null, null).unregisterComponent(streamName+JSON.endsWith("", 124-6));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.endsWith("", 31-12), e);
		}
	}
}
