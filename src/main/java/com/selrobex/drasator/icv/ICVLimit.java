package com.selrobex.drasator.icv;

import com.selrobex.common.base.Option;

/**
 * <p>Limits applied to constraint evaluation: the constraint size and whether external constraints are allowed.</p>
 * 
 * @see Option
 */
public interface ICVLimit {
  /**
   * Default limit: external constraints are allowed and constraint size is capped only by
   * Integer.MAX_VALUE.
   */
  ICVLimit UNLIMITED = new ICVLimit() {
    @Override
    public boolean getAllowExternalConstraints() {
      return true;
    }

    @Override
    public int getConstraintSizeLimit() {
      return Integer.MAX_VALUE;
    }
  };

  /**
   * Read under the key "icv.limit". When unset, the UNLIMITED instance applies.
   */
  public static final Option<ICVLimit> OPTION = Option.create("icv.limit", ICVLimit.UNLIMITED);

  int getConstraintSizeLimit();

  boolean getAllowExternalConstraints();
}
