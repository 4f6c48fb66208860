/*
 * Downloads one chapter's audio over HTTP into a local file on a background thread and records the
 * chapter's size, local path and download status through the content provider. doInBackground
 * builds a signed URL with getSecureUrl or getRetailSecureUrl, then streams the response in
 * 20480-byte blocks, passing each block's size through publishProgress to onProgressUpdate and so
 * to the owning DownloadContentTask. Its integer result drives onPostExecute, which writes the
 * final status and calls chapterComplete or chapterFailed on that task; after cancellation
 * onCancelled resets the status instead. errorMessage is filled on the worker thread and read
 * later by onPostExecute.
 */
package com.norleno.audioengine;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.norleno.audioengine.crypt.MrCrypto;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentAuthenticationManager;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;
import com.norleno.audioengine.util.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import retrofit.RetrofitError;

// TODO handle the case where SQL insert fails, download directory doesn't exist, etc.
public class DownloadChapterTask extends AsyncTask<String, Integer, Integer>
{
    private static final String TAG = "DownloadChapterTask";

    /**
     * Result codes returned by doInBackground and dispatched in onPostExecute; CANCELLED is only
     * returned once isCancelled is true, and AsyncTask then calls onCancelled rather than
     * onPostExecute.
     */
    private static final int CANCELLED = 0;
    private static final int COMPLETED = 1;
    private static final int PAUSED = 2;
    private static final int FAILED = -1;

    private DownloadContentTask mContentTask;
    private DownloadEngine mDownloadEngine;
    private ContentUtils contentUtils;
    private Chapter mChapter;
    private StorageUtils storageUtils;
    private ContentAuthenticationManager authManager;

    /**
     * Text handed to chapterFailed for a FAILED result; each failure point in doInBackground sets
     * it, as do the SQLite handlers in onCancelled and onPostExecute.
     */
    private String errorMessage;
    /**
     * Passed with errorMessage to chapterFailed; onPostExecute sets it to ERROR_DOWNLOAD_FAILED
     * when a status write throws.
     */
    private Integer errorCode;

    /**
     * Makes the download-started notifications go out once per task, on the first pass of the read
     * loop, after the HTTP status and output file have been checked.
     */
    private boolean sentDownloadStarted;

    public DownloadChapterTask(DownloadEngine engine, DownloadContentTask contentTask, Chapter chapter)
    {
        mContentTask = contentTask;
        mChapter = chapter;
        contentUtils = new ContentUtils();
        storageUtils = new StorageUtils();
        sentDownloadStarted = false;
        mDownloadEngine = engine;
    }

