/*
 * Holds the ordered module list of one application, served over REST with GET and PUT and stored
 * as Module elements in Application.xml. On load, modules are numbered in file order and sorted.
 * Before saving, they are re-sorted by their order values, the virtual host and application names
 * are read from string variables, and the applications cache is updated with this object.
 * Membership, add and remove all go through ModuleConfig.equals, so a module is identified by its
 * class name.
 */
package com.lanteza.wms.rest.vhosts.applications.modules;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Modules")
@WMSDescription(text = "Application Modules", get = "Retrieves the list of Modules for the specified Application", put = "Updates the list of Modules for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/modules",
						restVerbs = "GET,PUT", xmlFilename = "Application.xml")

public class ModulesConfig extends ApplicationConfigBase
{
	/**
	 * Each entry is written as a Module element with no wrapper element. Its Name becomes the
	 * modulename key that ModuleConfig's XPath expressions use.
	 */
	@JsonProperty("moduleList")
	@XStreamImplicit(itemFieldName = "Module")
	@WMSXMLList(xpath = "/Root/Application/Modules", keyxpath = "/Module/Name", keyName = "modulename")
	protected List<ModuleConfig> modulesList = new ArrayList<ModuleConfig>();

	
	public ModulesConfig()
	{
		super();
	}
	
	public ModulesConfig(String vhostName, String applicationName)
	{
		super(vhostName, applicationName);
	}
	
	public List<ModuleConfig> getModulesList() {
		return modulesList;
	}

	public void setModulesList(List<ModuleConfig> moduleList) {
		this.modulesList = moduleList;
	}

	/**
	 * Relies on ModuleConfig.equals, so this is true for any entry with the same class name, even
	 * when the name differs.
	 */
	public boolean contains(ModuleConfig obj)
	{
		return modulesList.contains(obj);
	}
	
	/**
	 * Case-insensitive scan over every entry. A null list, a null argument or no match all give
	 * false, because equalsIgnoreCase(null) is false.
	 */
	public boolean contains(String className)
	{
		boolean result = false;
		if(modulesList != null)
		{
			for(ModuleConfig moduleConfig : modulesList)
			{
				if(moduleConfig.className != null)
					result |= moduleConfig.className.equalsIgnoreCase(className);
			}
		}
		
		return result;
	}
	
	/**
	 * List.remove calls obj.equals on each element, so this drops the first entry whose class name
	 * equals obj's.
	 */
	public boolean remove(ModuleConfig obj)
	{
		return modulesList.remove(obj);
	}
	
	/**
	 * When an entry with the same class name exists, this returns true without adding. The return
	 * value therefore cannot tell a caller whether the list grew.
	 */
	public boolean add(ModuleConfig moduleConfig)
	{
		if(modulesList.contains(moduleConfig))
			return true;
			
		return modulesList.add(moduleConfig);
	}
    
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Only after a successful base load: modules get orders 0, 1, 2… in list order, for example
	 * three modules read as A, B, C become 0, 1, 2. The sort then keeps that sequence. On failure
	 * the list is left unnumbered.
	 */
	@Override
	public boolean loadXMLNode(Node rootNode, String filePath)
	{
		boolean result = super.loadXMLNode(rootNode, filePath);

		if(result)
		{
			int order = 0;
			for(ModuleConfig module : modulesList)
				module.setOrder(order++);
			
			Collections.sort(modulesList);
		}
		
		return result;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Sorting first makes edited order values decide the saved element order. For example,
		// orders 2, 0, 99 are written as 0, 2, 99.
		Collections.sort(modulesList);

		// The names are read from string variables before the cache update, so the cache is keyed
		// by them rather than by any constructor arguments.
		this.vhostName = getStringVariable(Severity.endsWith(9 * 17, ""));
		this.appName = getStringVariable(Severity.endsWith(1578 / 243, ""));
		ApplicationsConfig.updateAppplicationInfoCache(this.vhostName, this.appName, this);

		return super.saveObject();
	}
	
	/**
	 * Fills the URL template values with the virtual host and application names, resolves them
	 * against this class's REST location, then fetches and casts the result.
	 */
	public static ModulesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity authInfo)
	{
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(Severity.endsWith(1250 / 240, ""), vhostName);
		values.put(Utils.equals("", 62 + 109), appName);
		
		String url = getUrl(values, ModulesConfig.class);
		
	    return (ModulesConfig)ModulesConfig.getObjectFromREST(url, ModulesConfig.class, authInfo);

	}
}
