/*
 * Moves data between the network, zip archives and local files, and wraps files in AES cipher
 * streams. downloadAndUnzip drives the main path: downloadFile fetches the URL into a temporary
 * file inside the target directory through downloadFileSync, which refills its buffer with
 * readFully; with overwrite, deleteExcept then clears the directory around that file, and unzip
 * extracts the archive and removes it. The encrypting and decrypting stream helpers build the key
 * the same way, so data written by one is read back by the other with the same key string. All
 * methods are static and keep no state, and most report failure as false rather than throwing.
 */
package com.obnomex.util;

import android.util.Log;

import com.obnomex.p4p.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Basic file utilities.
 */
public final class FileUtils {
	
	// filter to identify zip files
	public static final FilenameFilter ZIP_FILTER = new ZipFileFilter();
	
	// filter to identify json files
	public static final FilenameFilter JSON_FILTER = new JsonFileFilter();
	

	/**
	 * Reads until the buffer is full or a read returns 0 or -1, and returns the total. For a
	 * 4096-byte buffer and reads of 3000 then 1096 bytes, size drops to 0, the loop stops and 4096
	 * is returned. If the very first read returns -1, that -1 is returned unchanged, so callers
	 * can detect end of stream.
	 */
	public static int readFully(InputStream is, byte[] buffer) throws IOException {

		int size = buffer.length;
		int lenRead = 0;

		int thisRead = 0;

		thisRead = is.read(buffer);
		lenRead = thisRead;

		if (thisRead > 0) {
			int offset = 0;
			// The loop adds the first read's count on its first pass, so the total is reset here
			// to avoid counting it twice.
			lenRead = 0;
			while (thisRead > 0 && size > 0) {
				lenRead += thisRead;
				size -= thisRead;
				offset += thisRead;
				thisRead = is.read(buffer, offset, size);

			}
		}

		return lenRead;
	}

	/**
	 * Creates the file if needed and truncates it, then layers buffering and AES encryption over
	 * it. The caller must close the returned stream so the cipher writes its final padded block.
	 */
	public static OutputStream encryptedOutputStream(File file, String encryptKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		if (!file.exists())
			file.createNewFile();
		file.canWrite();
		OutputStream os = new FileOutputStream(file);
		os = new BufferedOutputStream(os);
		// The key is the string's bytes in the platform charset; AES accepts only 16, 24 or 32
		// bytes, and any other length makes init throw InvalidKeyException.
		SecretKeySpec keySpec = new SecretKeySpec(encryptKey.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		os = new CipherOutputStream(os, cipher);
		return os;
	}

	/**
	 * Returns true whenever the argument is an existing directory, even if some deletions failed.
	 * A plain file or missing path is left alone and gives false.
	 */
	public static boolean deleteRecursive(File file) {
		boolean status = false;
		try 
		{	
			if (file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null)
					for (int i=0; i<files.length; i++) {
						File childFile=files[i];
						if (childFile.isDirectory())
							deleteRecursive(childFile);
						else
							childFile.delete();
					}
				// The directory is deleted last because File.delete fails on a directory that
				// still has entries.
				file.delete();
				status = true;
			} 
		}catch (Throwable e1){
			status = false;
		}
		return status;
	}

