package com.selrobex.drasator.protocols.http.admin;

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

/**
 * MetadataOptionsSerializer for serializing meta properties into JSON. The assumptions are:
 * 1) All collection types will be either deserialized to Java List or will produce collection with simple string values.
 * 2) All properties of mapped type will be treated as collection of string/string pairs
 */
@Deprecated
public class MetadataOptionsSerializer implements JsonSerializer<MetadataOptions> {

	@Override
	public JsonElement serialize(MetadataOptions src, Type typeOfSrc, JsonSerializationContext context) {
		Metadata aMeta = src.getMetadata();
		JsonObject aJson = new JsonObject();
		for (MetaProperty aProp : aMeta) {
			if(aMeta.get(aProp) instanceof Boolean) {
				aJson.addProperty(aProp.getName(), (Boolean)aMeta.get(aProp));
			} else if (aMeta.get(aProp) instanceof Number) {
				aJson.addProperty(aProp.getName(), (Number)aMeta.get(aProp));
			} else if (aMeta.get(aProp) instanceof Collection) {
				String aCollectionSerialized = aProp.getTextIO().write(aMeta.get(aProp));
				JsonArray aJsonArray = new JsonArray();
				String[] anElemsArr = aCollectionSerialized.split(String.valueOf('\u0002'));
				for (String aStr : anElemsArr) {
					if(!Strings.isNullOrEmpty(aStr)){
						try {
							aJsonArray.add(JsonParser.parseString(aStr));
						} catch( JsonParseException jpe) {
							aJsonArray.add(new JsonPrimitive(aStr));
						}
					}
				}
				aJson.add(aProp.getName(), aJsonArray);
			} else {
				aJson.addProperty(aProp.getName(), aProp.getTextIO().write(aMeta.get(aProp)));
			}
		}
		return aJson;
	}

}
