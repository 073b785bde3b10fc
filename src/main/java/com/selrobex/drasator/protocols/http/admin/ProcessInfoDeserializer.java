/*
 * Gson adapter that writes a ProcessInfo as a flat JSON object, with an optional nested progress
 * object, and reads it back into a ProcessInfoImpl snapshot. Both directions share the member-name
 * constants, so a rename is made in one place. Reading fills gaps with defaults: no start time
 * gives -1, no status gives NOT_STARTED, no managed flag gives false, and a progress that is
 * missing or not an object gives no progress.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessInfoImpl;
import com.selrobex.drasator.process.ProcessType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads a {@link ProcessInfo} from the JSON the server writes for it (and writes it so, when the declared type of
 * the serialized value is {@link ProcessInfo}).
 */
public final class ProcessInfoDeserializer implements JsonDeserializer<ProcessInfo>, JsonSerializer<ProcessInfo> {

	/**
	 * type holds the ProcessType constant name, which valueOf needs when reading.
	 */
	private static final String TYPE = "type";
	private static final String KERNEL_ID = "kernelId";
	private static final String ID = "id";
	private static final String DB = "db";
	private static final String USER = "user";
	private static final String START_TIME = "startTime";
	private static final String STATUS = "status";
	private static final String MANAGED = "managed";
	private static final String PROGRESS = "progress";
	private static final String PROGRESS_MAX = "max";
	private static final String PROGRESS_CURRENT = "current";
	private static final String PROGRESS_STAGE = "stage";

	@Override
	public ProcessInfo deserialize(final JsonElement theJson, final Type theType, final JsonDeserializationContext theContext) throws JsonParseException {
		final JsonObject aObj = theJson.getAsJsonObject();

		Progress aProgress = null;
		// Inside a present progress object, max and current are required: when one is missing, get
		// returns null and getAsLong throws. stage may be missing or null.
		if (aObj.has(PROGRESS) && aObj.get(PROGRESS).isJsonObject()) {
			final JsonObject aProgressObj = aObj.getAsJsonObject(PROGRESS);
			aProgress = new Progress.Default(aProgressObj.get(PROGRESS_MAX).getAsLong(),
			                                 aProgressObj.get(PROGRESS_CURRENT).getAsLong(),
			                                 string(aProgressObj, PROGRESS_STAGE));
		}

		// type is the one required member of the process itself, and an unknown name throws
		// IllegalArgumentException. kernelId, id, db and user read as null when they are missing
		// or JSON null.
		return new ProcessInfoImpl(ProcessType.valueOf(aObj.get(TYPE).getAsString()),
		                           string(aObj, KERNEL_ID),
		                           string(aObj, ID),
		                           string(aObj, DB),
		                           string(aObj, USER),
		                           aObj.has(START_TIME) ? aObj.get(START_TIME).getAsLong() : -1,
		                           aObj.has(STATUS) ? ProcessInfo.Status.valueOf(aObj.get(STATUS).getAsString()) : ProcessInfo.Status.NOT_STARTED,
		                           aObj.has(MANAGED) && aObj.get(MANAGED).getAsBoolean(),
		                           aProgress);
	}

	@Override
	public JsonElement serialize(final ProcessInfo theInfo, final Type theType, final JsonSerializationContext theContext) {
		final JsonObject aObj = new JsonObject();
		aObj.addProperty(TYPE, theInfo.getType().name());
		aObj.addProperty(KERNEL_ID, theInfo.getKernelID());
		aObj.addProperty(ID, theInfo.getID());
		aObj.addProperty(DB, theInfo.getDBName());
		aObj.addProperty(USER, theInfo.getUser());
		aObj.addProperty(START_TIME, theInfo.getStartTime());
		// name() is called on both the status and the type, so a null in either fails the write.
		aObj.addProperty(STATUS, theInfo.getProcessStatus().name());
		aObj.addProperty(MANAGED, theInfo.isManaged());
		// The progress member is written only when progress is present. This matches the reader,
		// where a missing member reads as no progress.
		theInfo.progress().ifPresent(theProgress -> {
			final JsonObject aProgressObj = new JsonObject();
			aProgressObj.addProperty(PROGRESS_MAX, theProgress.maxProgress());
			aProgressObj.addProperty(PROGRESS_CURRENT, theProgress.current());
			aProgressObj.addProperty(PROGRESS_STAGE, theProgress.stage());
			aObj.add(PROGRESS, aProgressObj);
		});
		return aObj;
	}

	/**
	 * A missing member and an explicit JSON null both give null, because getAsString on a JSON
	 * null would throw.
	 */
	private static String string(final JsonObject theObj, final String theKey) {
		return theObj.has(theKey) && !theObj.get(theKey).isJsonNull() ? theObj.get(theKey).getAsString() : null;
	}
}
