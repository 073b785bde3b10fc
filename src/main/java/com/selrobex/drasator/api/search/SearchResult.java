/*
 * An immutable value for one search hit, holding the hit resource, its score and its index.
 * Equality and hashing combine all three fields. copy builds a new instance that shares the same
 * resource reference.
 */
package com.selrobex.drasator.api.search;

import com.selrobex.common.base.Copyable;
import com.drasator.stark.Resource;

/**
 * A single search result.
 *
 */
public final class SearchResult implements Copyable<SearchResult> {
  private final double mScore;
  private final int mIndex;
  private final Resource mHit;

  private SearchResult(final Resource theHit, final double theScore, final int theIndex) {
    mHit = theHit;
    mScore = theScore;
    mIndex = theIndex;
  }

  public static SearchResult create(final Resource theHit, final double theScore, final int theIndex) {
    return new SearchResult(theHit, theScore, theIndex);
  }

  @Override
  public SearchResult copy() {
    return new SearchResult(mHit, mScore, mIndex);
  }

  /**
   * Returns the hit score.
   * @return the hit score.
   */
  public double getScore() {
    return mScore;
  }

  /**
   * Returns the hit index.
   * @return the hit index.
   */
  public int getIndex() {
    return mIndex;
  }

  /**
   * Returns the hit resource.
   * @return the hit resource.
   */
  public Resource getHit() {
    return mHit;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SearchResult that = (SearchResult) o;

    if (mIndex != that.mIndex) return false;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
    if (Double.compare(that.mScore, mScore) != 0) return false;
    if (mHit != null ? !mHit.equals(that.mHit) : that.mHit != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Because -0.0 == +0.0 is true, both zeros hash to 0L; they compare unequal in equals, which
    // the hash contract allows.
    long temp = mScore != +0.0d ? Double.doubleToLongBits(mScore) : 0L;
    // Folds the 64-bit pattern into 32 bits by xoring its halves.
    int result = (int) (temp ^ (temp >>> 32));
    result = 31 * result + mIndex;
    result = 31 * result + (mHit != null ? mHit.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // The index is left out of the printed form.
    return getScore() + " " + getHit();
  }
}
