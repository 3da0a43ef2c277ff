/*
 * Holds one table-of-contents entry: a file's name, its versioned path, MD5 and sizes for both the
 * full file and a diff, and a startup flag, with no behaviour of its own.
 */
package com.calnotro.dundef15;

/**
 * *************************************************************************************************************************************************
 * FFileTOC A single file TOC (table of contents) entry
 * *************************************************************************************************************************************************
 */
class FFileTOC {
	public String FileName;
	public String FileVersionPath;
	public String MD5;
	public String DiffFileVersionPath;
	public String DiffMD5;
	public boolean bIsStartup;
	public int FileSize;
	public int CompressedFileSize;
	public int DiffFileSize;
}