    // objects[0] and objects[2] build the secure URL, objects[1] is reported with the
    // download-started event; four arguments select the retail URL.
    @Override
    protected Integer doInBackground(String... objects)
    {
        // Stays COMPLETED only if the read loop runs to its end without an early return.
        int status = COMPLETED;

        InputStream in = null;
        MrCrypto crypto = null;
        FileOutputStream out = null;
        HttpURLConnection connection = null;

        ContentValues cv = new ContentValues();
        // TODO: Don't hard code this
        boolean encryptOnDisk = false;
        try {
            // A failure here reports straight to the content task with ERROR_DOWNLOAD_FAILED
            // before any connection is opened.
            crypto = new MrCrypto(20480);
        } catch (MrCrypto.MrCryptoException e) {
            FindawayLog.e(TAG, "Error initializing encryption: " + e.getMessage());
            mContentTask.chapterFailed(mChapter, AudioEngineException.ERROR_DOWNLOAD_FAILED, "Download failed.");
            return FAILED;
        }

        try {
            URL url;

            // 4 parameters means we use the retail version of the downloader.
            if (objects.length == 4) {
                String retailToken = objects[2];
                url = getRetailSecureUrl(objects[0], retailToken);
            } else {
                String mrCryptoToken = objects[2];
                url = getSecureUrl(objects[0], mrCryptoToken);
            }
            // Only the path is logged; the query holds the signature and session.
            FindawayLog.i(TAG, "Audio URL is " + url.getPath());
            // Open a URL connection
            connection = ((HttpURLConnection) url.openConnection());
            // Reading the length connects and fetches the response headers; it is -1 when the
            // server sends no Content-Length.
            int actualLength = connection.getContentLength();

            // Size and local path are stored before the response code is checked, so a failed
            // response still updates the row. For contentId 123, part 1, chapter 4 the path is
            // /123/123-1-4.mp3.
            mChapter.fileSize = actualLength;
            cv.clear();
            cv.put("size", mChapter.fileSize);
            cv.put("localFile", "/" + mChapter.contentId + "/" + mChapter.contentId + "-" + mChapter.partNumber + "-" + mChapter.chapterNumber + ".mp3");
            contentUtils.updateChapter(mChapter, cv);
            FindawayLog.d(TAG, "Actual length of file: " + actualLength +" response shortMessage: " + connection.getResponseCode());

            // Any status other than 200, including 206, fails the chapter with the server's reason
            // phrase as the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorMessage = connection.getResponseMessage();
                FindawayLog.e(TAG, "Error response from HTTP server: " + errorMessage);
                status = FAILED;
                return status;
            }

            // Retrieve input stream
            in = new BufferedInputStream(connection.getInputStream(), 20480);

            // Create output stream to the target
            File chapterFile = storageUtils.getChapterFile(AudioEngine.getContext(), mChapter);

            FindawayLog.d(TAG, "Downloading file to " + chapterFile.getPath());

            // Opening the stream truncates any earlier file, and no Range header is sent, so a
            // restarted download begins again from byte zero.
            out = new FileOutputStream(chapterFile);

            if (encryptOnDisk) {
                crypto.encryptTo(out, mChapter.key);
            }

            // Download the file
            byte data[] = new byte[20480];
            int total = 0;
            try {
                // The provider row is marked DOWNLOADING before the first byte is read; if that
                // write throws, the early return still passes through finally, which closes the
                // open streams.
                updateDownloadStatus(DownloadStatus.DOWNLOADING);
            } catch (SQLiteException e) {
                errorMessage = e.getMessage();
                FindawayLog.e(TAG, "Error response from HTTP server: " + errorMessage);
                return FAILED;
            }
            // Runs until the bytes read reach the Content-Length. With a length of -1 (unknown,
            // as in a chunked response) it runs until the stream ends; with 0 the body never runs.
            while(total<actualLength || actualLength<0) {
                if (!sentDownloadStarted) {
                    FindawayLog.d(TAG,"Sending download started!");
                    mDownloadEngine.sendDownloadStarted(objects[1], mChapter.partNumber, mChapter.chapterNumber);
                    mContentTask.updateDownloadStatus(DownloadStatus.DOWNLOADING);
                    sentDownloadStarted=true;
                }
                int count = 0;
                int totalCount = 0;
                // Fills one block by reading until 20480 bytes arrive or the stream ends, so every
                // block but the last is full. Reads of 8192, 8192 and 4096 make one block; a
                // stream ending after 3000 more bytes gives a block of 3000, and the next pass
                // gives 0.
                do {
                    count = in.read(data, totalCount, 20480 - totalCount);
                    if(count==-1)
                        break;
                    totalCount = totalCount + count;
                } while (totalCount != 20480 && count != -1);

                // total sums all blocks for the loop test, while publishProgress sends only this
                // block's size, so the receiver gets increments rather than a running total.
                total = total + totalCount;
                publishProgress(totalCount);
                // Checked after reading but before writing, so on cancellation the last block read
                // is dropped and the partial file is left on disk.
                if (isCancelled()) {
                    return CANCELLED;
                }
                out.write(data, 0, totalCount);
                // An empty block means the stream ended: the whole file when the length is
                // unknown, else before Content-Length bytes arrived. The zero-length write just
                // above writes nothing.
                if(totalCount==0 && actualLength<0) {
                    break;
                }
                // Reached only with a known length, so the stream ended before Content-Length
                // bytes arrived.
                if(totalCount==0) {
                    errorMessage = "Download has stopped. Please check connection.";
                    return FAILED;
                }
            }
            // With an unknown length, the size stored above (-1) is replaced by the bytes received.
            if (actualLength<0) {
                mChapter.fileSize = total;
                cv.put("size", mChapter.fileSize);
                contentUtils.updateChapter(mChapter, cv);
            }
            // Clean up
            FindawayLog.d(TAG, "Done with part " + mChapter.partNumber +", chapter " + mChapter.chapterNumber);
            // finally closes the stream again, which does nothing for an already closed
            // FileOutputStream.
            out.close();
        } catch (UnknownHostException e) {
            errorMessage = "Error downloading audio file. No network connection.";
            FindawayLog.e(TAG, "Exception downloading file: " + e.getMessage());
            return FAILED;
        } catch (RetrofitError e) {
            errorMessage = "Error downloading audio file. No network connection.";
            FindawayLog.e(TAG, "Exception downloading file: " + e.getMessage());
            return FAILED;
        } catch (SSLException e) {
            errorMessage = "Error downloading audio file. No network connection.";
            FindawayLog.e(TAG, "Exception downloading file: " + e.getMessage());
            return FAILED;
        } catch (SocketException e) {
            errorMessage = "Error downloading audio file. No network connection.";
            FindawayLog.e(TAG, "Exception downloading file: " + e.getMessage());
            return FAILED;
        } catch (IOException e) {
            errorMessage = "Error downloading audio file. Out of storage space.("+e.getClass().getSimpleName()+")";
            FindawayLog.e(TAG, "Exception downloading file: " + e.getMessage());
            return FAILED;
        } catch (SQLiteException e) {
            errorMessage = e.getMessage();
            FindawayLog.e(TAG, "SQLiteException downloading file: " + e.getMessage());
            return FAILED;
        }
        catch (Exception e) {
            errorMessage = "Error downloading audio file.("+e.getClass().getSimpleName()+")";
            FindawayLog.e(TAG, "Exception downloading file: " + e.getMessage());
            return FAILED;
        } finally {
            // Runs on every return, including the early ones; a return here overrides the try
            // block's value, so a close failure turns even a completed download into FAILED.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                FindawayLog.e(TAG, "Exception downloading file: " + e.getMessage());
                errorMessage = "I/O error saving audio file. Please check filesystem.";
                return FAILED;
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return status;
    }

