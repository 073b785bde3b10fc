/*
 * Turns bytes written by a caller into an S3 multipart upload. Each part is written into its own
 * pipe, and the pipe's buffer holds exactly one part. When a part fills, its pipe is closed and
 * queued. call(), started on the shared executor by the constructor, takes parts in order, uploads
 * them and collects their ETags. close() queues the final part and an end marker, waits for
 * call(), and then completes the upload, or aborts it on any failure.
 */
package com.selrobex.drasator.util.backup.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.selrobex.common.util.concurrent.SharedExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Splits the written bytes into parts that are handed to a background task
 * which uploads them as an S3 multipart upload.
 */
public class S3MultipartUploader extends OutputStream implements Callable<List<PartETag>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(S3ByteSink.class);

	public static int DEFAULT_PART_SIZE = 5 * 1024 * 1024;

	private final int mMaxUploadsAtOnce;
	private final AmazonS3 mS3Client;
	private final String mBucketName;
	private final String mKeyName;
	private final ObjectMetadata mObjectMetadata;
	private final int mPartSize;
	/**
	 * The capacity is mMaxUploadsAtOnce, and put() blocks once that many parts are waiting. This
	 * limits how many full part buffers the writer can get ahead of the uploader.
	 */
	private final BlockingQueue<PartStreamPair> mQueue;
	private final Future<List<PartETag>> mFuture;
	private int mCurrentByteCount = 0;
	/**
	 * Part numbers start at 1 and rise by one for each queued part, matching the 1-based numbering
	 * S3 uses for parts.
	 */
	private int mPartCount;
	private PipedOutputStream mOutputStream;
	private PipedInputStream mInputStream;
	private InitiateMultipartUploadRequest mInitRequest;
	private InitiateMultipartUploadResult mInitResponse;
	private boolean mOpen = true;

	private ExecutorService executor = Executors.newFixedThreadPool(1);

	public S3MultipartUploader(AmazonS3 theS3Client, String theBucketName, String theKeyName,
			ObjectMetadata theObjectMetadata) throws IOException {
		this(theS3Client, theBucketName, theKeyName, theObjectMetadata, DEFAULT_PART_SIZE, 1);
	}

	public S3MultipartUploader(AmazonS3 theS3Client, String theBucketName, String theKeyName,
			ObjectMetadata theObjectMetadata, int thePartSize, int theAtOnce) throws IOException {

		mObjectMetadata = theObjectMetadata.clone();

		mS3Client = theS3Client;
		mBucketName = theBucketName;
		mKeyName = theKeyName;
		mPartSize = thePartSize;
		mMaxUploadsAtOnce = theAtOnce;

		// initiate the push uploads.
		mInitRequest = new InitiateMultipartUploadRequest(mBucketName, mKeyName, mObjectMetadata);
		// The upload is initiated before any byte is written, so every part and the final complete
		// or abort share this upload id.
		mInitResponse = mS3Client.initiateMultipartUpload(mInitRequest);

		mQueue = new LinkedBlockingQueue<PartStreamPair>(mMaxUploadsAtOnce);

		// The pipe buffer holds a whole part and the writer switches pipes at exactly mPartSize
		// bytes, so writes never wait for the uploading thread to read.
		mInputStream = new PipedInputStream(mPartSize);
		mOutputStream = new PipedOutputStream(mInputStream);

		mCurrentByteCount = 0;
		mPartCount = 1;

		// The consumer starts before any part exists and blocks in take() until the first part or
		// the end marker arrives.
		mFuture = SharedExecutor.get().submit(this);
	}

	// Uploads queued parts until the end-of-input marker is taken.
	@Override
	public List<PartETag> call() throws Exception {

		List<PartETag> partETags = new ArrayList<PartETag>();
		boolean endOfInput = false;

		try {
			// The end marker is put last, so once it is taken the queue is empty and the loop
			// ends.
			while (!endOfInput || !mQueue.isEmpty()) {

				PartStreamPair pair = mQueue.take();
				endOfInput = pair.isEOF();
				if (!endOfInput) {
					partETags.add(pair.doUpload());
				}
			}
		} catch (Exception ex) {
			// keep taking queued parts until the end marker so the writer never blocks on put.
			while (!endOfInput) {
				endOfInput = mQueue.take().isEOF();
			}
			// Rethrowing makes mFuture.get() in close() fail, which leads to the upload being
			// aborted.
			throw ex;
		}

		return partETags;
	}

	private void addNewUpload() throws IOException {
		try {
			// Closing the write end lets the reader see end of stream after exactly
			// mCurrentByteCount bytes.
			mOutputStream.close();
			PartStreamPair pair = new PartStreamPair(mInputStream, mCurrentByteCount, mPartCount);
			mPartCount += 1;
			// This blocks while the queue is full, until the uploader takes a part.
			mQueue.put(pair);
			mInputStream = new PipedInputStream(mPartSize);
			mOutputStream = new PipedOutputStream(mInputStream);
			mCurrentByteCount = 0;
		} catch (InterruptedException ex) {
			throw new IOException("A thread interrupt occurred while adding upload data", ex);
		}
	}

	@Override
	public void write(int b) throws IOException {
		mOutputStream.write(b);
		mCurrentByteCount += 1;

		// Checking right after each byte queues a part as soon as it reaches mPartSize, so the
		// count never exceeds it.
		if (mCurrentByteCount == mPartSize) {
			addNewUpload();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {

		while (len > 0) {

			int remainingSpace = mPartSize - mCurrentByteCount;
			// With 5,242,880-byte parts, a count of 5,000,000 and len 500,000, remainingSpace is
			// 242,880. Those bytes finish the part, the part is queued, and the next pass writes
			// the other 257,120 bytes into a fresh pipe.
			if (remainingSpace < len) {

				// fill up eagerly conserving memory.
				if (remainingSpace > 0) {
					mOutputStream.write(b, off, remainingSpace);
					mCurrentByteCount += remainingSpace;
					len -= remainingSpace;
					off += remainingSpace;
				}

				addNewUpload();
				continue;
			}

			// copy the remainder
			mOutputStream.write(b, off, len);
			mCurrentByteCount += len;
			len = 0;
		}
	}

	@Override
	public void close() throws IOException {

		// Later calls return here once an earlier close has queued its final part.
		if (!mOpen) {
			return;
		}

		LOGGER.debug("Closing the multipart upload stream for {}", mKeyName);

		try {

			// This queues whatever was written since the last full part. If the total is an exact
			// multiple of mPartSize, this part has zero bytes.
			addNewUpload();
			mOpen = false;
			mQueue.put(new PartStreamPair());

			// waits for the uploader to complete.
			List<PartETag> partETags = mFuture.get();

			// signal to complete the multipart upload
			CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(mBucketName, mKeyName,
					mInitResponse.getUploadId(), partETags);
			// The ETags are in queue order, which matches their ascending part numbers.
			mS3Client.completeMultipartUpload(compRequest);

		} catch (Exception ex) {
			// Any failure, including one from the upload task reported through the future, aborts
			// the multipart upload so S3 discards its parts.
			mS3Client.abortMultipartUpload(
					new AbortMultipartUploadRequest(mBucketName, mKeyName, mInitResponse.getUploadId()));
			throw new IOException("The S3 upload failed", ex);
		}

	}

	/**
	 * Holds one part's pipe, byte count and part number. The no-argument constructor instead
	 * builds the end-of-input marker, which has no stream.
	 */
	class PartStreamPair {

		private final PipedInputStream mPartInputStream;
		private final int mSize;
		private final int mPartNumber;

		// marks the end of the input
		private final boolean mEOF;

		PartStreamPair(PipedInputStream theInputStream, int theSize, int thePartNumber) {

			mPartInputStream = theInputStream;
			mSize = theSize;
			mPartNumber = thePartNumber;
			mEOF = false;
		}

		// end-of-input marker
		PartStreamPair() {

			mEOF = true;
			mSize = 0;
			mPartNumber = 0;
			mPartInputStream = null;
		}

		// the exception propagates through the future to the close() method.
		PartETag doUpload() throws IOException {

			LOGGER.debug("Starting a new segment {} for {} {}", mPartNumber, mBucketName, mKeyName);

			try {

				// The part size sent to S3 is the number of bytes written into this pipe, which is
				// exactly what the pipe yields before end of stream.
				UploadPartRequest uploadRequest = new UploadPartRequest().withBucketName(mBucketName)
						.withKey(mKeyName).withUploadId(mInitResponse.getUploadId()).withPartNumber(mPartNumber)
						.withInputStream(mPartInputStream).withPartSize(mSize);

				// This has to do with mark/reset in the SDK.
				// pipes don't support mark/reset.
				uploadRequest.getRequestClientOptions().setReadLimit(DEFAULT_PART_SIZE);

				UploadPartResult res = mS3Client.uploadPart(uploadRequest);

				return res.getPartETag();

			} catch (Exception ex) {

				LOGGER.error("S3 upload failed: {}", ex.getMessage());
				throw new IOException("S3 upload failed", ex);
			}
		}

		public boolean isEOF() {
			return mEOF;
		}

	}
}
