/*
 * Maps audiobook content and chapters to files on device storage and creates, checks and deletes
 * them. Every path starts from getAudioDir, which picks the app's external files directory while
 * external storage is mounted and the internal files directory otherwise, so a change in mount
 * state between calls changes where files are looked up. Chapter audio lives at
 * <audio>/<contentId>/<contentId>-<part>-<chapter>.mp3, cover art sits in a thumbnails folder
 * under the same root, and the database folder sits beside the audio folder on the same volume.
 * The class keeps no state of its own; all state is on the file system.
 */
package com.norleno.audioengine.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;

@SuppressWarnings("javadoc")
public class StorageUtils
{
    private static final String TAG = StorageUtils.class.getSimpleName();

    private static final String THUMBS_DIR = "thumbnails/";
    private static final String AUDIO_DIR  = "audio";
    private static final String DB_DIR     = "db/";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final long LOW_STORAGE_THRESHOLD = 10 * 1024 * 1024; // 10MiB

    // PRIVATE METHODS
    // ---------------------------------------------------------------------------------------------

    // recursively deletes a file or a directory with all of its contents
    private void deleteAll(File file)
    {
        // Children are removed before the directory itself, because File.delete fails on a
        // directory that is not empty.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                this.deleteAll(child);
            }
        }
        file.delete();
    }

    // PUBLIC METHODS
    // ---------------------------------------------------------------------------------------------
    
    public boolean audioFileExists(Context context, Chapter chapter)
    {
        // checks the name without a dash between part and chapter; the result is not used
        @SuppressWarnings("unused")
        File oldFile = new File(this.getAudioDir(context) + "/" + chapter.contentId + "/" +
                chapter.contentId + "-" + chapter.partNumber.toString() + chapter.chapterNumber.toString() + ".mp3");
        
        if (oldFile.exists()) { oldFile = new File(this.getAudioDir(context) + "/" + chapter.contentId + "/" +
                chapter.contentId + "-" + chapter.partNumber + "-" + chapter.chapterNumber + ".mp3"); }

        File chapterFile = new File(this.getAudioDir(context) + "/" + chapter.contentId + "/" +
                chapter.contentId + "-" + chapter.partNumber + "-" + chapter.chapterNumber + ".mp3");
        
        return chapterFile.exists();
    }

    
    /**
     * This goes through getChapterFile, so checking a chapter also creates its content folder if
     * it is missing.
     */
    public boolean chapterExists(Context context, Chapter chapter) {
        return this.getChapterFile(context, chapter).exists();
    }
    
    
    public boolean checkAvailableStorage()
    {
        // Exactly 10,485,760 free bytes still passes. When the stats cannot be read, the free
        // space counts as 0 and the check fails.
        return this.getAvailableStorage() >= LOW_STORAGE_THRESHOLD;
    }


    public boolean createContentDirectory(Context context, String contentId)
        throws AudioEngineException
    {
        FindawayLog.d(TAG, "Creating content directory for " + contentId);

        String audioDir = this.getAudioDir(context) + "/" + contentId;

        File file = new File(audioDir);

        // The result of mkdirs is not checked directly; the second exists() check below decides
        // success, so this method returns true or throws and never returns false.
        if (!file.exists()) {
            file.mkdirs();
        }
        
        if (!file.exists()) {
            throw new AudioEngineException("Unable to save audio. Please check storage permissions.");
        }
        
        return true;
    }


    public void delete(File directory)
    {
        if (directory.exists()) {
            // The check is depth-first: files and subfolders go first so the now-empty directory
            // can be removed. After that, isFile below is false for it.
            if (directory.isDirectory()) {
                File[] children = directory.listFiles();
                for (File f : children) {
                    this.delete(f);
                }
                directory.delete();
            }

            if (directory.isFile()) {
                directory.delete();
            }
        }
    }
    
    
    public void deleteMedia(Context context, Content content, boolean bypassException)
    {
        @SuppressWarnings("unchecked")
        ArrayList<Chapter> chapters = (ArrayList<Chapter>) content.chapters;
        
        FindawayLog.d(TAG, "Deleting " + chapters.size() + " chapters...");

        // Each chapter path comes from getChapterFile, which makes the content folder if needed
        // before the files are removed.
        for (Chapter c : chapters) {
            File audio = getChapterFile(context, c);

            audio.delete();
        }

        // now that the files are deleted, lets try to delete the directory
        File dir = this.getContentDirectory(context, content._id);
        if (dir.exists() && dir.isDirectory()) {
            dir.delete();
        }

        dir.delete();
    }


    public String getAudioDir(Context context)
    {
        String library_dir = null;

        if (this.sdCardMounted()) {
            // Audio and the database choose their volume the same way, so both end up on the same
            // storage.
            library_dir = context.getExternalFilesDir(null) + "/" + AUDIO_DIR;
        }
        else {
            library_dir = context.getFilesDir().getAbsolutePath() + "/" + AUDIO_DIR;
        }

        return library_dir;
    }


    public File getAudioRootDirectory(Context context)
    {
        return new File(getAudioDir(context));
    }


    public long getAvailableStorage()
    {
        // The volume getAudioDir stores on: the card while it is mounted, else internal storage.
        String storageDirectory = this.sdCardMounted() ? Environment.getExternalStorageDirectory().toString()
                : Environment.getDataDirectory().toString();
        
        long availableSpace = 0;
        try {
            StatFs stat = new StatFs(storageDirectory);
            // Both factors are widened to long before multiplying: 3,000,000 blocks × 4096 bytes =
            // 12,288,000,000, which would overflow an int.
            availableSpace = ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
        } 
        catch (RuntimeException e) {
            // leave 0 when the stats cannot be read
        }
        
        return availableSpace; // in bytes
    }

    
    public File getChapterFile(Context context, Chapter chapter)
    {
        // For example, contentId "42", part 1, chapter 3 gives <audio>/42/42-1-3.mp3.
        File chapterFile = new File(this.getAudioDir(context) + "/" + chapter.contentId + "/" +
                chapter.contentId + "-" + chapter.partNumber + "-" + chapter.chapterNumber + ".mp3");
        
        // lets make sure the file's parent exists
        if (chapterFile.getParentFile().exists() == false) {
            chapterFile.getParentFile().mkdirs();
        }
        
        return chapterFile;
    }


    public File getChapterFile(Context context, String filename)
        throws AudioEngineException, FileNotFoundException
    {
        // filename must contain a slash and is appended to the audio root as is, so it is expected
        // to start with one: "/42/42-1-3.mp3" makes content folder "/42" before the existence
        // check.
        this.createContentDirectory(context, filename.substring(0, filename.lastIndexOf("/")));

        File audioFile = new File(this.getAudioDir(context) + filename);
        
        if(!audioFile.exists()) {
            throw new FileNotFoundException("Audio file not found.");
        }

        return audioFile;
    }


    public File getContentDirectory(Context context, String contentId)
    {
        String contentDir = this.getAudioDir(context) + "/" + contentId;

        return new File(contentDir);
    }


    public String getCoverArtDir(Context context)
    {
        // Thumbnails sit inside the audio root, so deleting that root also removes cover art.
        return this.getAudioDir(context) + "/" + THUMBS_DIR;
    }


    public String getDBDir(Context context)
    {
        String library_dir = null;

        if (this.sdCardMounted()) {
            library_dir = context.getExternalFilesDir(null) + "/" + DB_DIR;
        }
        else {
            library_dir = context.getFilesDir().getAbsolutePath() + "/" + DB_DIR;
        }

        return library_dir;
    }


    public File getThumbnailRootDirectory(Context context)
    {
        return new File(getCoverArtDir(context));
    }


    public boolean sdCardMounted()
    {
        // Only a fully mounted card counts; a read-only mount falls back to internal storage.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    

    public String size(long bytes)
    {
        // Megabytes keep up to two decimals: 1,572,864 bytes gives "1.5MB".
        if ( (bytes / (1024 * 1024)) > 0 ) {
            DecimalFormat df = new DecimalFormat("#.##");

            float megs = bytes / (1024f * 1024f);

            return df.format(megs)+"MB";
        }
        else if ( (bytes / 1024) > 0 ) {

            // Kilobytes are truncated by integer division: 1536 bytes gives "1KB". Anything under
            // 1024, including 0, falls to the bytes branch.
            return (bytes / 1024) + "KB";
        }
        else {

            return "" + bytes + "B";
        }
    }
}
