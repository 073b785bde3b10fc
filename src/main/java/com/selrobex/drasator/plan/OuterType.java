package com.selrobex.drasator.plan;

public enum OuterType {

    /**
     * None - The inner join of the two args
     */
    None,

    /**
     * LeftOuter - The left outer join of the two args.
     */
    LeftOuter,

    /**
     * LeftHashedOuter - A hashed left outer join of the two args.
     */
    LeftHashedOuter;

    /**
     * Method isOuter returns whether or not this is an outer join.
     *
     * @return the outer (type boolean) of this OuterType object.
     */
    public boolean isOuter() {
        // Both LeftOuter and LeftHashedOuter count as outer; only None is an inner join.
        return this != None;
    }

    /**
     * Method isLeftOuter returns whether or not this is a left outer join or not.
     *
     * @return the leftOuter (type boolean) of this OuterType object.
     */
    public boolean isLeftOuter() {
        // With the current constants this gives the same answer as isOuter.
        return this == LeftHashedOuter || this == LeftOuter;
    }
}
