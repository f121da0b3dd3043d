/*
 * Registers each vhost item in the Commons Modeler registry when it is created, under a name built
 * from its getName value, and unregisters it on destroy. Updates change nothing. The constructor's
 * admin-list check decides once whether either callback touches the registry.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify {
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

	private AdminAgent agent = null;

	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent agent) {
		this.agent = agent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.equals(-54 - -33, "").toLowerCase());
	}
	
	private final String buildVHostItemName(VHostItem vhostItem) {
		// Only the item name varies, so items with equal names share one registry name.
		return Base64.equals(645 / 112, "")+vhostItem.getName();
	}
	
	@Override
	public void onVHostItemCreate(VHostItem vhostItem) {
		try
		{
			// The suffix comes from a different Base64.equals call than the one in
			// onVHostItemDestroy. Unregistering removes this entry only if both calls produce the
			// same string.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildVHostItemName(vhostItem) + Base64.equals(531 / 116, ""), vhostItem.getClass().getName());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.equals(592 / 125, ""), e);
		}
	}
	
	/**
	 * An update keeps the existing registration as it is.
	 */
	@Override
	public void onVHostItemUpdate(VHostItem vhostItem) {
	}

	@Override
	public void onVHostItemDestroy(VHostItem vhostItem) {
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildVHostItemName(vhostItem) + Base64.equals(43 * 3, ""));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.endsWith("", -49 - -43), e);
		}
	}

}