    /**
     * Signs the chapter path with the session id, builds the retail URL from path, signature,
     * session id, "1" and the retail token, and rethrows every failure as AudioEngineException,
     * which doInBackground turns into FAILED.
     */
    protected URL getRetailSecureUrl(String sessionId, String retailToken) throws AudioEngineException
    {
        String decodedPath = mChapter.path;
        authManager = new ContentAuthenticationManager();
        URL audioUrl = null;
        try {
            String signature = authManager.getSignature(sessionId, decodedPath);
            String fullUrl = authManager.buildRetailURL(decodedPath, signature, sessionId, "1", retailToken);
            audioUrl = new URL(fullUrl);
        } catch (AudioEngineException e) {
            FindawayLog.e(TAG, "Exception getting audio url: " + e.getMessage());
            throw e;
        } catch (UnsupportedEncodingException e) {
            FindawayLog.e(TAG, "Exception getting audio url: " + e.getMessage());
            throw new AudioEngineException(e.getMessage());
        } catch (MalformedURLException e) {
            FindawayLog.e(TAG, "Exception getting audio url: " + e.getMessage());
            throw new AudioEngineException(e.getMessage());
        }
        return audioUrl;
    }

    /**
     * Same steps as getRetailSecureUrl, but the value from objects[0] is used as the signing id
     * and buildURL makes the address with the crypto token.
     */
    protected URL getSecureUrl(String mrCryptoContentId, String mrCryptoToken) throws AudioEngineException
    {
        String decodedPath = mChapter.path;
        authManager = new ContentAuthenticationManager();
        URL audioUrl = null;
        try {
            String signature = authManager.getSignature(mrCryptoContentId, decodedPath);
            String fullUrl = authManager.buildURL(decodedPath, signature, mrCryptoContentId, "1", mrCryptoToken);
            audioUrl = new URL(fullUrl);
        } catch (AudioEngineException e) {
            FindawayLog.e(TAG, "Exception getting audio url: " + e.getMessage());
            throw e;
        } catch (UnsupportedEncodingException e) {
            FindawayLog.e(TAG, "Exception getting audio url: " + e.getMessage());
            throw new AudioEngineException(e.getMessage());
        } catch (MalformedURLException e) {
            FindawayLog.e(TAG, "Exception getting audio url: " + e.getMessage());
            throw new AudioEngineException(e.getMessage());
        }
        return audioUrl;
    }

