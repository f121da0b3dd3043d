package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize.Inclusion;

/** A Swagger authorization scheme: its type (e.g. basicAuth, apiKey), and for apiKey where the key goes and its name. */
public class AuthorizationObject
{
	/**
	 * Each field is left out of the JSON while null, so an unset passAs or keyname never shows up
	 * as a null entry.
	 */
	@JsonSerialize(include = Inclusion.NON_NULL)
	private String type = null;

	@JsonSerialize(include = Inclusion.NON_NULL)
	private String passAs = null;

	@JsonSerialize(include = Inclusion.NON_NULL)
	private String keyname = null;

	public AuthorizationObject()
	{
	}

	/**
	 * Sets only the type. passAs and keyname stay null and are omitted.
	 */
	public AuthorizationObject(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getPassAs()
	{
		return passAs;
	}

	public void setPassAs(String passAs)
	{
		this.passAs = passAs;
	}

	public String getKeyname()
	{
		return keyname;
	}

	public void setKeyname(String keyname)
	{
		this.keyname = keyname;
	}
}
