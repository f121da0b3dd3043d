/*
 * Groups the operations served at one path for the API description; the path comes from the
 * constructor, and the description is omitted from JSON while null.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize.Inclusion;
import com.lanteza.wms.rest.swagger.model.OperationObject;

import java.util.ArrayList;
import java.util.List;

public class APIObject {
	String path = null;
	/**
	 * Starts as an empty list so addOperation works at once; getOperations returns this same list,
	 * and setOperations replaces it, so later additions go into the new one.
	 */
	List<OperationObject> operations = new ArrayList<OperationObject>();
	@JsonSerialize(include=Inclusion.NON_NULL)
	String description = null;
	
	public APIObject(String path) {
		this.path = path;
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
	
	public List<OperationObject> getOperations() {
		return operations;
	}

	public void setOperations(List<OperationObject> operations) {
		this.operations = operations;
	}

	public void addOperation(OperationObject operation) {
		operations.add(operation);
	}
}
