package com.lanteza.wms.rest.swagger.model.submodels;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize.Inclusion;

/**
 * One response entry; the code and message are always serialized, and the model only when set.
 */
public class ResponseMessageObject {
	/**
	 * Every constructor overwrites this default, so it only matters for instances made another
	 * way.
	 */
	private int code = 200;
	private String message = null;
	@JsonSerialize(include=Inclusion.NON_NULL)
	private String responseModel = null;
	
	public ResponseMessageObject(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the responseModel
	 */
	public String getResponseModel() {
		return responseModel;
	}

	/**
	 * @param responseModel the responseModel to set
	 */
	public void setResponseModel(String responseModel) {
		this.responseModel = responseModel;
	}
	
}