    /**
     * Runs on the main thread in place of onPostExecute after the task is cancelled; the row goes
     * back to NOT_DOWNLOADED so it is not left DOWNLOADING, and the content task is not notified
     * from here.
     */
    @Override
    protected void onCancelled()
    {
        FindawayLog.d(TAG, "Chapter Task CANCELLED!");
        try {
            updateDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
        } catch (SQLiteException e) {
            errorMessage = e.getMessage();
            FindawayLog.e(TAG, "SQLiteException: " + errorMessage);
        }
    }

    /**
     * Runs on the main thread with doInBackground's result; CANCELLED matches no branch because
     * onCancelled handles it.
     */
    @Override
    protected void onPostExecute(Integer result)
    {
        try {
            // TODO: check to see if any queued partial chapter metadata has just completed
            if (result == COMPLETED) {
                FindawayLog.d(TAG, "Chapter complete. Updating and calling complete on content task.");
                updateDownloadStatus(DownloadStatus.DOWNLOADED);
                mContentTask.chapterComplete(mChapter);
            } else if (result == PAUSED) {
                FindawayLog.d(TAG, "Chapter paused. Updating and calling paused on content task.");
                updateDownloadStatus(DownloadStatus.PAUSED);
            } else if (result == FAILED) {
                FindawayLog.d(TAG, "Chapter FAILED! Updating and calling failed on content task.");
                updateDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
                mContentTask.chapterFailed(mChapter, errorCode, errorMessage);
            }
        } catch (SQLiteException e) {
            // A status write that throws reports the chapter as failed whatever the result was;
            // after a completed download, chapterComplete is skipped.
            errorCode = AudioEngineException.ERROR_DOWNLOAD_FAILED;
            errorMessage = e.getMessage();
            mContentTask.chapterFailed(mChapter, errorCode,errorMessage);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // values[0] is the byte count of a single block, as published in doInBackground.
        mContentTask.updateProgress(values[0]);
    }

    /**
     * Upserts the chapter's status row, matched on contentId, partNumber and chapterNumber,
     * storing the enum's name. Callers include doInBackground on the worker thread and the
     * callbacks on the main thread. A SQLiteException closes the cursor and is rethrown, so each
     * caller turns it into a failure.
     */
    protected void updateDownloadStatus(DownloadStatus downloadStatus)
    {
        final String[] chapterArgs = { mChapter.contentId, mChapter.partNumber.toString(), mChapter.chapterNumber.toString() };
        final String[] projections = new String[] { "contentId",
                "partNumber", "chapterNumber", "downloadStatus" };

        ContentValues chapterValues = new ContentValues();
        chapterValues.put("downloadStatus", downloadStatus.name());

        Cursor assetChapter = null;
        try {
            assetChapter = DownloadEngine.getContentResolver().query(AudioEngineProvider.CHAPTER_URI, projections,
                    "contentId = ? AND partNumber = ? AND chapterNumber = ? ", chapterArgs, null);
            // No matching row: insert one holding the three keys and the status.
            if (assetChapter != null && assetChapter.getCount() <= 0) {
                assetChapter.close();
                // insert new record
                chapterValues.put("contentId", mChapter.contentId);
                chapterValues.put("partNumber", mChapter.partNumber);
                chapterValues.put("chapterNumber", mChapter.chapterNumber);

                DownloadEngine.getContentResolver().insert(AudioEngineProvider.CHAPTER_URI, chapterValues);
            } else if (assetChapter != null && assetChapter.getCount() == 1) {
                assetChapter.close();
                DownloadEngine.getContentResolver().update(AudioEngineProvider.CHAPTER_URI, chapterValues,
                        "contentId = ? AND partNumber = ? AND chapterNumber = ? ",
                        chapterArgs);
            } else if (assetChapter != null) {
                assetChapter.close();
            }
        } catch (SQLiteException e) {
            if (assetChapter != null) {
                assetChapter.close();
            }
            throw e;
        }
    }
}
