package com.drasator.http.io;

import com.selrobex.common.base.Numbers;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collection;

import shadow.com.google.common.google.common.base.Strings;

public final class MetadataJsonSerializer implements JsonSerializer<Metadata> {
	@Override
	public JsonElement serialize(final Metadata aMeta, final Type typeOfSrc,
								 final JsonSerializationContext context) {
		final JsonObject aJson = new JsonObject();
		for (MetaProperty aProp : aMeta) {
			if (aMeta.get(aProp) instanceof Boolean) {
				aJson.addProperty(aProp.getName(), (Boolean) aMeta.get(aProp));
			}
			else if (aMeta.get(aProp) instanceof Number) { // set it to the default value if it's NaN
				final Number aNumProp = (Number) aMeta.get(aProp);
				aJson.addProperty(aProp.getName(), Numbers.isNaN(aNumProp) ? (Number) aProp.getDefaultValue() : aNumProp);
			}
			else if (aMeta.get(aProp) instanceof Collection) {
				final String aCollectionSerialized = aProp.getTextIO().write(aMeta.get(aProp));
				final JsonArray aJsonArray = new JsonArray();
				final String[] anElemsArr = aCollectionSerialized.split(String.valueOf('\u0002'));

				for (String aStr : anElemsArr) {
					if (!Strings.isNullOrEmpty(aStr)) {
						try {
							aJsonArray.add(JsonParser.parseString(aStr));
						}
						catch (JsonParseException jpe) { // treat it as a plain string
							aJsonArray.add(new JsonPrimitive(aStr));
						}
					}
				}

				aJson.add(aProp.getName(), aJsonArray);
			}
			else {
				aJson.addProperty(aProp.getName(), aProp.getTextIO().write(aMeta.get(aProp)));
			}
		}
		return aJson;
	}
}
