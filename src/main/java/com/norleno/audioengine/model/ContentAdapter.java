/*
 * Gson type adapter that builds Content objects from JSON by hand, key by key, and leaves writing
 * entirely to the delegate given at construction. The constructor prepares three Gson instances,
 * and read picks one per key: a plain one for strings, arrays, booleans, floats and chapters, one
 * with a custom Date deserializer set up with the street date pattern, and one with a custom Long
 * deserializer. When a list key is present with a null array it becomes an empty ArrayList, prices
 * are rounded to two decimals, and unknown keys are skipped.
 */
package com.norleno.audioengine.model;

import com.norleno.audioengine.model.util.SeriouslyThoughEmptyStringsAreNotDatesDeserializer;
import com.norleno.audioengine.model.util.SeriouslyThoughEmptyStringsAreNotLongsDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Adapter to handle serialization of content
 **/
public class ContentAdapter extends TypeAdapter<Content> {

	private static final String TAG = "ContentAdapter";

	/**
	 * Date pattern passed to the custom Date deserializer; it applies only to the street_date key.
	 */
	private String STREET_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Used only by write, so only reading is customised here.
	 */
	private TypeAdapter<Content> delegate;
	private Gson gson;
	private Gson streetDateGson;
	private Gson integerGson;
	private DecimalFormat precision;

	public ContentAdapter(TypeAdapter<Content> delegate) {
		this.delegate = delegate;

		this.gson = new GsonBuilder().create();

		// A separate Gson keeps the custom Date handling confined to street_date; every other key
		// goes through the plain instance.
		this.streetDateGson = new GsonBuilder()
				.registerTypeAdapter(Date.class,
						new SeriouslyThoughEmptyStringsAreNotDatesDeserializer(
								this.STREET_DATE_FORMAT)).create();

		// Used only for actual_size, so no other key passes through the custom Long deserializer.
		this.integerGson = new GsonBuilder().registerTypeAdapter(Long.class,
				new SeriouslyThoughEmptyStringsAreNotLongsDeserializer()).create();

		// Prices are kept to two digits of precision.
		this.precision = new DecimalFormat("0.00");

		nullSafe();
	}

	@Override
	public Content read(JsonReader reader) throws IOException {

		// Keys absent from the JSON leave their fields as the Content constructor set them.
		Content content = new Content();
		reader.beginObject();
		// Each branch must consume exactly one value so that the next nextName call lands on a
		// key.
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id")) {
				content.contentId = this.gson.fromJson(reader, String.class);
				// _id is kept equal to contentId.
				content._id = content.contentId;
			} else if (name.equals("title")) {
				content.title = this.gson.fromJson(reader, String.class);
			} else if (name.equals("sub_title")) {
				content.subTitle = this.gson.fromJson(reader, String.class);
			} else if (name.equals("series")) {
				// A JSON null here yields an empty list, so the field is non-null whenever the key
				// is present; author, narrator, chapters and awards follow the same rule.
				String[] seriesArray = this.gson.fromJson(reader, String[].class);
				if (seriesArray != null) {
					content.series = new ArrayList<String>(
							Arrays.asList(seriesArray));
				} else {
					content.series = new ArrayList<String>();
				}
			} else if (name.equals("publisher")) {
				content.publisher = this.gson.fromJson(reader, String.class);
			} else if (name.equals("description")) {
				content.description = this.gson.fromJson(reader, String.class);
			} else if (name.equals("author")) {
				String[] authorArray = this.gson.fromJson(reader, String[].class);
				if (authorArray != null) {
					content.author = new ArrayList<String>(Arrays
							.asList(authorArray));
				} else {
					content.author = new ArrayList<String>();
				}
			} else if (name.equals("narrator")) {
				String[] narratorArray = this.gson.fromJson(reader, String[].class);
				if (narratorArray != null) {
					content.narrator = new ArrayList<String>(Arrays
							.asList(narratorArray));
				} else {
					content.narrator = new ArrayList<String>();
				}
			} else if (name.equals("chapters")) {
				Chapter[] chapterArray = this.gson
						.fromJson(reader, Chapter[].class);
				if (chapterArray != null) {
					content.chapters = new ArrayList<Chapter>(
							Arrays.asList(chapterArray));
				} else {
					content.chapters = new ArrayList<Chapter>();
				}
			} else if (name.equals("chapterized")) {
				content.chapterized = this.gson.fromJson(reader, Boolean.class);
			} else if (name.equals("runtime")) {
				content.runtime = this.gson.fromJson(reader, String.class);
			} else if (name.equals("isbn_retail")) {
				content.retailIsbn = this.gson.fromJson(reader, String.class);
			} else if (name.equals("isbn_library")) {
				content.libraryIsbn = this.gson.fromJson(reader, String.class);
			} else if (name.equals("listprice_retail")) {
				// The float is formatted to two decimals and parsed back, so 9.999 becomes "10.00"
				// and then 10.0.
				Float retailPriceFloat = this.gson.fromJson(reader,
						Float.class);
				if (retailPriceFloat != null) {
					content.retailListPrice = Float
							.parseFloat(this.precision
									.format(retailPriceFloat));
				} else {
					// A null price is stored as 0.0 rather than left null.
					content.retailListPrice = Float
							.parseFloat(this.precision.format(0));
				}
			} else if (name.equals("listprice_library")) {
				Float libraryPrice = this.gson.fromJson(reader, Float.class);
				if (libraryPrice != null) {
					content.libraryListPrice = Float
							.parseFloat(this.precision.format(libraryPrice));
				} else {
					content.libraryListPrice = Float.parseFloat(this.precision
							.format(0));
				}
			} else if (name.equals("genre")) {
				content.genre = this.gson.fromJson(reader, String.class);
			} else if (name.equals("cover_url")) {
				content.coverUrl = this.gson.fromJson(reader, String.class);
			} else if (name.equals("sample_url")) {
				content.sampleUrl = this.gson.fromJson(reader, String.class);
			} else if (name.equals("street_date")) {
				// Parsed with the "yyyy-MM-dd" pattern through streetDateGson.
				content.streetDate = this.streetDateGson.fromJson(reader, Date.class);
			} else if (name.equals("language")) {
				content.language = this.gson.fromJson(reader, String.class);
			} else if (name.equals("grade_level")) {
				content.gradeLevel = this.gson.fromJson(reader, String.class);
			} else if (name.equals("abridgment")) {
				content.abridgment = this.gson.fromJson(reader, String.class);
			} else if (name.equals("actual_size")) {
				content.size = this.integerGson.fromJson(reader,
						Long.class);
			} else if (name.equals("copyright")) {
				content.copyright = this.gson.fromJson(reader, String.class);
			} else if (name.equals("awards")) {
				String[] awardArray = this.gson.fromJson(reader, String[].class);
				if (awardArray != null) {
					content.awards = new ArrayList<String>(Arrays
							.asList(awardArray));
				} else {
					content.awards = new ArrayList<String>();
				}
			} else {
				// skipValue consumes the whole value, nested objects and arrays included, so the
				// loop resumes at the next key.
				reader.skipValue();
			}
		}
		// Reached once hasNext is false, closing the object opened by beginObject.
		reader.endObject();

		return content;
	}

	@Override
	public void write(JsonWriter writer, Content value) throws IOException {
		// Serialization goes unchanged through the delegate, not through the key mapping used by
		// read.
		this.delegate.write(writer, value);
	}

}
