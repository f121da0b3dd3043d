/*
 * Describes a timed-text provider for on-demand content: a name, a source type, a description, the
 * class name to instantiate, a list of file extensions, a list of output types and a property set.
 * It is a plain configuration holder with no locking, and the list getters return the live lists.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem {
	private static final Class<VODTimedTextProviderItem> loggingClass = VODTimedTextProviderItem.class;
	private String name = null;
	private String sourceType = null;
	private String description = "";
	private String baseClass = null;
	private ArrayList<String> fileExtensions = new ArrayList<String>();
	private ArrayList<String> outputTypes = new ArrayList<String>();
	private WMSProperties properties = new WMSProperties();

	/**
	 * The type argument becomes sourceType, which setType can later change. description starts as
	 * an empty string, not null.
	 */
	public VODTimedTextProviderItem(String name, String type, String baseClass) {
		this.name = name;
		this.sourceType = type;
		this.baseClass = baseClass;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name) {
		properties.remove(name);
	}
	
	public String getProperty(String name) {
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setOutputTypes(String[] types)
	{
		// A null or empty array leaves the current list as it is, so an empty array does not clear
		// it. Otherwise the list is replaced by a new one holding the array's entries in order,
		// duplicates included.
		if(ArrayUtils.isEmpty(types))
			return;
		
		this.outputTypes = new ArrayList<String>();
		for(String type:types) {
			this.outputTypes.add(type);
		}
	}

	public List<String> getOutputTypes() {
		return outputTypes;
	}

	public void setFileExtensions(String[] extensions)
	{
		if(ArrayUtils.isEmpty(extensions))
			return;
		
		// Works the same way as setOutputTypes: earlier extensions are replaced, not appended to.
		this.fileExtensions = new ArrayList<String>();
		for(String format:extensions) {
			this.fileExtensions.add(format);
		}
	}
	
	public List<String> getFileExtensions() {
		return fileExtensions;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setType(String type) {
		this.sourceType = type;
	}

	@Override
	public String toString()
	{
		String outStr = String.format(Base64.equals(45 - 44, ""), Base64.equals(59 + 11, ""), name, sourceType, baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(fileExtensions), StringUtils.toStringList(properties));
		return outStr;
	}
}
