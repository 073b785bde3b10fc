/*
 * Groups tests and nested suites under a name and a directory against which relative test files
 * resolve. It holds a defaults Test built from the given one and linked back to this suite, and
 * test visits its children depth-first in list order, which count and the runner both rely on.
 */
package com.selrobex.drasator.api.test;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

public class TestSuite implements Testable {

	private final String name;
	private Path dir;
	private Test defaults;
	final List<Testable> tests;

	public TestSuite(String name, Path dir, Test defaults) {
		this(name, dir, defaults, ImmutableList.of());
	}

	public TestSuite(String name, Path dir, Test defaults, List<? extends Testable> tests) {
		this.name = Preconditions.checkNotNull(name);
		this.dir = Preconditions.checkNotNull(dir);
		// Copied into a mutable list, so even the empty ImmutableList from the short constructor
		// can take tests later.
		this.tests = Lists.newArrayList(tests);
		this.defaults = new Test(defaults);
		defaults().setSuite(this);
	}
	
	public int count() {
		MutableInt count = new MutableInt(0);
		test(test -> count.increment());		
		return count.intValue();
	}

	@Override
	public String name() {
		return name;
	}
	
	public Path dir() {
		return dir;
	}

	public Test defaults() {
		return defaults;
	}

	public List<Testable> tests() {
		return tests;
	}

	@Override
	public void test(Consumer<Test> tester) {
		// Every child receives the same consumer; child suites pass it on to their own children.
		tests.forEach(test -> test.test(tester));
	}
	
	@Override
	public String toString(String indent) {
		// Prints this suite's header at indent, then each child three spaces deeper on its own
		// line.
		return tests.stream().map(test -> test.toString(indent + "   "))
		                     .collect(Collectors.joining(System.lineSeparator(), 
		                                                 indent + this.toString() + System.lineSeparator(), ""));
	}


	@Override
	public String toString() {
		return "TestSuite{" +
		       "name='" + name + '\'' +
		       ", dir='" + dir() + '\'' + 
		"}";
	}
}
