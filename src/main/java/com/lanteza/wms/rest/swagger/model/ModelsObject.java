/*
 * Jackson model that describes one data model by its id, mapping property names to IDataType
 * values and listing which properties are required. The fields have package access, so other
 * classes in this package can also fill them directly.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelsObject {

	String 										id					= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	String 										description			= null;
	/**
	 * Always written; addProperty with an existing key replaces that property's type.
	 */
	Map<String, IDataType> 						properties 			= new HashMap<String, IDataType>();
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	List<String> 								required 			= new ArrayList<String>();
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	List<String> 								subTypes 			= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	String 										discriminator 		= null;
	
	public ModelsObject(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map<String, IDataType> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, IDataType> properties) {
		this.properties = properties;
	}

	public void addProperty(String key, IDataType dt) {
		properties.put(key, dt);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getRequired() {
		return required;
	}

	public void setRequired(List<String> required) {
		this.required = required;
	}

	public void addRequired(String required) {
		this.required.add(required);
	}

	public List<String> getSubTypes() {
		return subTypes;
	}

	public void setSubTypes(List<String> subTypes) {
		this.subTypes = subTypes;
	}

	public String getDiscriminator() {
		return discriminator;
	}

	public void setDiscriminator(String discriminator) {
		this.discriminator = discriminator;
	}

}
