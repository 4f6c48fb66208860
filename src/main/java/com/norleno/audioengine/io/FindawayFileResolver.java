/*
 * Looks up a requested resource's chapter record, maps the resource to a file under the audio
 * directory and opens a decrypting, seekable stream over it using the chapter's key. getLength
 * reports the decrypted size derived from the chapter's stored file size. Both methods build a new
 * MrCrypto with 20480-byte chunks, which sets the on-disk chunk layout they decode.
 */
package com.norleno.audioengine.io;

import android.content.Context;

import com.norleno.audioengine.crypt.MrCrypto;
import com.norleno.audioengine.crypt.MrCrypto.MrCryptoException;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;
import com.norleno.audioengine.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Resolves a requested chapter to a decrypting stream over its audio file.
 * 
 */
public class FindawayFileResolver implements FileResolver {
	private static final String TAG = "FindawayFileResolver";

	protected Context context;
	private ContentUtils contentUtils;
	private StorageUtils storageUtils;
	private MrCrypto mrCrypto;

	public FindawayFileResolver(Context context) {
		this.context = context;
		this.contentUtils = new ContentUtils();
		this.storageUtils = new StorageUtils();
	}

	@Override
	public SeekableInputStream getSeekableInputStream(String resource)
			throws AudioEngineException, IOException {
		FindawayLog.d(TAG, "Need file for " + resource);
		Chapter chapter = contentUtils.getChapter(resource);
		String audioDir = String.valueOf(storageUtils.getAudioDir(context));
		File file = new File(audioDir + resource);
		// Canonical paths resolve .. segments and links, so a resource pointing outside the audio
		// directory is refused; the trailing separator stops a sibling such as audio2 passing as a
		// prefix of audio.
		String basePath = new File(audioDir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new FileNotFoundException(resource);
		}
		FindawayLog.i(TAG, "Trying to get file: " + file.getAbsolutePath());
		FindawayLog.d(TAG, "File size on disk: " + file.length());
		// The stored size is the on-disk encrypted length; the growing stream waits until the file
		// reaches it and treats it as the end.
		long fileSize = chapter.fileSize;
		FindawayLog.i(TAG, "File Size: " + fileSize);
		// 1 MB sizes the growing stream's read buffer; with 20480-byte chunks each chunk on disk
		// is 20496 bytes.
		int bufferLimit = 1024 * 1024;
		int chunkSize = 1024 * 20;
		String key = chapter.key;

		try {
			mrCrypto = new MrCrypto(chunkSize);
			return new CryptoGrowingFileInputStream(file, fileSize, mrCrypto,
					key, bufferLimit);
		} catch (MrCryptoException e) {
			FindawayLog.e(TAG, "Exception getting crypto file stream: " + e.getMessage());
			// The crypto error is logged but not attached as the IOException's cause.
			throw new IOException();
		}
	}

	@Override
	public long getLength(String url) {
		long originalFileSize = 0;
		try {
			int chunkSize = 1024 * 20;
			mrCrypto = new MrCrypto(chunkSize);
			Chapter chapter = contentUtils.getChapter(url);
			// Example: a stored size of 41000 spans ceil(41000 / 20496) = 3 chunks, giving 41000 -
			// 48 = 40952 decrypted bytes.
			originalFileSize = mrCrypto.originalSize(chapter
					.fileSize.intValue());
		} catch (MrCryptoException e) {
			FindawayLog.e(TAG, "MrCryptoException:  " + e.getMessage());
		} catch (AudioEngineException e) {
			FindawayLog.e(TAG, "AudioEngineException:  " + e.getMessage());
		}
		// If either exception is caught, the length stays 0.
		return originalFileSize;
	}
}
