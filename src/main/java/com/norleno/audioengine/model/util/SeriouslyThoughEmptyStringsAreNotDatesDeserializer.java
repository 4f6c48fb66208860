package com.norleno.audioengine.model.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date deserializer class. Empty strings are deserialized as null instead of a date.
 */
public class SeriouslyThoughEmptyStringsAreNotDatesDeserializer implements JsonDeserializer<Date> {

    private SimpleDateFormat dateFormatter;
    private String dateFormat = "yyyy-MM-dd"; //Default

    //For Overriding the default date format.
    public SeriouslyThoughEmptyStringsAreNotDatesDeserializer( String dateFormat ){
       this.dateFormat = dateFormat;
    }

    public SeriouslyThoughEmptyStringsAreNotDatesDeserializer(){}

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Date date = null;
        // A new formatter is built on every call from dateFormat, so the pattern given to the
        // constructor always applies.
        dateFormatter = new SimpleDateFormat(this.dateFormat);
        // Only the exact empty string maps to null; a string of spaces is parsed and fails as a
        // JsonParseException.
        if(!json.getAsString().equals("")) {
            try {
                // SimpleDateFormat.parse reads a leading match and ignores any text after it.
                date = dateFormatter.parse(json.getAsString());
            } catch (ParseException e) {
                //Let Parse Exception Propagate and have GSON handle the error.
                throw new JsonParseException( e.getMessage() );
            }
        }
        return date;
    }
}
