/*
 * Serves an S3 object through the InputStream read() contract by fetching it in byte ranges of
 * DEFAULT_PART_SIZE, with one range open at a time. The constructor reads the object length and
 * opens the first range. read() counts bytes, opens the next range when the position reaches the
 * end of the current one, and returns -1 at the total length. Read failures are retried by
 * re-requesting the current range from the current position.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Reads an S3 object as a sequence of ranged requests, re-opening the
 * current range once if a read fails.
 */
public class S3MultipartDownloader extends InputStream {

	private static final Logger LOGGER = LoggerFactory.getLogger(S3MultipartDownloader.class);

	public static int DEFAULT_PART_SIZE = 512 * 1024 * 1024; // 512 MB.

	private final String mBucketName;
	private final String mKeyName;
	private final AmazonS3 mS3Client;

	private int mCurrentPart = 0;

	private S3ObjectInputStream mCurrentStream;

	/**
	 * mErrorCount is never reset, so the limit of one re-open applies to the whole stream, not to
	 * each range.
	 */
	private int mErrorCount = 0;
	private static final int mMaxErrorCount = 1;

	/**
	 * mEnd is the exclusive end of the open range, and mCurrentPosition is the object offset of
	 * the next byte to return.
	 */
	private long mEnd = 0;
	private long mCurrentPosition = 0L;

	private final long mTotalLength;

	public S3MultipartDownloader(AmazonS3 theS3Client, String theBucketName, String theKeyName) throws IOException {

		mBucketName = theBucketName;
		mKeyName = theKeyName;
		mS3Client = theS3Client;

		mTotalLength = mS3Client.getObjectMetadata(theBucketName, theKeyName).getContentLength();

		LOGGER.info("S3MultipartDownloader fetching {}/{} length {}", theBucketName, theKeyName, mTotalLength);
		// For a zero-length object no stream is opened. read() then returns -1 at once, and
		// close() returns early because the stream is null.
		if (mTotalLength != 0) getNextPart();
	}

	private void openCurrentStream() {

		// The range starts at mCurrentPosition rather than at the part start, so a retry resumes
		// after the bytes already returned.
		GetObjectRequest getRequest = new GetObjectRequest(mBucketName, mKeyName);
		LOGGER.debug("Opening a stream from {} to {} for fetching {}/{} part number {}", mCurrentPosition, mEnd,
				mBucketName, mKeyName, mCurrentPart);
		getRequest.setRange(mCurrentPosition, mEnd - 1); // subtract 1 since the ranges are inclusive.
		S3Object presentObject = mS3Client.getObject(getRequest);
		mCurrentStream = presentObject.getObjectContent();
	}

	private void getNextPart() {

		// If this is the first part, then mEnd will be zero.
		mEnd += DEFAULT_PART_SIZE;
		// With a length of 600,000,000, the first call sets mEnd to 536,870,912. The second call
		// would give 1,073,741,824, which is capped to 600,000,000, so the last range covers
		// 536,870,912 to 599,999,999.
		if (mEnd >= mTotalLength) {
			LOGGER.debug("Final part for {}/{}", mBucketName, mKeyName);
			mEnd = mTotalLength;
		}

		mCurrentPart += 1;

		openCurrentStream();
	}

	@Override
	public synchronized int read() throws IOException {

		int value = 0;

		// This check comes before the part-boundary check because mEnd also equals the total
		// length here, and no range past the end may be requested.
		if (mCurrentPosition == mTotalLength) {
			LOGGER.info("EOF for {}/{} hit at {} {}", mBucketName, mKeyName, mCurrentPosition, mTotalLength);
			return -1;
		}

		if (mCurrentPosition == mEnd) {
			LOGGER.debug("End of part for {}/{} hit at {} {} {}", mBucketName, mKeyName, mCurrentPosition, mEnd,
					mTotalLength);
			mCurrentStream.close();
			getNextPart();
		}

		try {

			value = mCurrentStream.read();
			if (value < 0) {
				LOGGER.warn(
						"Read past EOF.  Range should prohibit this.  Object {}/{} mCurrentPosition {}, {}, {}.  part {}",
						mBucketName, mKeyName, mCurrentPosition, mEnd, mTotalLength, mCurrentPart);
				return -1;
			}

			mCurrentPosition += 1;

		} catch (Exception ex) {

			LOGGER.warn("S3 client error at part {} position {} for {}/{}", mCurrentPart, mCurrentPosition, mBucketName,
					mKeyName, ex);
			mErrorCount += 1;
			if (mErrorCount > mMaxErrorCount) {
				LOGGER.error("Too many retries throwing an error for {}/{}", mBucketName, mKeyName);
				throw ex;
			}

			LOGGER.warn("Re-opening the stream for {}/{} from {} to {} part num {}", mBucketName, mKeyName,
					mCurrentPosition, mEnd, mCurrentPart);
			openCurrentStream();
			// The recursive call re-runs the EOF and boundary checks. A second failure makes
			// mErrorCount exceed mMaxErrorCount, and the exception is rethrown.
			value = read();
		}
		return value;
	}

	@Override
	public synchronized void close() throws IOException {

		if (mCurrentStream == null) return;
		// Aborting drops the connection instead of draining the unread rest of the range. A range
		// read to its end is closed normally.
		if (mCurrentPosition < mEnd) {
			mCurrentStream.abort();
		} else {
			mCurrentStream.close();
		}
	}
}
