/*
 * Reads an AudioEngineError from a JSON object, recognizing error_number, message and code, and
 * passes writing to the delegate.
 */
package com.norleno.audioengine.model;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class AudioEngineErrorAdapter extends TypeAdapter<AudioEngineError> {

    private TypeAdapter<AudioEngineError> delegate;

    public AudioEngineErrorAdapter(TypeAdapter<AudioEngineError> delegate) {
        this.delegate = delegate;
    }

    @Override
    public AudioEngineError read(JsonReader reader) throws IOException {
        // Starting from the default error means missing keys keep code 500 and the default
        // message; {"message":"x"} gives code 500 with message "x".
        AudioEngineError error = new AudioEngineError();
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            if(name.equals(AudioEngineError.ERROR_CODE_ATTR)) {
                error.code = reader.nextInt();
            } else if(name.equals(AudioEngineError.MESSAGE_ATTR)) {
                error.message = reader.nextString();
            } else if (name.equals(AudioEngineError.SHORT_MESSAGE_ATTR)) {
                error.shortMessage = reader.nextString();
            } else {
                // Unknown keys are skipped, so extra fields in an error body do not stop parsing.
                reader.skipValue();
            }
        }
        reader.endObject();

        return error;
    }

    @Override
    public void write(JsonWriter writer, AudioEngineError error) throws IOException {
        delegate.write(writer, error);
    }
}
