/*
 * Converts Checkout to and from JSON by hand, with both dates as text in the pattern
 * yyyy-MM-dd'T'HH:mm:ss. Reading starts from a default Checkout and fills only the keys it knows.
 * Writing emits the account, consumer and content ids, whichever dates are set, and the loan
 * period, but never the id.
 */
package com.norleno.audioengine.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CheckoutAdapter extends TypeAdapter<Checkout> {

    private TypeAdapter<Checkout> delegate;
    private Gson gson;
    private SimpleDateFormat df;

    public CheckoutAdapter(TypeAdapter<Checkout> delegate) {
        this.delegate = delegate;
        this.gson = new GsonBuilder().create();
        // The pattern has no time zone, so dates are parsed and formatted in the device's default
        // zone; Locale.US keeps the text independent of the device locale.
        this.df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    @Override
    public Checkout read(JsonReader reader) throws IOException {
        // Starts from the no-argument constructor, so a body without loan_period_minutes yields 0.
        Checkout co = new Checkout();
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            if(name.equals(Checkout.ID_ATTR)) {
                co.id = reader.nextString();
            } else if(name.equals(Checkout.CONTENT_ID_ATTR)) {
                co.contentId = reader.nextString();
            } else if(name.equals(Checkout.CONSUMER_ID_ATTR)) {
                co.consumerId = reader.nextString();
            } else if(name.equals(Checkout.ACCOUNT_ID_ATTR)) {
                co.accountId = reader.nextString();
            } else if(name.equals(Checkout.LOAN_PERIOD_ATTR)) {
                // nextInt fails on a null or fractional value, which ends the read.
                co.loanPeriod = reader.nextInt();
            } else if(name.equals(Checkout.CHECKOUT_DATE_ATTR)) {
                // A JSON null has to be consumed with nextNull, since nextString would throw on
                // it; the date stays null.
                if(reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    try {
                        // parse reads from the start of the text and ignores anything after the
                        // seconds, such as a fraction or zone suffix.
                        co.checkoutDate = df.parse(reader.nextString());
                    } catch(ParseException e) {
                        // Turns a malformed date into Gson's unchecked JsonParseException, which
                        // ends the whole read.
                        throw new JsonParseException("Exception parsing checkout date: "+e.getMessage());
                    }
                }
            } else if(name.equals(Checkout.CHECKIN_DATE_ATTR)) {
                if(reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    try {
                        co.checkinDate = df.parse(reader.nextString());
                    } catch(ParseException e) {
                        throw new JsonParseException("Exception parsing checkin date: "+e.getMessage());
                    }
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return co;
    }

    @Override
    public void write(JsonWriter writer, Checkout checkout) throws IOException {
        writer.beginObject();
        // The ids are written even when null, and the id field is never written at all.
        writer.name(Checkout.ACCOUNT_ID_ATTR).value(checkout.accountId);
        writer.name(Checkout.CONSUMER_ID_ATTR).value(checkout.consumerId);
        writer.name(Checkout.CONTENT_ID_ATTR).value(checkout.contentId);
        // Unset dates are left out entirely rather than written as null.
        if(checkout.checkoutDate != null) {
            writer.name(Checkout.CHECKOUT_DATE_ATTR).value(df.format(checkout.checkoutDate));
        }
        if(checkout.checkinDate != null) {
            writer.name(Checkout.CHECKIN_DATE_ATTR).value(df.format(checkout.checkinDate));
        }
        writer.name(Checkout.LOAN_PERIOD_ATTR).value(checkout.loanPeriod);
        writer.endObject();
    }
}