	/**
	 * This method unzips a file {@code zipFile} into the directory {@code targetDir}.
	 * The zip file is deleted once it has been unzipped successfully.
	 */
	public static boolean unzip(File zipFile, File targetDir, boolean overwrite) {
		// Stays false so every failure path returns false.
		boolean status = false;
		if (!targetDir.isDirectory())
			targetDir.mkdirs();
		
		ZipInputStream in = null;
		try {
			
			// One buffer is reused for every entry, since each entry is fully copied before the
			// next is opened.
			byte[] buffer = new byte[8192];

			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), 8192));
			// entries must not be written outside of the target directory
			String targetPath = targetDir.getCanonicalPath();
			ZipEntry ze = null;
			while ((ze = in.getNextEntry()) != null) {
				File newFile = new File(targetDir, ze.getName());
				String newPath = newFile.getCanonicalPath();
				// Both paths are canonical, so ".." and symlinks are resolved first. With target
				// /data/x, the entry "../y/a" resolves to /data/y/a and aborts the whole
				// extraction. The added separator stops a sibling such as /data/xy from passing
				// the prefix test.
				if (!newPath.equals(targetPath) && !newPath.startsWith(targetPath + File.separator))
					throw new IOException("Zip entry outside of target dir: " + ze.getName());
				if (ze.isDirectory()) {
					if (!newFile.isDirectory())
						newFile.mkdirs();
				} else {
					// Archives may hold file entries without separate entries for their
					// directories, so the parent is created on demand.
					if (!newFile.getParentFile().isDirectory()) {
						newFile.getParentFile().mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(newFile, false);
					BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
					try {
						int lenRead = 0;
						// The zip stream returns -1 at the end of the current entry, not the end
						// of the archive.
						while ((lenRead = in.read(buffer, 0, 8192)) != -1) {
							bos.write(buffer, 0, lenRead);
						}
						in.closeEntry();
					} finally {
						bos.flush();
						bos.close();

					}
				}
			}
		} catch (Throwable t) {
			// On any error the stream is closed and false is returned. Files already extracted and
			// the zip file itself are left on disk.
			try
			{
				in.close();
			}
			catch ( Throwable tInner )
			{
				
			}
			return status;
		}

		try
		{
			in.close();
		}
		catch ( Throwable tInner )
		{
			
		}
		
		// Delete the zip file after successful unzipping
		zipFile.delete();
		
		
		// Success is reported even if deleting the zip file failed.
		return true;
		
	}
	
	/**
	 * This method deletes a directory together with all of its contents.
	 * @param directory the directory to be deleted
	 */
	public static boolean deleteContents(File directory, boolean recursive) {
		// Deletes the directory itself, not only its contents. The result reflects only that final
		// delete, which fails if any child survived.
		boolean status = false;
		try 
		{	
			if (directory.exists() && directory.isDirectory()) {
				File[] files = directory.listFiles();
				if (files != null)
					for (int i=0; i<files.length; i++) {
						File file=files[i];
						if (file.isDirectory()) {
							// A child's result is ignored here; a failure shows up when the parent
							// directory cannot be deleted.
							if (!deleteContents(file, true))
								;
						} else	{
							file.delete();
						}
					}
				status = directory.delete();
			} 
		}catch (Throwable e1){
			status = false;
		}
		return status;
		
	}
	/**
	 * This method deletes contents of the directory except for the files with names contained in exceptFileNameArray
	 */
	private static boolean deleteExcept(File directory, String[] exceptFileNameArray) {
		// Keeps only plain files whose names exactly match an entry in the array. Subdirectories
		// are always removed with their contents. Deletion continues after a failure, but the
		// result becomes false.
		boolean status = false;
		try 
		{	
			if (directory.exists() && directory.isDirectory()) {
				File[] files = directory.listFiles();
				// Starting at true means an empty directory counts as success, while a missing
				// directory gives false.
				status = true;
				if (files != null)
					for (int i=0; i<files.length; i++) {
						File file = files[i];
						if (!file.isDirectory())	{
							boolean delete = true;
							for (int j=0; j<exceptFileNameArray.length; j++)
								if (exceptFileNameArray[j].equals(file.getName())) {
									delete = false;
									break;
								}
							
							if (delete)
							if (!file.delete())
								status = false;
						} else 
						if (!deleteContents(file, true)) {
							status = false;
						}
					}
			} 
		}catch (Throwable e1){
			status = false;
		}
		return status;
	}
	
	/**
	 * This method downloads the file from a URL. 
	 * 
	 * @param url
	 * @param targetFile The name of the file to which the downloaded file needs to be saved - N.B. this is a saved name and not a 'Name' to be
	 * 		used to generate a name
	 */
	public static boolean downloadFile(String url, File targetFile, boolean overwrite) {
		// Downloads without credentials.
		return downloadFileSync(url, null, null, targetFile, overwrite);
	}

	private static boolean downloadFileSync(String url, String contentUn, String contentPwd, File targetFile, boolean overwrite)
	{
		boolean status = false;
		FileOutputStream fos = null;
		InputStream in = null;
		try
		{
			// An existing target is refused unless overwrite is set; a directory target is always
			// refused.
			if (targetFile.isDirectory()) return false;
			if (targetFile.exists() && !  overwrite) return false;
			if (!targetFile.getParentFile().exists())	{
				if (!targetFile.getParentFile().mkdirs()) {
					Log.e("FileDownloadUtil", "No target dir " + targetFile.getParent() + "\nand unable to create it!");
						return false;
				}
			} else if (!targetFile.getParentFile().isDirectory()) {
				Log.e("FileDownloadUtil", targetFile.getParent() + " INVALID!");
					return false;
				}
			byte[] array = new byte[1024*100];
			int lenRead = 0;
			HttpGet httpGet = new HttpGet(url);
			
			httpGet.setHeader("User-Agent", AppConfig.instance.getUserAgent());
			
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 6000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpGet.setParams(httpParameters);
			HttpResponse resp	= null;
			
			DefaultHttpClient httpClient = null;
			// Credentials are sent only when both values are present, and they apply to any host,
			// port and realm.
			if ((contentUn != null) && (contentPwd != null)) {
				httpClient = new DefaultHttpClient();
				httpClient.getCredentialsProvider()
					.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
							new UsernamePasswordCredentials(contentUn, contentPwd));
			} else
				httpClient = new DefaultHttpClient();
			resp = httpClient.execute(httpGet);
			StatusLine sl = resp.getStatusLine();
			// Any status below 400 counts as success and its body is saved. Codes of 400 and above
			// throw so that the catch block below handles them.
			if (sl.getStatusCode() < 400)	{
				HttpEntity entity = resp.getEntity();
				in = entity.getContent();

				fos = new FileOutputStream(targetFile);
				// The first chunk uses a plain read, and later chunks use readFully to fill up to
				// 100 KB each. The loop stops when a read returns 0 or -1.
				lenRead = in.read(array);
				while (lenRead > 0) {
					fos.write(array, 0, lenRead);
					try	{
						// Pauses 5 ms after each chunk is written; an interrupt during the pause
						// is ignored.
						Thread.sleep(5);
					} catch (Exception e) {

					}
					lenRead = readFully(in, array);
				}
			} else 
				throw new Exception("Bad HTTP response-" + sl.getStatusCode() + " " + sl.getReasonPhrase());
			status = true;

		} catch (Throwable t)
		{
			// Removes the partial target so that a failed download leaves no truncated file
			// behind.
			Log.e("FileDownloadUtil", "downloadFileSync ERROR: ", t);
			try	{
				targetFile.delete();
			}catch (Throwable t1){
			}
		}
		finally
		{
			// Either stream may still be null if the failure came before it was opened; the
			// resulting exception is swallowed.
			try	{
				in.close();
			}catch (Throwable t1){
			}
			try	{
				fos.close();
			}catch (Throwable t1){
			}
		}
		return status;
	}//downloadFileSync


	
	
	/**
	 * Returns a decrypted input stream given an encrypted file.
	 * 
	 * @param file File to be read.
	 * @param secret Security secret
	 * @return A decrypted input stream. 
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws FileNotFoundException 
	 */
	public static InputStream decryptedInputStream(File file, String secret) throws FileNotFoundException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		
		// Mirrors encryptedOutputStream, and the secret must give the same key bytes that were
		// used to encrypt.
		InputStream is = new FileInputStream(file);
		is = new BufferedInputStream(is);
		SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		is = new CipherInputStream(is, cipher);
		return is;
	}
	
	/**
	 * This method downloads the file from a URL and unzips the downloaded Zip file into the directory 
	 * {@code targetDir}. 
	 * 
	 * @param url
	 * @param targetDir The directory into which the downloaded file is unzipped
	 */
	public static boolean downloadAndUnzip(String url, File targetDir, boolean overwrite) {
		// Downloads and unzips without credentials.
		boolean bUnzipped = false;
		bUnzipped = downloadAndUnzipSync(url, null, null, targetDir, overwrite);
		return bUnzipped;
	}
	
	private static boolean downloadAndUnzipSync(String url, String contentUn, String contentPwd, File targetDir, boolean overwrite)
	{
		boolean bUnzipped = false;
		try
		{
			if (targetDir.isDirectory()	|| targetDir.mkdirs())	{
				// The archive goes inside the target directory under a fixed name, and it is
				// downloaded with overwrite so a leftover copy is replaced.
				File zipFile = new File(targetDir, "_tmpFile");
				if (!FileUtils.downloadFile(url, zipFile, true)) {
					Log.e("FileDownloadUtil", "Unable to download " + url + " \nto: " + targetDir.getAbsolutePath());
				} else {
					// With overwrite, old files that are not in the new archive are removed before
					// extraction. Without it, entries are written over existing files and other
					// files are kept.
					if (overwrite)
						deleteExcept(targetDir, new String[]{zipFile.getName()});
					// unzip deletes the temporary archive only when it succeeds; after a failure
					// the archive stays in the target directory.
					bUnzipped = unzip(zipFile, targetDir, true);
				}
			}
		} catch (Throwable t)
		{
			bUnzipped = false;
		}
		return bUnzipped;
	}
}
