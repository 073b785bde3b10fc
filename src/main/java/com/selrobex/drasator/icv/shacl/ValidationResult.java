/*
 * Immutable record of one SHACL validation result, assembled through the nested Builder and
 * serialized by ValidationResultWriter. Equality ignores the message and treats any two blank
 * nodes as the same value. hashCode maps blank nodes to null so that equal results hash alike.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Objects;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.base.MoreObjects;

public class ValidationResult {

	private final Value focusNode;

	private final PropertyPath path;

	private final Value valueNode;

	private final Resource shape;

	private final Literal message;

	private final IRI severity;

	private final Resource constraint;

	private final IRI component;

	private ValidationResult(Builder theBuilder) {
		focusNode = theBuilder.focusNode;
		path = theBuilder.path;
		valueNode = theBuilder.valueNode;
		shape = theBuilder.shape;
		message = theBuilder.message;
		severity = theBuilder.severity;
		constraint = theBuilder.constraint;
		component = theBuilder.component;
	}

	public Value getFocusNode() {
		return focusNode;
	}

	public PropertyPath getPath() {
		return path;
	}

	public Value getValueNode() {
		return valueNode;
	}

	public Resource getShape() {
		return shape;
	}

	public Literal getMessage() {
		return message;
	}

	public IRI getSeverity() {
		return severity;
	}

	public Resource getConstraint() {
		return constraint;
	}

	public IRI getComponent() {
		return component;
	}

	/**
	 * Two results match on path, focus node, value node, shape, severity, constraint and
	 * component, and the message is not compared. For example, two results whose focus nodes are
	 * different blank nodes, with all other fields matching, are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		else {
			ValidationResult that = (ValidationResult) obj;
			return Objects.equals(path, that.path)
					&& valuesEqual(focusNode, that.focusNode)
					&& valuesEqual(valueNode, that.valueNode)
					&& valuesEqual(shape, that.shape)
					&& valuesEqual(severity, that.severity)
					&& valuesEqual(constraint, that.constraint)
					&& valuesEqual(component, that.component);
		}
	}

	/**
	 * Null matches only null, and a blank node matches any blank node whatever its id. Every other
	 * value uses its own equals.
	 */
	private boolean valuesEqual(Value v1, Value v2) {
		if (v1 == null) {
			return v2 == null;
		}
		if (v1 instanceof BNode) {
			return v2 instanceof BNode;
		}
		else {
			return v1.equals(v2);
		}
	}

	/**
	 * Mirrors valuesEqual for hashing: every blank node collapses to null, so results that equals
	 * treats as equal get the same hash code.
	 */
	private Value valueOrNull(Value value) {
		return value instanceof BNode
			   ? null // make all blank nodes equivalent
			   : value;
	}

	@Override
	public int hashCode() {
		// Severity and component are hashed as they are, and the message is left out to match
		// equals.
		return Objects.hash(path,
							valueOrNull(focusNode),
							valueOrNull(valueNode),
							valueOrNull(shape),
							severity,
							valueOrNull(constraint),
							component);
	}

	@Override
	public String toString() {
		return "ValidationResult{" +
			   "focusNode=" + focusNode +
			   ", path=" + path +
			   ", valueNode=" + valueNode +
			   ", shape=" + shape +
			   ", message=" + message +
			   ", severity=" + severity +
			   ", constraint=" + constraint +
			   ", component=" + component +
			   '}';
	}

	public Resource toRDF(Consumer<Statement> graph) {
		return ValidationResultWriter.writeResult(this, graph);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Prefills shape, message and severity from the shape, with severity defaulting to
	 * sh:Violation when the shape gives none. Focus node, value, path, constraint and component
	 * stay null until set.
	 */
	public static Builder builder(Shape shape) {
		return new Builder()
				.shape(shape.getResource())
				.message(shape.getMessage())
				.severity(MoreObjects.firstNonNull(shape.getSeverity(), SHACL.Violation));
	}

	/**
	 * The builder is mutable and reusable. build copies the current field values into a new
	 * result, so later setter or reset calls don't change results already built.
	 */
	public static class Builder {

		private Value focusNode;

		private PropertyPath path;

		private Value valueNode;

		private Resource shape;

		private Literal message;

		private IRI severity;

		private Resource constraint;

		private IRI component;

		public Builder focusNode(Value theFocusNode) {
			focusNode = theFocusNode;
			return this;
		}

		public Builder valueNode(Value theValueNode) {
			valueNode = theValueNode;
			return this;
		}

		public Builder shape(Resource theShape) {
			shape = theShape;
			return this;
		}

		public Builder severity(IRI theSeverity) {
			severity = theSeverity;
			return this;
		}

		public Builder message(Literal theMessage) {
			message = theMessage;
			return this;
		}

		public Builder component(IRI theComponent) {
			component = theComponent;
			return this;
		}

		public Builder path(PropertyPath thePath) {
			path = thePath;
			return this;
		}

		public Builder constraint(Resource theConstraint) {
			constraint = theConstraint;
			return this;
		}

		/**
		 * Clears every field so that one builder can assemble a fresh result.
		 * ValidationResultReader calls this before each result it reads.
		 */
		public Builder reset() {
			focusNode = null;
			path = null;
			valueNode = null;
			shape = null;
			message = null;
			severity = null;
			constraint = null;
			component = null;
			return this;
		}

		public ValidationResult build() {
			return new ValidationResult(this);
		}
	}
}
