package com.brsanthu.dataexporter.model;

/**
 * Where a value is placed in its cell: vertically (top, middle, bottom) and horizontally (left, center, right).
 */
public enum AlignType {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

    public boolean isLeft() {
        return name().endsWith("_LEFT");
    }

    public boolean isCenter() {
        return name().endsWith("_CENTER");
    }

    public boolean isRight() {
        return name().endsWith("_RIGHT");
    }

    public boolean isTop() {
        return name().startsWith("TOP_");
    }

    public boolean isMiddle() {
        return name().startsWith("MIDDLE_");
    }

    public boolean isBottom() {
        return name().startsWith("BOTTOM_");
    }
}
