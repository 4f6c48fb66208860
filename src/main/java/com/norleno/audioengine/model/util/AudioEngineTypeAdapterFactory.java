package com.norleno.audioengine.model.util;

import com.norleno.audioengine.model.Account;
import com.norleno.audioengine.model.AccountAdapter;
import com.norleno.audioengine.model.AudioEngineError;
import com.norleno.audioengine.model.AudioEngineErrorAdapter;
import com.norleno.audioengine.model.Checkout;
import com.norleno.audioengine.model.CheckoutAdapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.ContentAdapter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Gson type adapter factory that wraps the default adapters of the audio engine model classes.
 */
public class AudioEngineTypeAdapterFactory implements TypeAdapterFactory {
    /**
     *
     * @param gson the GSON object reference
     * @param typeToken the specific object being marshaled or unmarshaled
     * @param <T> the generic object type
     * @return the appropriate child Adapter, or null for any other type
     */
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // getDelegateAdapter skips this factory, so the wrapped adapter is the one Gson would use
        // without it, and the custom adapters cannot recurse back into create.
        TypeAdapter<T> defaultTypeAdapter = gson.getDelegateAdapter(this, typeToken);
        TypeAdapter customTypeAdapter = null;
        try {
            // Only exact raw classes match; a subclass of one of these model classes keeps its
            // normal Gson adapter.
            if (typeToken.getRawType() == Content.class) {
                customTypeAdapter = new ContentAdapter((TypeAdapter) defaultTypeAdapter);
            } else if (typeToken.getRawType() == Account.class) {
                customTypeAdapter = new AccountAdapter((TypeAdapter) defaultTypeAdapter);
            } else if (typeToken.getRawType() == Checkout.class) {
                customTypeAdapter = new CheckoutAdapter((TypeAdapter) defaultTypeAdapter);
            } else if (typeToken.getRawType() == AudioEngineError.class) {
                customTypeAdapter = new AudioEngineErrorAdapter((TypeAdapter) defaultTypeAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null tells Gson this factory does not handle the type, so every class other than the
        // four model types falls through to the next factory.
        return customTypeAdapter;
    }

}
