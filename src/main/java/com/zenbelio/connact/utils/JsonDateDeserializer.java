/*
 * Jackson deserializer that builds a Date from a JSON number, reading it as milliseconds since the
 * Unix epoch.
 */
package com.zenbelio.connact.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class JsonDateDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // The current token must be numeric; e.g. 1000 yields one second past the epoch.
        return new Date(p.getLongValue());
    }
}
