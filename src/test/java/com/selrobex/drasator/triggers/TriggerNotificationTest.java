/*
 * Round-trips trigger notifications through their JSON form. Each one is written with appendJson
 * into bytes, read back as UTF-8 with fromJson, and compared field by field. This is done with
 * query rows, without them, and for a body too short to parse.
 */
package com.selrobex.drasator.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.impl.MapBindingSet;

import org.junit.jupiter.api.Test;

public class TriggerNotificationTest {

	/**
	 * Writes into memory and parses the same bytes, so every check sees exactly what a webhook
	 * receives.
	 */
	private static TriggerNotification roundTrip(final TriggerNotification theNotification) throws Exception {
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		theNotification.appendJson(aOut);
		return TriggerNotification.fromJson(new StringReader(aOut.toString(StandardCharsets.UTF_8)));
	}

	@Test
	public void notificationsTravelAsJson() throws Exception {
		// a notification with the query's results, as a webhook receives it
		final TriggerNotification aNotification = new TriggerNotification("new-people", "db1", 1700000000000L);
		aNotification.setQueryData(List.of(new MapBindingSet().add("s", Values.iri("urn:alice")).add("age", Values.literal(42)),
		                                   new MapBindingSet().add("s", Values.iri("urn:bob")).add("age", Values.literal(7))));

		final TriggerNotification aRead = roundTrip(aNotification);
		assertEquals("new-people", aRead.getName());
		assertEquals("db1", aRead.getDatabase());
		assertEquals(1700000000000L, aRead.getTimestamp());
		// Each row becomes "s age"; a ? would show a value lost on the way.
		final List<String> aValues = new ArrayList<>();
		for (BindingSet aSet : aRead.getQueryData()) {
			// the values come back as plain literals of their labels
			aValues.add(aSet.literal("s").map(Literal::label).orElse("?") + " " + aSet.literal("age").map(Literal::label).orElse("?"));
		}
		// The IRI urn:alice and the integer 42 come back with the labels urn:alice and 42, and the
		// rows keep the order they were sent in.
		assertEquals(List.of("urn:alice 42", "urn:bob 7"), aValues);

		// without results only the name, database and time are sent
		final TriggerNotification aBare = roundTrip(new TriggerNotification("t", "db2", 5L));
		assertEquals("t", aBare.getName());
		assertEquals(5L, aBare.getTimestamp());
		assertNull(aBare.getQueryData());

		// A body with only a name is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> TriggerNotification.fromJson(new StringReader("{\"name\": \"t\"}")));
	}
}
