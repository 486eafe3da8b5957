/*
 * Converts a TourOrPoi to and from JSON by hand through Gson's streaming reader and writer, so the
 * keys and their order are set by write, not by the class's fields. write and read use the same
 * key names. read always builds a plain TourOrPoi, so a subclass comes back as a TourOrPoi. Only
 * the nested ski resort goes through Gson's reflection, using the private Gson instance in both
 * directions.
 */
package de.mirorix.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Streams a TourOrPoi of the cached object lists ("oids-...") field by field. Whatever the
 * runtime class (a DetailedTourOrPoi from the web, say), only the list fields are written, "id"
 * first and "sourceId" before "regions", the order OAApiV1.filterOids reads them in. Unknown
 * names are skipped when reading.
 */
public class TourOrPoiGsonAdapter extends TypeAdapter<TourOrPoi> {

	/** used for the nested ski resort data only */
	private final Gson gson = new Gson();

	@Override
	public void write(JsonWriter out, TourOrPoi tourOrPoi) throws IOException {
		// A null object becomes a JSON null, which read turns back into null.
		if (tourOrPoi == null) {
			out.nullValue();
			return;
		}
		out.beginObject();
		out.name("id").value(tourOrPoi.getId());
		out.name("title").value(tourOrPoi.getTitle());
		out.name("type").value(tourOrPoi.getType());
		out.name("latitude").value(tourOrPoi.getLatitude());
		out.name("longitude").value(tourOrPoi.getLongitude());
		out.name("length").value(tourOrPoi.getLength());
		out.name("time").value(tourOrPoi.getTime());
		out.name("difficulty").value(tourOrPoi.getDifficulty());
		out.name("ranking").value(tourOrPoi.getRanking());
		out.name("categoryid").value(tourOrPoi.getCategoryid());
		out.name("iconName").value(tourOrPoi.getIconName());
		out.name("imageid").value(tourOrPoi.getImageid());
		out.name("favicon").value(tourOrPoi.getFavicon());
		out.name("sourceId").value(tourOrPoi.getSourceId());
		out.name("top").value(tourOrPoi.isTop());
		// A null region list writes no "regions" key, so reading leaves the field at its default
		// instead of an empty list.
		if (tourOrPoi.getRegions() != null) {
			out.name("regions").beginArray();
			for (String region : tourOrPoi.getRegions()) {
				out.value(region);
			}
			out.endArray();
		}
		if (tourOrPoi.getSkiresort() != null) {
			out.name("skiresort");
			// toJson writes into the same writer, so the resort object becomes the value of the
			// name written just before.
			gson.toJson(tourOrPoi.getSkiresort(), Skiresort.class, out);
		}
		out.endObject();
	}

	@Override
	public TourOrPoi read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		// Keys missing from the input leave the new object's defaults in place.
		TourOrPoi tourOrPoi = new TourOrPoi();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			// This check runs before the name checks because nextString and the other typed reads
			// fail on a JSON null. A null value of any key is consumed and its setter is never
			// called.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
			} else if (name.equals("id")) {
				tourOrPoi.setId(in.nextString());
			} else if (name.equals("title")) {
				tourOrPoi.setTitle(in.nextString());
			} else if (name.equals("type")) {
				tourOrPoi.setType(in.nextString());
			} else if (name.equals("latitude")) {
				tourOrPoi.setLatitude(in.nextDouble());
			} else if (name.equals("longitude")) {
				tourOrPoi.setLongitude(in.nextDouble());
			} else if (name.equals("length")) {
				tourOrPoi.setLength(in.nextDouble());
			} else if (name.equals("time")) {
				tourOrPoi.setTime(in.nextInt());
			} else if (name.equals("difficulty")) {
				tourOrPoi.setDifficulty(in.nextInt());
			} else if (name.equals("ranking")) {
				tourOrPoi.setRanking(in.nextDouble());
			} else if (name.equals("categoryid")) {
				tourOrPoi.setCategoryid(in.nextString());
			} else if (name.equals("iconName")) {
				tourOrPoi.setIconName(in.nextString());
			} else if (name.equals("imageid")) {
				tourOrPoi.setImageid(in.nextString());
			} else if (name.equals("favicon")) {
				tourOrPoi.setFavicon(in.nextString());
			} else if (name.equals("sourceId")) {
				tourOrPoi.setSourceId(in.nextString());
			} else if (name.equals("top")) {
				tourOrPoi.setTop(in.nextBoolean());
			} else if (name.equals("regions")) {
				ArrayList<String> regions = new ArrayList<String>();
				in.beginArray();
				while (in.hasNext()) {
					regions.add(in.nextString());
				}
				in.endArray();
				tourOrPoi.setRegions(regions);
			} else if (name.equals("skiresort")) {
				// The delegate consumes the whole nested object, leaving the reader at the next
				// name.
				tourOrPoi.setSkiresort(gson.<Skiresort>fromJson(in, Skiresort.class));
			} else {
				// skipValue also consumes nested objects and arrays, so unknown keys of any shape
				// are passed over.
				in.skipValue();
			}
		}
		in.endObject();
		return tourOrPoi;
	}
}
