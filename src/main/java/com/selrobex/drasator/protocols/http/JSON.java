/*
 * Wraps a single Gson instance and converts through it between objects, JSON trees and JSON text.
 * The instance is built once, with custom adapters for metadata options, commit results, process
 * info and transaction info. Subclasses inherit the instance method toJsonString, while the static
 * methods serve any caller.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.admin.MetadataOptionsDeserializer;
import com.selrobex.drasator.protocols.http.admin.MetadataOptionsSerializer;
import com.selrobex.drasator.protocols.http.admin.ProcessInfoDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * This abstract class allowes any other class to implement easy to use within class JSON serialization
 */
public abstract class JSON {

	private static final Gson GSON = new GsonBuilder()
		.registerTypeAdapter(MetadataOptions.class, new MetadataOptionsSerializer())
		.registerTypeAdapter(MetadataOptions.class, new MetadataOptionsDeserializer())
		.registerTypeAdapter(CommitResult.class, new CommitResultDeserializer())
		.registerTypeAdapter(ProcessInfo.class, new ProcessInfoDeserializer())
		.registerTypeAdapter(TxInfo.class, new TxInfoAdapter())
		.create();

	public String toJsonString(final Object theObj) 
	{
		return GSON.toJson(theObj);
	}

	/**
	 * Throws IllegalStateException when the tree is not a JSON object, for example for a string, a
	 * number, an array or null.
	 */
	public static JsonObject toJson(final Object theObj)
	{
		return GSON.toJsonTree(theObj).getAsJsonObject();
	}

	/**
	 * Pass a Type for generic values such as lists, whose element type a plain Class loses to
	 * erasure.
	 */
	public static JsonElement toJson(final Object theObj, final Type theType)
	{
		return GSON.toJsonTree(theObj, theType);
	}
	
	public static <T> T fromJsonString(final String theJson, final Class<T> theClass)
	{
		return GSON.fromJson(theJson, theClass);
	}

	public static <T> T fromJsonString(final String theJson, final Type theType)
	{
		return GSON.fromJson(theJson, theType);
	}

	public static Gson getGson()
	{
		return GSON;
	}
}
