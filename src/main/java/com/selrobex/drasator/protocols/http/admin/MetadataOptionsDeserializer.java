package com.selrobex.drasator.protocols.http.admin;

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

/**
 * MetadataOptionsDeserializer for deserializing meta properties into Metadata object. 
 * Note that here we might encounter meta properties that are unknown to the product,
 * so just skip them. All properties of collection type must be of type Collection&lt;String/&gt;
 */
@Deprecated
public final class MetadataOptionsDeserializer implements JsonDeserializer<MetadataOptions> {

	@Override
	public MetadataOptions deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		Metadata aMetadata = Metadata.create();
		if(json != null && json.isJsonObject()) {
			JsonObject topJSON = json.getAsJsonObject();
			for (Map.Entry<String, JsonElement> aProp : topJSON.entrySet()) {
				JsonElement aPropVal = aProp.getValue();
				MetaProperty aMetaProp = getProperty(aProp.getKey());
				if(aMetaProp == null) {
					// skip unknown meta property
					continue;
				}
				if(aPropVal.isJsonArray()) {
					List<?> aStrValues = Lists.newArrayList(Iterables.transform(aPropVal.getAsJsonArray(), this::getStringValue));
					aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(Joiner.on('\u0002').join(aStrValues)));
				} else if(aPropVal.isJsonObject() && aPropVal.getAsJsonObject().has("value")) {
					// objects carrying a "value" field are read from that field
					// using the property IO
					aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(
						aPropVal.getAsJsonObject().getAsJsonPrimitive("value").getAsString()));
				} else {
					aMetadata.set(aMetaProp, aMetaProp.getTextIO().read(getStringValue(aPropVal)));
				}
			}
		}
		return new MetadataOptions(aMetadata);
	}
	
	private MetaProperty getProperty(String theKey) {
		MetaProperty aProp = MetaProperties.get(theKey);
		if (aProp == null && theKey.startsWith("dbms.")) {
			aProp = MetaProperties.get(theKey.substring(5));
		}
		return aProp;
	}
	
	private String getStringValue(JsonElement theElem) {
		return theElem.isJsonPrimitive() && theElem.getAsJsonPrimitive().isString() ? theElem.getAsJsonPrimitive().getAsString() : theElem.toString();
	}
}
