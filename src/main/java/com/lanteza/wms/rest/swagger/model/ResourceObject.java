/*
 * Jackson model of one resource entry in the listing: path is always written, description only
 * when non-null.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class ResourceObject {

	String 									path				= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	String 									description 		= null;

	public ResourceObject(String path, String description) {
		super();
		this.path = path;
		this.description = description;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
