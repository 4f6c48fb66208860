/*
 * Reads a JSON value as a Long, giving 0 when its string form is empty and otherwise parsing it
 * with getAsLong, so an empty string field becomes 0 instead of failing.
 */
package com.norleno.audioengine.model.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class SeriouslyThoughEmptyStringsAreNotLongsDeserializer implements JsonDeserializer<Long> {

    @Override
    public Long deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        Long fileSize = 0L;
        if(!jsonElement.getAsString().equals("")) {
            fileSize=jsonElement.getAsLong();
        }
        return fileSize;
    }
}
