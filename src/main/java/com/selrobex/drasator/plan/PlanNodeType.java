/*
 * Lists the kinds a plan node reports from getType, from scans and joins to service calls and
 * update operations such as Load or Clear.
 */
package com.selrobex.drasator.plan;

public enum PlanNodeType {

	Join, Scan, Union, Filter, Order, Singleton, Empty, Sort, Scope, NaryJoin, Bind, Unnest, Group, Values, Minus,
    PropertyPath, Path, PropertyFunction, Slice, Distinct, Reduced, Projection, Reasoning, Describe, Service, ServiceJoin,
	Add, Clear, Copy, Create, DeleteData, InsertData, Load, Modify, Move, Update, BGPIndex, Hint, Top, ServiceTranslationResult,
	Opaque, MaterializedSolutions, Validate
}
