package com.drasator.http.io;

import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

public final class MetadataJsonDeserializer implements JsonDeserializer<Metadata> {

	@Override
	public Metadata deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		final Metadata aMetadata = Metadata.create();

		if (json != null && json.isJsonObject()) {
			final JsonObject topJSON = json.getAsJsonObject();

			for (Map.Entry<String, JsonElement> aProp : topJSON.entrySet()) {
				final JsonElement aPropVal = aProp.getValue();
				final MetaProperty aMetaProp = getProperty(aProp.getKey());

				if (aMetaProp != null) {
					if (aPropVal.isJsonArray()) { // MetaProperty holds a Collection type value
						final List<?> aStrValues = Lists.newArrayList(Iterables.transform(aPropVal.getAsJsonArray(), this::getStringValue));

						aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(Joiner.on('\u0002').join(aStrValues)));
					}
					else if (aPropVal.isJsonObject() && aPropVal.getAsJsonObject().has("value")) { // object wrapping the value under "value"
						aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(aPropVal.getAsJsonObject().getAsJsonPrimitive("value").getAsString()));
					}
					else {
						aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(getStringValue(aPropVal)));
					}
				}
			}
		}

		return aMetadata;
	}

	private MetaProperty getProperty(final String theKey) {
		MetaProperty aProp = MetaProperties.get(theKey);
		if (aProp == null && theKey.startsWith("dbms.")) { // fall back to the key without the "dbms." prefix
			aProp = MetaProperties.get(theKey.substring(5));
		}
		return aProp;
	}

	private String getStringValue(JsonElement theElem) {
		return theElem.isJsonPrimitive() && theElem.getAsJsonPrimitive().isString() ?
							   theElem.getAsJsonPrimitive().getAsString() : theElem.toString();
	}
}
