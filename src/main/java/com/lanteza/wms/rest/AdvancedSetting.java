/*
 * A plain data holder for one advanced setting, read and written as JSON through the Jackson
 * annotations and as XML through the XStream aliases. Automatic detection is switched off, so only
 * the fields carrying @JsonProperty are serialized, and unknown JSON properties are skipped rather
 * than failing the read. Two settings are equal only when all nine fields match.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

/** One advanced setting of a ConfigBaseAdv: a Property (name, value, type) of a section of the XML file. */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("AdvancedSetting")
public class AdvancedSetting
{
	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	public boolean enabled;

	@JsonProperty("canRemove")
	@XStreamAlias("CanRemove")
	public boolean canRemove;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String name;

	@JsonProperty("value")
	@XStreamAlias("Value")
	public String value;

	@JsonProperty("defaultValue")
	@XStreamAlias("DefaultValue")
	public String defaultValue;

	@JsonProperty("type")
	@XStreamAlias("Type")
	public String type;

	@JsonProperty("sectionName")
	@XStreamAlias("SectionName")
	public String sectionName;

	@JsonProperty("section")
	@XStreamAlias("Section")
	public String section;

	@JsonProperty("documented")
	@XStreamAlias("Documented")
	public boolean documented;

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof AdvancedSetting))
			return false;
		AdvancedSetting other = (AdvancedSetting)obj;
		// Objects.equals treats two null strings as equal, so two settings whose names are both
		// null still match on that field.
		return enabled == other.enabled && canRemove == other.canRemove && documented == other.documented && Objects.equals(name, other.name)
				&& Objects.equals(value, other.value) && Objects.equals(defaultValue, other.defaultValue) && Objects.equals(type, other.type)
				&& Objects.equals(sectionName, other.sectionName) && Objects.equals(section, other.section);
	}

	/**
	 * Hashes only name, sectionName and value, a subset of what equals compares. Equal settings
	 * therefore always hash alike, while settings that differ only in flags, type or section share
	 * a hash.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(name, sectionName, value);
	}
}
