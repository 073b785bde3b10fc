/*
 * String constants that name the variables of validation results. ALL lists eight of the ten names
 * in a fixed order and leaves out INVALID and UNSUPPORTED.
 */
package com.selrobex.drasator.icv.shacl.validator;

import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

public class Vars {
    public static final String FOCUS_NODE = "focusNode";
    public static final String VALUE_NODE = "valueNode";
    public static final String CONSTRAINT = "constraint";
    public static final String COMPONENT = "component";
    public static final String SEVERITY = "severity";
    public static final String MESSAGE = "message";
    public static final String INVALID = "invalid";
    public static final String UNSUPPORTED = "unsupported";
    public static final String PATH = "path";
    public static final String SHAPE = "shape";
    public static final List<String> ALL = ImmutableList.of(FOCUS_NODE, VALUE_NODE, CONSTRAINT, COMPONENT, SEVERITY, MESSAGE,
                                                            PATH, SHAPE);
}
