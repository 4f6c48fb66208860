/*
 * Reads two audiobook JSON strings through a Gson built with the engine's type adapter factory,
 * and checks which fields come through intact.
 */
package com.norleno.audioengine.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norleno.audioengine.model.util.AudioEngineTypeAdapterFactory;

import org.junit.Test;

/** The audiobook JSON as the engine's Gson (ContentEngine, DownloadContentTask) reads it. */
public class ContentAdapterTest {
    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new AudioEngineTypeAdapterFactory()).create();

    @Test
    public void emptyOrNumericSizeAndEmptyDateDoNotLoseTheBook() {
        // Both actual_size and street_date are empty strings here; the book must still parse, with
        // size read as 0 and the nested chapter kept.
        Content empty = gson.fromJson("{\"id\":\"b7\",\"title\":\"T\",\"actual_size\":\"\",\"street_date\":\"\","
                + "\"chapters\":[{\"part_number\":1,\"chapter_number\":2,\"duration\":\"15000\",\"key\":\"k\"}]}", Content.class);
        assertEquals("b7", empty._id);
        assertEquals("T", empty.title);
        assertEquals(Long.valueOf(0), empty.size);
        assertEquals(Integer.valueOf(2), empty.chapters.get(0).chapterNumber);

        Content sized = gson.fromJson("{\"id\":\"b8\",\"actual_size\":123456789012,\"listprice_retail\":9.999}", Content.class);
        // 123456789012 is above Integer.MAX_VALUE, so size must be read as a long without
        // overflow.
        assertEquals(Long.valueOf(123456789012L), sized.size);
        // The test expects exactly 10.0f (delta 0) from 9.999, so the price is rounded as it is
        // read.
        assertEquals(10.0f, sized.retailListPrice, 0f);
    }
}
