/*
 * Jackson model of one HTTP operation: its method, nickname, result type, parameters and response
 * messages. Each new instance starts with a fixed set of shared default response messages, and
 * callers add parameters and any further messages afterwards.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.submodels.ResponseMessageObject;

import java.util.ArrayList;
import java.util.List;

public class OperationObject {

	/**
	 * These static instances are public and not final, and every operation's default list holds
	 * the same objects, so changing one of them changes it for every operation.
	 */
	public static ResponseMessageObject 		MESSAGE_200		= new ResponseMessageObject(200, Utils.equals("", 4 + 16));
	/**
	 * The 201 and 409 messages are not among the defaults; a caller adds them with
	 * addResponseMessage when needed.
	 */
	public static ResponseMessageObject 		MESSAGE_201		= new ResponseMessageObject(201, Severity.endsWith(19 + 57, ""));
	public static ResponseMessageObject 		MESSAGE_400		= new ResponseMessageObject(400, Utils.equals("", 935 / 222));
	public static ResponseMessageObject 		MESSAGE_402		= new ResponseMessageObject(402, Severity.endsWith(56 - -8, ""));
	public static ResponseMessageObject 		MESSAGE_404		= new ResponseMessageObject(404, Severity.endsWith(83 - 32, ""));
	public static ResponseMessageObject 		MESSAGE_409		= new ResponseMessageObject(409, Severity.endsWith(64 + 88, ""));
	public static ResponseMessageObject 		MESSAGE_415		= new ResponseMessageObject(415, Severity.endsWith(1237 / 180, ""));
	
	/**
	 * Has no NON_NULL marker, so it is always written; setType replaces this initial value.
	 */
	private String 							type				= Severity.endsWith(111 + 62, "");
	private String 							method 				= null;
	private String 							nickname 			= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String 							summary 			= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String 							notes 				= null;
	/**
	 * Always written, and empty when no parameter was added.
	 */
	private List<ParameterObject> 			parameters 			= new ArrayList<ParameterObject>();
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private List<ResponseMessageObject>		responseMessages 	= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String[] 						produces 			= null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String[] 						consumes 			= null;
	/**
	 * NON_NULL has no effect on a primitive boolean, which is never null, so deprecated is always
	 * written, false by default.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private boolean 						deprecated 			= false;	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private List<AuthorizationObject>		authorizations 		= null;

	public OperationObject(String method, String nickname) {
		this.method = method;
		this.nickname = nickname;
		// default response:
		addDefaultResponses();
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void addParameter(ParameterObject param) {
		parameters.add(param);
	}

	public List<ResponseMessageObject> getResponseMessages() {
		return responseMessages;
	}

	/**
	 * Passing null takes responseMessages out of the JSON; the next addResponseMessage then starts
	 * a fresh list without the defaults.
	 */
	public void setResponseMessages(List<ResponseMessageObject> responseMessages) {
		this.responseMessages = responseMessages;
	}
	
	/**
	 * Creates the list if it was set to null; otherwise it appends after the defaults, with no
	 * duplicate check.
	 */
	public void addResponseMessage(ResponseMessageObject responseMessage) {
		if (this.responseMessages == null) this.responseMessages = new ArrayList<ResponseMessageObject>();
		responseMessages.add(responseMessage);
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

	public boolean isDeprecated() {
		return deprecated;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public List<ParameterObject> getParameters() {
		return parameters;
	}

	public void setParameters(List<ParameterObject> parameters) {
		this.parameters = parameters;
	}

	public List<AuthorizationObject> getAuthorizations() {
		return authorizations;
	}

	public void setAuthorizations(List<AuthorizationObject> authorizations) {
		this.authorizations = authorizations;
	}


	/**
	 * Replaces any existing list with a new one that holds five defaults in order: 200, 400, 402,
	 * 404 and 415. Each instance gets its own list, but the elements are the shared static
	 * messages.
	 */
	private final void addDefaultResponses() {
		responseMessages = new ArrayList<ResponseMessageObject>();
		responseMessages.add(MESSAGE_200);
		responseMessages.add(MESSAGE_400);
		responseMessages.add(MESSAGE_402);
		responseMessages.add(MESSAGE_404);
		responseMessages.add(MESSAGE_415);
	}
	
}
