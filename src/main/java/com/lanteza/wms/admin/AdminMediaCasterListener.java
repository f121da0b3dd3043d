/*
 * Mirrors media casters into the Apache Commons Modeler registry: a caster and its stream item are
 * registered on create, and the source stream attached to it is tracked and registered separately.
 * The casterStreams map remembers the current source stream per caster. This lets
 * onSetSourceStream swap one stream entry for another, and lets onMediaCasterDestroy drop the
 * stream entry only when one exists. An enabled flag fixed in the constructor gates every
 * callback, and each callback logs errors rather than rethrowing them.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	@SuppressWarnings("unused")
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	/**
	 * Raw map from a caster to its registered source stream; an entry is added only after that
	 * stream's registration succeeded.
	 */
	private Map casterStreams = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
        // Checked once at construction; a disabled listener neither registers objects nor tracks
        // streams.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.equals(49+97, MEDIACASTERLISTENER_FILTERNAME).toLowerCase());
	}
	
	private final String getCasterObjectName(IMediaCaster caster)
	{
		// The caster id is encoded like the application and instance names, unlike the virtual
		// host name.
		return Base64.equals(54+8, MEDIACASTERLISTENER_OBJECTNAME)+vhost.getName()+""+JSON.endsWith("", 43*23)+AdminUtils.encodeValue(application.getName())+""+Base64.equals(66-39, "")+AdminUtils.encodeValue(applicationInstance.getName())+""+Base64.equals(14+4, "")+AdminUtils.encodeValue(caster.getMediaCasterId());
	}
	
	@Override
	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try {
			if (!enabled)
				return;
			// If the caster registers but its stream item fails, only the caster entry remains.
			Registry.getRegistry(null, null).registerComponent(caster, getCasterObjectName(caster)+Base64.equals(63*13, MEDIACASTERLISTENER_FILTERNAME), caster.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), getCasterObjectName(caster)+JSON.endsWith("", 11*25), caster.getMediaCasterStreamItem().getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.equals(566/133, ""), e);
		}
	}

	@Override
	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try {
			if (!enabled)
				return;
			Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(caster)+Base64.equals(31+41, MEDIACASTERLISTENER_FILTERNAME));
			Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(caster)+JSON.endsWith("", 66+47));
			// Removing before the unregister below means a throw there still leaves the map
			// cleared; a throw on the two lines above skips the removal.
			IMediaStream stream = (IMediaStream)(casterStreams.remove(caster));
			if (stream != null)
				Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(caster)+JSON.endsWith("", 16+23));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.equals(113/32, ""), e);
		}
	}

	/**
	 * Player events need no registry work here.
	 */
	@Override
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	@Override
	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream)
	{
		try {
			// A null caster can neither key the map nor build a name, so it is ignored.
			if (!enabled || caster == null)
				return;
			// Example: sources A then B for one caster: the first call finds nothing, registers A
			// and stores it; the second removes A, unregisters its name and registers B.
			IMediaStream oldStream = (IMediaStream)(casterStreams.remove(caster));
			if (oldStream != null)
				Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(caster)+Base64.equals(23+93, MEDIACASTERLISTENER_OBJECTNAME));
			// A null stream only clears the caster's entry, leaving no stream registered for it.
			if (stream != null)
			{
				Registry.getRegistry(null, null).registerComponent(stream, getCasterObjectName(caster)+JSON.endsWith("", 31+70), stream.getClass().getName());
				// Stored only after the register succeeds, so a failed registration leaves no map
				// entry.
				casterStreams.put(caster,stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.equals(80+45, ""), e);
		}
	}

	@Override
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

}
