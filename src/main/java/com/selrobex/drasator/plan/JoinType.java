package com.selrobex.drasator.plan;

/**
 * Type of join.
 *
 */
public enum JoinType {
	/**
	 * A materialized hash join.
	 */
	Hash,

	/**
	 * A direct hash join.
	 */
	DirectHash,

	/**
	 * A partitioned hash join.
	 */
	GraceHash,

	/**
	 * A merge join.
	 */
	Merge,

	/**
	 * An n-ary merge join.
	 */
	NaryMerge,

	/**
	 * A nested loop join.
	 */
	NestedLoop,

	/**
	 * A bind join.
	 */
	Bind,

	/**
	 * A block bind join.
	 */
	BlockBind,

	/**
	 * A sort merge join.
	 */
	SortMerge,
	
	/**
	 * A service join
	 */
	Service,

	/**
	 * A MultiWay Service join.
	 */
	MultiWayService;

	/**
	 * The match ignores case, so "hash" and "HASH" both give Hash. An unknown or null name returns
	 * null instead of throwing.
	 */
	public static JoinType fromCaseInsensitiveString(String theName){
		for(JoinType jt : values()){
			if(jt.name().equalsIgnoreCase(theName)){
				return jt;
			}
		}

		return null;
	}
}
