/*
 * Holds what a create-database request carries: a database name, metadata options, the files to
 * import and the copyToServer flag. The constructor turns a list of maps into FileEntry pairs.
 * Getters and setters expose each field directly, so callers share the same list rather than a
 * copy.
 */
package com.selrobex.drasator.protocols.http.admin;

import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * This class is used for wrapping expected parameters from the request when creating database
 * with data imported from one or multiple existing files.
 * This implementation uses serialization and deserialization within Gson serializer.
 */
public final class CreateDBOptions extends JsonOptionsObject {
	
	/**
	 * Left null by the constructor; only setDBName assigns it.
	 */
	private String dbname;
	
	private MetadataOptions options;
	
	private List<FileEntry> files;
	
	private boolean copyToServer;
	
	public CreateDBOptions(final MetadataOptions options, final List<Map<String,String>> filesMap, boolean theCopyToServer) {
		this.options = options;
		this.copyToServer = theCopyToServer;
		this.files = Lists.newArrayList();
		// Flattens every map into one list. For example, [{a=x, b=y}, {c=z}] yields three entries
		// a/x, b/y and c/z, with the order inside each map set by that map's iteration order. A
		// null filesMap throws NullPointerException, and empty maps add nothing.
		for (Map<String, String> aMap : filesMap) {
			for (Map.Entry<String, String> anEntry : aMap.entrySet()) {
				this.files.add(new FileEntry(anEntry.getKey(), anEntry.getValue()));
			}
		}
	}
	
	public boolean isCopyToServer() {
		return copyToServer;
	}
	
	public void setCopyToServer(boolean theCopyToServer) {
		this.copyToServer = theCopyToServer;
	}
	
	public String getDBName() {
		return dbname;
	}
	
	public void setDBName(final String dbname) {
		this.dbname = dbname;
	}
	
	public MetadataOptions getOptions() {
		return options;
	}
	
	public void setOptions(final MetadataOptions options) {
		this.options = options;
	}
	
	public List<FileEntry> getFiles() {
		return files;
	}
	
	public void setFiles(final List<FileEntry> files) {
		this.files = files;
	}

	public static final class FileEntry {
		
		private String filename;
		private String context;
		
		public FileEntry(String filename, String context) {
			this.filename = filename;
			this.context = context;
		}
		
		public String getFilename() {
			return filename;
		}
		
		public void setFilename(final String filename) {
			this.filename = filename;
		}
		
		public String getContext() {
			return context;
		}
		
		public void setContext(final String context) {
			this.context = context;
		}
	}
}
