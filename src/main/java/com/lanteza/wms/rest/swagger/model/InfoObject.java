/*
 * Jackson model of the descriptive info block: the constructor sets title and description, which
 * are always written, while the terms, contact and license fields stay out of the JSON until they
 * are given non-null values.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class InfoObject {

	private String 							title				= null;
	private String 							description 		= null;
	/**
	 * NON_NULL here and below leaves the field out only while it is null; an empty string is still
	 * written.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String 							termsOfServiceUrl 	= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String 							contact 			= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String 							license 			= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String 							licenseUrl 			= null;

	public InfoObject(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTermsOfServiceUrl() {
		return termsOfServiceUrl;
	}

	public void setTermsOfServiceUrl(String termsOfServiceUrl) {
		this.termsOfServiceUrl = termsOfServiceUrl;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getLicenseUrl() {
		return licenseUrl;
	}

	public void setLicenseUrl(String licenseUrl) {
		this.licenseUrl = licenseUrl;
	}

}
