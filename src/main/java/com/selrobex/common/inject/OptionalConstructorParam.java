/*
 * Holds a possibly null value that Guice fills through an optional field injection, so a
 * constructor can take a parameter whose binding may be absent. The or, orNull, isPresent and
 * asOptional accessors all treat null as absent.
 */
package com.selrobex.common.inject;

import java.util.Optional;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.inject.google.inject.Inject;

/**
 * Container for optional constructor parameters with nullable values
 */
public final class OptionalConstructorParam<T> implements Supplier<T> {

	/**
	 * With optional = true Guice leaves the field null when T has no binding, instead of failing
	 * injection.
	 */
	@Inject(optional = true)
	private T value;

	@Inject
	public OptionalConstructorParam() {
		// no-op
	}

	public OptionalConstructorParam(T theValue) {
		this.value = theValue;
	}

	@Override
	public T get() {
		return value;
	}

	public T or(T theDefault) {
		return value == null ? theDefault : value;
	}

	/**
	 * The supplier is called every time, even when a value is present, so any side effect of it
	 * always happens.
	 */
	public T or(Supplier<? extends T> theDefault) {
		return or(theDefault.get());
	}

	public T orNull() {
		return or((T) null);
	}

	public Optional<T> asOptional() {
		return Optional.ofNullable(value);
	}

	/**
	 * Both equals and hashCode throw, so instances can't be compared or used as hash keys.
	 */
	@Override
	public boolean equals(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int hashCode() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("value", value).toString();
	}

	public boolean isPresent() {
		return value != null;
	}

	public static <T> OptionalConstructorParam<T> create(T theValue) {
		return new OptionalConstructorParam<>(theValue);
	}
}
