package com.selrobex.drasator.virtual.vega.mapping;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UriTemplateTest {

	@Test
	void matchesAnIriBackToTheColumnValues() {
		UriTemplate aTemplate = new UriTemplate("http://example.com/emp/{dept}/{id}", false, true);
		assertEquals(Arrays.asList("dept", "id"), aTemplate.getVariableNames());

		Map<String, String> aValues = aTemplate.match("http://example.com/emp/Sales%20EU/7").get();
		assertEquals("Sales EU", aValues.get("dept"));
		assertEquals("7", aValues.get("id"));

		assertFalse(aTemplate.matches("http://example.com/dept/Sales/7"));
		// a variable takes at least one character unless empty values are allowed
		assertFalse(aTemplate.matches("http://example.com/emp//7"));
		assertTrue(new UriTemplate("http://example.com/emp/{dept}/{id}", true, false).matches("http://example.com/emp//7"));
	}

	@Test
	void repeatedVariablesEscapesAndErrors() {
		UriTemplate aTwice = new UriTemplate("{a}-{a}", false, false);
		assertEquals(Arrays.asList("a"), aTwice.getVariableNames());
		assertTrue(aTwice.matches("x-x"));
		assertFalse(aTwice.matches("x-y"));

		// escaped braces are text; regex characters in the text are taken literally
		UriTemplate aEscaped = new UriTemplate("\\{n\\}.{v}", false, false);
		assertEquals(Optional.of("1"), aEscaped.match("{n}.1").map(m -> m.get("v")));
		assertFalse(aEscaped.matches("{n}x1"));

		// without percent decoding the captured text is kept as is
		assertEquals("a%20b", new UriTemplate("p/{x}", false, false).match("p/a%20b").get().get("x"));

		assertThrows(IllegalArgumentException.class, () -> new UriTemplate("p/{x", false, false));
	}
}
