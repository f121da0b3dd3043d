/*
 * Describes one model property: a DataType with an extra description field, which is left out of
 * JSON while null, like the inherited attributes.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize.Inclusion;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;

public class PropertyObject extends DataType {
	@JsonSerialize(include=Inclusion.NON_NULL)
	String description = null;
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
