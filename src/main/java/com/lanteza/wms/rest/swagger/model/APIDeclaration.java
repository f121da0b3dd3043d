/*
 * Jackson model of one API declaration document, filled by SwaggerResourceGenerator and written
 * out by SwaggerSpecificationRestlet. Fields marked NON_NULL are left out of the JSON while null;
 * the others, swaggerVersion and basePath among them, are always written.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.submodels.APIObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIDeclaration {

	private String 										swaggerVersion		= null;
	private String 										basePath 			= null;

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String 										apiVersion 			= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String 										resourcePath		= null;
	/**
	 * Starts as an empty list, so addApi works at once and the JSON always has an apis array.
	 */
	private List<APIObject> 							apis 				= new ArrayList<APIObject>();
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private Map<String, ModelsObject> 					models 				= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String[] 									produces 			= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String[] 									consumes 			= null;	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private Map<String, AuthorizationObject> 			authorizations 		= new HashMap<String, AuthorizationObject>();

	public APIDeclaration(String swaggerVersion, String basePath) {
		this.swaggerVersion = swaggerVersion;
		this.basePath = basePath;
	}

	public String getSwaggerVersion() {
		return swaggerVersion;
	}

	public void setSwaggerVersion(String swaggerVersion) {
		this.swaggerVersion = swaggerVersion;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public List<APIObject> getApis() {
		return apis;
	}

	/**
	 * Takes an ArrayList while the getter returns a List; the given list is stored itself, so
	 * later changes to it show up here.
	 */
	public void setApis(ArrayList<APIObject> apis) {
		this.apis = apis;
	}

	public void addApi(APIObject api) {
		apis.add(api);
	}

	public Map<String, ModelsObject> getModels() {
		return models;
	}

	public void setModels(Map<String, ModelsObject> models) {
		this.models = models;
	}

	public void addModel(String key, ModelsObject model) {
		if (models == null) { models = new HashMap<String, ModelsObject>(); }
		models.put(key, model);
	}

	public String[] getProduces() {
		return produces;
	}

	public void setProduces(String[] produces) {
		this.produces = produces;
	}

	public String[] getConsumes() {
		return consumes;
	}

	public void setConsumes(String[] consumes) {
		this.consumes = consumes;
	}

	public Map<String, AuthorizationObject> getAuthorizations() {
		return authorizations;
	}

	public void setAuthorizations(Map<String, AuthorizationObject> authorizations) {
		this.authorizations = authorizations;
	}

}
