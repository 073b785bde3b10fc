/*
 * Runs the native ldb and sst_dump tools against a Starrocks home directory. Each run turns its
 * inputs into an array of "--name=value" strings and hands it, along with the native address of
 * kernel options built from the home directory, to native code, which returns an int. The
 * passphrase and key-file setters change those shared kernel options, so they must be called
 * before a run to take effect. dispose frees the native options, so it belongs after the last run.
 */
package com.drasator.starrocks;

import java.util.ArrayList;
import java.util.List;

public class RocksTools {

	private final String mHomeDir;
	private final NativeStorageKernel.KernelOptions mKernelOptions;

	public RocksTools(String homeDir) {
		mHomeDir = homeDir;
		mKernelOptions = NativeStorageKernel.newOptions(homeDir);
	}

	public void setServerPassPhrase(String passphrase) {
		mKernelOptions.setServerPassPhrase(passphrase);
	}

	public void setServerKeyFilename(String keyfile) {
		mKernelOptions.setServerKeyFilename(keyfile);
	}

	public int runLdb(List<String> optsString) {
		if (mHomeDir != null && !mHomeDir.isEmpty()) {
			// The caller's list is changed in place, so it must be mutable; a fixed-size list such
			// as one from Arrays.asList throws UnsupportedOperationException here. The database
			// path is appended after the caller's own options.
			optsString.add("--db=" + mHomeDir + "/data");
		}
		String[] tmp = new String[optsString.size()];
		optsString.toArray(tmp);
		return runLDBInternal(tmp, mKernelOptions.nativeAddress());
	}

	public void printLdbHelp() {
		printLdbCmdHelp();
	}

	public  int runSSTDump(SSTDumpOptions opts) {
		StringBuilder stringBuilder = new StringBuilder();

		List<String> list = new ArrayList<>();

		// db_dir_or_file
		if (opts.data_dir_OR_sst_file != null && !opts.data_dir_OR_sst_file.isEmpty()) {
			// An explicit file or directory takes precedence over the home directory. With home
			// "/var/db" and no file set, this produces "--file=/var/db/data". If both are null or
			// empty, no --file flag is passed at all.
			list.add("--file=" + opts.data_dir_OR_sst_file);
		} else if (mHomeDir != null && !mHomeDir.isEmpty()) {
			list.add("--file=" + mHomeDir+"/data");
		}

		list.add("--command=" + opts.command);

		if (opts.output_hex) {
			list.add("--output_hex");
		}

		if (opts.from != null && opts.from.length() > 0) {
			list.add("--from=" + opts.from);
		}

		if (opts.to != null && opts.to.length() > 0) {
			list.add("--to=" + opts.to);
		}

		if (opts.prefix != null && opts.prefix.length() > 0) {
			list.add("--prefix=" + opts.prefix);
		}

		// A read_num or block size that is null, zero or negative is left out. The compression
		// values below are dropped only when null, so zero and negative values are passed through.
		if (opts.read_num != null && opts.read_num > 0) {
			list.add("--read_num=" + opts.read_num);
		}

		if (opts.verify_checksum) {
			list.add("--verify_checksum");
		}

		if (opts.input_key_hex) {
			list.add("--input_key_hex");
		}

		if (opts.show_properties) {
			list.add("--show_properties");
		}

		if (opts.set_block_size != null && opts.set_block_size > 0) {
			list.add("--set_block_size=" + opts.set_block_size);
		}

		if (opts.compression_types != null && opts.compression_types.length() > 0) {
			list.add("--compression_types=" + opts.compression_types);
		}

		if (opts.compression_level_from != null) {
			list.add("--compression_level_from=" + opts.compression_level_from);
		}

		if (opts.compression_level_to != null) {
			list.add("--compression_level_to=" + opts.compression_level_to);
		}

		if (opts.compression_max_dict_bytes != null) {
			list.add("--compression_max_dict_bytes=" + opts.compression_max_dict_bytes);
		}

		if (opts.compression_zstd_max_train_bytes != null) {
			list.add("--compression_zstd_max_train_bytes=" + opts.compression_zstd_max_train_bytes);
		}

		String[] tmp = new String[list.size()];
		list.toArray(tmp);
		return runSSTDumpInternal(tmp, mKernelOptions.nativeAddress());
	}

	public static class SSTDumpOptions {
		public String data_dir_OR_sst_file;
		/**
		 * Unless a caller changes it, a run uses the "check" command.
		 */
		public String command = "check";
		public boolean output_hex = false;
		public String from;
		public String to;
		public String prefix;
		public Long read_num = null;
		public boolean verify_checksum = false;
		public boolean input_key_hex = false;
		public boolean show_properties = false;
		public Long set_block_size = null;
		public String compression_types = null;
		public Integer compression_level_from = null;
		public Integer compression_level_to = null;
		public Integer compression_max_dict_bytes = null;
		public Integer compression_zstd_max_train_bytes = null;
	}

	public void dispose() {
		mKernelOptions.dispose();
	}

	private static native int runLDBInternal(String[] commands, long nativeHandle);

	private static native int runSSTDumpInternal(String[] commands, long nativeHandle);

	private static native void printLdbCmdHelp();
}
