/*
 * Reads an Account from a JSON object key by key and hands all writing to the delegate adapter
 * passed in.
 */
package com.norleno.audioengine.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends TypeAdapter<Account> {

    private TypeAdapter<Account> delegate;
    private Gson gson;

    public AccountAdapter(TypeAdapter<Account> delegate) {
        this.delegate = delegate;
        // A plain Gson instance, so each ContentInfo is read by reflection and not by adapters
        // registered on the caller's Gson.
        this.gson = new GsonBuilder().create();
    }

    @Override
    public Account read(JsonReader reader) throws IOException {
        // Keys absent from the JSON leave the nulls set by the no-argument constructor.
        Account account = new Account();

        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            if(name.equals(Account.ID_ATTR)) {
                account._id = reader.nextLong();
            } else if(name.equals(Account.NAME_ATTR)) {
                account.name = reader.nextString();
            } else if(name.equals(Account.CONTENT_INFO_ATTR)) {
                List<ContentInfo> list = new ArrayList<ContentInfo>();
                reader.beginArray();
                while(reader.hasNext()) {
                    // Each element is read straight from the same reader, which is left positioned
                    // at the next array item.
                    list.add(gson.fromJson(reader,ContentInfo.class));
                }
                reader.endArray();

                account.contentInfo = list;
            } else {
                // Any other key, "purchases" included, is skipped, so purchases is always null
                // after reading.
                reader.skipValue();
            }
        }
        reader.endObject();

        return account;
    }

    @Override
    public void write(JsonWriter writer, Account value) throws IOException {
        delegate.write(writer, value);
    }
}
