/*
 * Each task either bootstraps a document or fetches one page of it. A bootstrap task opens the
 * document in its directory and queues a page task for each page whose thumbnail cannot yet be
 * prepared. A page task downloads that page's zip from urlFormat, resuming a partial file with a
 * Range header, extracts it and any zips nested in it into the directory, and then prepares the
 * thumbnail. After either kind runs, process broadcasts the document's ready flags, failed
 * attempts re-enqueue the same task while retries lasts, and compareTo orders the service's queue.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.AppConfig;
import com.obnomex.pdf.engine.PageIndex;
import com.obnomex.pdf.engine.PageInfo;
import com.obnomex.util.FileUtils;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.download.ZipDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class PageDownloadTask implements Comparable {
	final PdfPPDService service;
	
	/**
	 * False for the bootstrap task from the package constructor, true for page tasks from the
	 * private one; it picks the branch in process and takes part in equals and hashCode.
	 */
	boolean isUpdate = false;
	/**
	 * Each failed attempt decrements this before deciding to re-enqueue, so starting from 10 the
	 * task runs at most 10 times: the tenth failure brings it to 0 and stops retrying.
	 */
	int retries = 10;
	
	File directory;
	/**
	 * Formatted with the page index as its only argument to build the page URL.
	 */
	String urlFormat;
	/**
	 * Stays -1 for the bootstrap task, which downloads nothing; page tasks hold the number from
	 * PageInfo.getPageNumber.
	 */
	int pageIndex;
	
	/**
	 * Set by process on the bootstrap task and handed by reference to every page task it creates,
	 * so page tasks only exist after the document has been opened.
	 */
	PageIndex document;
	
	/**
	 * package constructor
	 * @param directory
	 * @param urlFormat
	 */
	protected PageDownloadTask(final PdfPPDService service, final File directory, final String urlFormat) {
		super();
		this.service = service;
		this.isUpdate = false;
		this.directory = directory;
		this.urlFormat = urlFormat;
		pageIndex = -1;
	}
	
	/**
	 * constructor for page download prepare
	 * @param service
	 * @param bootStrap
	 * @param pageIndex
	 */
	private PageDownloadTask(final PdfPPDService service, final PageDownloadTask bootStrap, final int pageIndex) {
		super();
		this.service = service;
		// Directory, URL format and document are copied from the bootstrap so the page task can
		// run on its own.
		isUpdate = true;
		this.directory = bootStrap.directory;
		this.urlFormat = bootStrap.urlFormat;
		this.pageIndex = pageIndex;
		document = bootStrap.document;
	}
	
	/**
	 * resolves zip entry name against base directory, the result must stay inside it
	 * @param baseDir - extraction directory
	 * @param name - zip entry name
	 * @return file for the entry
	 * @throws IOException if entry points outside of base directory
	 */
	private static File resolveEntry(final File baseDir, final String name) throws IOException {
		final File target = new File(baseDir, name);
		final String basePath = baseDir.getCanonicalPath();
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// Canonical paths resolve ".." and links, and the separator-terminated prefix stops a
		// sibling such as /data/book2 from passing as inside /data/book.
		if (!target.getCanonicalPath().startsWith(prefix))
			throw new IOException("Zip entry outside target directory: " + name);
		return target;
	}
	
	/**
	 * downloads page for this request
	 * @returns true if success, false otherwise
	 */
	private final boolean downloadPage() {
		File pageFile = null;
		HttpResponse response = null;
		InputStream pageSource = null;
		FileOutputStream pageOutput = null;
		// 128 KiB buffer shared by the download copy and every extraction loop below.
		byte copyBuff[] = new byte[1 << 17];
		
		try {
			// Any bytes already in this file decide whether the request resumes.
			pageFile = PdfPPDService.getZipFile(this.directory, this.pageIndex);
			String url = String.format(this.urlFormat, this.pageIndex);
			try {
				// get current length
				long fileLen = pageFile.length();
				
				if (!pageFile.exists())
					pageFile.createNewFile();
				
				// Append mode makes newly received bytes follow the part already on disk.
				pageOutput = new FileOutputStream(pageFile, true);
				final HttpGet httpGet = new HttpGet(url);
				httpGet.setHeader("User-Agent", AppConfig.instance.getUserAgent());
				final BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				HttpConnectionParams.setSoTimeout(httpParams, 16000);
				httpGet.setParams(httpParams);
				
				// add byte range
				if (fileLen > 0) {
					if (ZipDownloadManager.logging) Log.d("DlManager", "Starting download with range from " + fileLen + " for:\n" + pageFile.getParentFile().getName());
					// Requests only the bytes after the local length, e.g. a 40000-byte partial
					// file sends "bytes=40000-".
					httpGet.setHeader("Range", "bytes=" + fileLen+ "-");
				} else if (ZipDownloadManager.logging) Log.d("DlManager", "Starting download for:\n" + pageFile.getParentFile().getName());
				
				response = DownloadTask.createHttpClient().execute(httpGet);
				
				final StatusLine statusLine = response.getStatusLine();
				// Statuses of 400 and above become an exception, so the catch below deletes the
				// partial file and requeues.
				if (statusLine.getStatusCode() >= 400) 
					throw new Exception("Bad HTTP response-" + statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
				
				pageSource = response.getEntity().getContent();
				int readed = pageSource.read(copyBuff);
				// Copies until a read returns 0 or -1.
				while (readed > 0) {
					pageOutput.write(copyBuff, 0, readed);
					// short pause between reads
					try { Thread.sleep(5); } catch(final Exception exeption) {}
					readed = FileUtils.readFully(pageSource, copyBuff);
				}
			} catch(final Exception e) {
				// delete file in case of exception and retry
				pageFile.delete();
				
				// The file was just deleted, so a requeued attempt starts again from byte 0 with
				// no Range header; once retries reaches 0 the task is dropped.
				if (--retries > 0) service.enqueueRequest(this);
				return false;
			} finally {
				// close output stream
				try{ pageOutput.close(); } catch (final Exception exeption) {}
				// close input stream
				try{ pageSource.close(); } catch (final Exception exeption) {}
			}
		} catch(final Throwable t) {
			// Throwables the inner catch does not handle, including failures in getZipFile or
			// String.format, end the attempt without a retry.
			return false;
		}
		
		// extract file
		final Vector<String> innerZips = new Vector<String>(5);
		try {
			// extract file
			final java.util.zip.ZipFile zip = new java.util.zip.ZipFile(pageFile);
			final Enumeration<? extends java.util.zip.ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				final java.util.zip.ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					if (entry.getName().endsWith(".zip"))
						innerZips.add(entry.getName());
					
					final long size = entry.getSize();
				}
			}
			
			// A second enumeration writes every non-directory entry, nested zips included, under
			// the task directory.
			final Enumeration<? extends java.util.zip.ZipEntry> fresh = zip.entries();

			final java.io.File baseDir = this.directory;
			while (fresh.hasMoreElements()) {
				final java.util.zip.ZipEntry entry = fresh.nextElement();
				if (!entry.isDirectory()) {
					// resolveEntry throws for a name leading outside the directory, which sends
					// the whole task to the retry path below.
					final java.io.File unzippedFile = resolveEntry(baseDir, entry.getName());
					final java.io.FileOutputStream extractOutput = new java.io.FileOutputStream(unzippedFile);
					final InputStream extractInput = zip.getInputStream(entry);
					int read = extractInput.read(copyBuff);
					while (read > 0) {
						extractOutput.write(copyBuff, 0, read);
						read = extractInput.read(copyBuff);
					}
					extractOutput.close();
				}
			}
			zip.close();
			
			// With no nested zips the download is deleted and the result is whether the thumbnail
			// can now be prepared.
			if (innerZips.isEmpty()) {
				pageFile.delete();
				
				return document.findPage(pageIndex).prepareThumbnail();
			}
			
			final Vector<ZipFile> zips = new Vector<ZipFile>(5);
			final Iterator<String> iter = innerZips.iterator();
			while (iter.hasNext()) {
				final String zipName = iter.next();
				// Nested zips were written to disk by the pass above, so they are reopened from
				// there.
				final File innerZip = resolveEntry(baseDir, zipName);
				final ZipFile zipFile = new ZipFile(innerZip);
				zips.add(zipFile);
				
				final Enumeration<? extends ZipEntry> iterator = zipFile.entries();
				while (iterator.hasMoreElements()) {
					final ZipEntry currentEntry = iterator.nextElement();
					if (!currentEntry.isDirectory()) {
						final long size = currentEntry.getSize();
					}
				}
			}
			
			// extract zip
			for(final ZipFile extract : zips) {
				final Enumeration<? extends ZipEntry> fresh2 = extract.entries();
				while (fresh2.hasMoreElements()) {
					final ZipEntry entry = fresh2.nextElement();
					if (!entry.isDirectory()) {
						final File unzippedFile = resolveEntry(baseDir, entry.getName());
						final FileOutputStream extractOutput = new FileOutputStream(unzippedFile);
						final InputStream extractInput = extract.getInputStream(entry);
						int read = extractInput.read(copyBuff);
						while (read > 0) {
							extractOutput.write(copyBuff, 0, read);
							read = extractInput.read(copyBuff);
						}
						extractOutput.close();
						
						// A zip found inside a nested zip is unpacked by FileUtils.unzip into a
						// folder named after it with dots turned to underscores, e.g. part.zip
						// into part_zip.
						if (unzippedFile.getName().endsWith(".zip"))
							// also extract
							FileUtils.unzip(unzippedFile, new File(baseDir, unzippedFile.getName().replace('.', '_')), true);
					}
				}
				
				extract.close();
			}
			
			// Deletes the nested zip files; what was unpacked from them stays.
			for(final String zip2del : innerZips)
				new File(baseDir, zip2del).delete();
		} catch(final Throwable t) {
			try {
				pageFile.delete();
				
				// Extraction failures also delete the download and requeue, so a bad archive is
				// fetched again while retries lasts.
				if (--retries > 0) service.enqueueRequest(this);
			} catch(final Throwable delete) {}
			
			return false;
		}
		
		try {
			// The downloaded zip is no longer needed once its content is extracted.
			pageFile.delete();
			
			// try to prepare thumbnail
			return document.findPage(pageIndex).prepareThumbnail();
		} catch(final Throwable t) {}
		return false;
	}
	
	/**
	 * process download request
	 * @return true if success
	 */
	protected final boolean process() {
		boolean success = false;
		try {
			// current progress
			if (this.isUpdate) {
				// A page task's result is the download result; the bootstrap task succeeds once
				// the document opens.
				success = this.downloadPage();
			} else {
				document = PdfPPDService.openPdfEngine(this.directory);
				// With a null document the broadcast step below fails and process returns false
				// without sending it.
				if (document == null) success = false;
				else {
					for(int t = 0; t < document.getPageCount(); t++) {
						final PageInfo current = document.getPage(t);
						// Pages whose thumbnail can already be prepared get no task.
						if (!current.prepareThumbnail())
							// page not ready, queue its download
							service.enqueueRequest(new PageDownloadTask(service, this, current.getPageNumber()));
					}
					
					success = true;
				}
			}
			
			// broadcast for update
			final Intent intent = new Intent(PdfPPDService.buildActionName(service.getApplicationContext(), directory));
			intent.setPackage(service.getPackageName());
			// Only page tasks add their page index; every broadcast carries the document's current
			// ready flags.
			if (isUpdate) intent.putExtra("ppdNewPageAvailable", this.pageIndex);
			intent.putExtra("ppdAvailablePages", document.getReadyFlags());
			service.getApplicationContext().sendBroadcast(intent);
		} catch(final Throwable t) {
			success = false;
		}
		return success;
	}

	@Override
	public final int compareTo(final Object another) {
		// Within one directory tasks order by page index, so a bootstrap's -1 comes before its
		// pages and page 3 before page 7; across directories the one equal to service.activeDir
		// comes first, and other pairs compare equal.
		final PageDownloadTask other = (PageDownloadTask) another;
		int result = 0;
		if (directory.equals(other.directory))
			result = pageIndex - other.pageIndex;
		else {
			final boolean myDirActive = directory.equals(service.activeDir);
			final boolean otherDirActive = other.directory.equals(service.activeDir);
			
			if (myDirActive && !otherDirActive) result = -1;
			else if (otherDirActive && !myDirActive) result = 1;
		}
		return result;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final PageDownloadTask other = (PageDownloadTask) obj;
		// Equality covers service, kind, directory and page index, matching hashCode; urlFormat,
		// document and retries are ignored.
		if (!service.equals(other.service))
			return false;
		if (isUpdate != other.isUpdate)
			return false;
		if (directory == null) {
			if (other.directory != null)
				return false;
		} else if (!directory.equals(other.directory))
			return false;
		if (pageIndex != other.pageIndex)
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + service.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (isUpdate ? 1231 : 1237);
		result = prime * result + ((directory == null) ? 0 : directory.hashCode());
		result = prime * result + pageIndex;
		return result;
	}
}
