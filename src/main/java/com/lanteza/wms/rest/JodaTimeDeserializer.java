/*
 * Reads a JSON string back into a Joda DateTime with JodaTimeSerializer's shared formatter, so it
 * accepts exactly the pattern serialization writes; text that does not match makes the formatter
 * throw.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTime;

public class JodaTimeDeserializer extends JsonDeserializer<DateTime> {
	@Override
	public DateTime deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
		return JodaTimeSerializer.formatter.parseDateTime(jp.getValueAsString());
	}
}
