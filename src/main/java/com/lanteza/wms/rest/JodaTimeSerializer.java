/*
 * Writes Joda DateTime values to JSON as strings in one shared pattern, which JodaTimeDeserializer
 * also parses with.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime> {
	/**
	 * Public, static and not final: reassigning it changes the format for both directions at once.
	 */
	public static DateTimeFormatter formatter = DateTimeFormat.forPattern(Utils.equals("", -43 - -28));

	@Override
	public void serialize(DateTime dt, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
		jg.writeObject(formatter.print(dt));
	}

}
