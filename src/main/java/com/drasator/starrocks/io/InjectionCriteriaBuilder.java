package com.drasator.starrocks.io;

/**
 * A Fluent builder for specifying when fault injection should occur
 */
public final class InjectionCriteriaBuilder {
  private String mFunctionName = "";
  private String mFileName = "";
  /**
   * A count of 1 means the first matching call triggers injection unless injectCallCount() sets
   * another.
   */
  private int mInjectCallCount = 1;// check at least once, by default
  /**
   * Unless error() is called, this value is sent to the native side as the error code.
   */
  private String mError = "rocksdb::OK";
  private String mErrorMsg = "";
  private boolean mRepeat = false;

  /**
   * Specify the Function name to match
   *
   * @param theFunctionName the function name
   * @return this builder
   */
  public InjectionCriteriaBuilder functionName(final String theFunctionName) {
    mFunctionName = theFunctionName;
    return this;
  }

  /**
   * Specify the file name to match
   *
   * @param theFileName the file name
   * @return this builder
   */
  public InjectionCriteriaBuilder fileName(final String theFileName) {
    mFileName = theFileName;
    return this;
  }

  /**
   * Specify the Call Count at which point injection should occur
   *
   * @param theInjectCallCount the count
   * @return this builder
   */
  public InjectionCriteriaBuilder injectCallCount(final int theInjectCallCount) {
    mInjectCallCount = theInjectCallCount;
    return this;
  }

  /**
   * Specify the error code that should be returned
   *
   * @param theError the error
   * @return this builder
   */
  public InjectionCriteriaBuilder error(final String theError) {
    mError = theError;
    return this;
  }

  /**
   * Specify the error code message that should be returned
   *
   * @param theErrorMsg the error msg
   * @return this builder
   */
  public InjectionCriteriaBuilder errorMsg(final String theErrorMsg) {
    mErrorMsg = theErrorMsg;
    return this;
  }

  /**
   * Specify that this codepoint should repeat
   *
   * @return this builder
   */
  public InjectionCriteriaBuilder repeat() {
    // There is no way to turn repeat off again on the same builder.
    mRepeat = true;
    return this;
  }

  /**
   * build the instance of this codepoint
   *
   * @return rc = true on success
   */
  public boolean build() {
    // The builder keeps its state, so build() can be called again. Any null given to a setter
    // reaches the native call as null.
    return buildInternal(mFunctionName, mFileName, mInjectCallCount, mError, mErrorMsg, mRepeat);
  }

  /**
   * Implemented natively. Callers must check the returned flag for success.
   */
  private native boolean buildInternal(
      String functionName,
      String fileName,
      int injectCallCount,
      String error,
      String errorMsg,
      boolean repeat);
}
