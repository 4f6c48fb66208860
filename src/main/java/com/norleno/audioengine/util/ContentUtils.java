package com.norleno.audioengine.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.norleno.audioengine.AudioEngine;
import com.norleno.audioengine.AudioEngineProvider;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.model.PlaybackState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioEngine content utility functions.
 */
public class ContentUtils {
    private static final String TAG = "ContentUtils";

    /**
     * Concat a list of string attributes.
     * @param attributes the list of string attributes we want to concat in to a string.
     * @return a comma delimited set of values.
     */
    public static String concatAttributeList(List<String> attributes) {
        // Every value is prefixed with ", " and the first two characters are dropped, so ["A",
        // "B"] gives "A, B" and an empty list gives "". cursorToContent splits on commas, so a
        // value containing a comma comes back as two entries.
        StringBuffer attribVal = new StringBuffer();

        for(String att : attributes) {
            attribVal.append(", " + att);
        }

        if(attribVal.length() > 0) {
            return attribVal.substring(2);
        } else {
            return attribVal.toString();
        }
    }

    /**
     * Get a human readable time string from millis.
     * @param milliseconds an amount of time in millis.
     * @return a human readable time string from millis.
     */
    public static String getTimeString(long milliseconds) {
        StringBuffer finalString = new StringBuffer();

        // 3723000 ms gives 1 h, 2 min and 3 s, formatted as "01:02:03". Under one hour the hour
        // field is left out, so 125000 ms gives "02:05". Hours above 99 print with more digits.
        int hrs = (int) (milliseconds / (60 * 60 * 1000));
        int min = (int) ((milliseconds % (60 * 60 * 1000)) / (60 * 1000));
        int sec = (int) ((milliseconds % (60 * 60 * 1000) % (60 * 1000)) / 1000);
        if(hrs != 0) {
            String hrStr = String.format("%02d",hrs);
            finalString.append(hrStr).append(":");
        }

        String minStr=String.format("%02d", min);
        finalString.append(minStr);
        finalString.append(":");

        String secStr=String.format("%02d",sec);
        finalString.append(secStr);
        return finalString.toString();
    }

    /**
     * Database column content values for a Content object.
     * @param content the content to transform in to database column values.
     * @return ContentValues for a Content object.
     */
    public static ContentValues getValues(Content content) {
        // Null fields are left out rather than written as null, so an update with these values
        // keeps the stored values of those columns.
        ContentValues values = new ContentValues();
        if(content.contentId != null) {
            values.put("contentId", content.contentId);
        }
        if(content.title != null) {
            values.put("title", content.title);
        }
        if(content.subTitle != null) {
            values.put("subtitle", content.subTitle);
        }
        if(content.author != null) {
            // Lists are stored as one comma-joined string and split back in cursorToContent.
            values.put("author", concatAttributeList(content.author));
        }
        if(content.narrator != null) {
            values.put("narrator", concatAttributeList(content.narrator));
        }
        if(content.publisher != null) {
            values.put("publisher", content.publisher);
        }
        if(content.genre != null) {
            values.put("genre", content.genre);
        }
        if(content.gradeLevel != null) {
            values.put("gradeLevel", content.gradeLevel);
        }
        if(content.description != null) {
            values.put("description", content.description);
        }
        if(content.runtime != null) {
            values.put("runtime", content.runtime);
        }
        if(content.size != null) {
            values.put("size", content.size);
        }
        if(content.coverUrl != null) {
            values.put("coverUrl", content.coverUrl);
        }
        if(content.sampleUrl != null) {
            values.put("sampleUrl", content.sampleUrl);
        }
        // Always written, as the text "true" or "false", which cursorToContent reads back with
        // Boolean.valueOf.
        values.put("chapterized", Boolean.toString(content.chapterized));

        return values;
    }

    /**
     * Database column content values for a Chapter object.
     *
     * @param contentId the content id for a book Title content.
     * @param chapter the chapter to transform in to database column values.
     * @return ContentValues for a Chapter object.
     */
    public static ContentValues getValues(String contentId, Chapter chapter) {
        ContentValues values = new ContentValues();
        // contentId is put even when null; the chapter's own contentId field is not used.
        values.put("contentId", contentId);
        if(chapter.partNumber != null) {
            values.put("partNumber", chapter.partNumber);
        }
        if(chapter.chapterNumber != null) {
            values.put("chapterNumber", chapter.chapterNumber);
        }
        if(chapter.path != null) {
            values.put("path", chapter.path);
        }
        if(chapter.key != null) {
            values.put("key", chapter.key);
        }
        if(chapter.duration != null) {
            values.put("duration", chapter.duration);
        }
        return values;
    }

    /**
     * Database column content values for a Chapter object.
     *
     * @param contentId the content id for a book title content.
     * @param chapters the chapters to transform in to database column values.
     * @return ContentValues for a list of Chapter objects.
     */
    public static ContentValues[] getValues(String contentId, List<Chapter> chapters) {
        // Entries keep the order of the list, one per chapter.
        ContentValues[] values = new ContentValues[chapters.size()];
        int i = 0;
        for(Chapter chapter : chapters) {
            values[i] = getValues(contentId, chapter);
            i++;
        }
        return values;
    }

    /**
     * Convert a cursor object to a Chapter object.
     *
     * @param cursor a cursor with database content to populate a Chapter object.
     * @return a Chapter object that is built from database content.
     */
    public Chapter cursorToChapter(Cursor cursor) {
        Chapter chapter = new Chapter();
        chapter.contentId = cursor.getString(
                cursor.getColumnIndex("contentId"));
        chapter.partNumber = cursor.getInt(
                cursor.getColumnIndex("partNumber"));
        chapter.chapterNumber = cursor.getInt(
                cursor.getColumnIndex("chapterNumber"));
        chapter.localFile = cursor.getString(
                cursor.getColumnIndex("localFile"));
        chapter.duration = cursor.getString(
                cursor.getColumnIndex("duration"));
        chapter.key = cursor.getString(
                cursor.getColumnIndex("key"));
        // fileSize is read from the "size" column.
        chapter.fileSize = cursor.getInt(
                cursor.getColumnIndex("size"));

        // Unlike the other columns, path may be absent from the cursor.
        if(cursor.getColumnIndex("path") != -1) {
            chapter.path = cursor.getString(
                    cursor.getColumnIndex("path"));
        }
        if(cursor.getString(cursor.getColumnIndex("downloadStatus")) != null) {
            // A stored status that is not the name of a DownloadStatus constant makes valueOf
            // throw IllegalArgumentException.
            chapter.downloadStatus = DownloadStatus.valueOf(cursor.getString(
                    cursor.getColumnIndex("downloadStatus")));
        }
        return chapter;
    }

    /**
     * Convert a cursor object to a Content object.
     *
     * @param cursor a cursor with database content to populate a Content object.
     * @param shouldLoadChapters whether the chapters of the content are loaded as well.
     * @return a Content object that is built from database content.
     * @throws AudioEngineException
     */
    public Content cursorToContent(Cursor cursor, boolean shouldLoadChapters)
            throws AudioEngineException {
        Content content = new Content();
        // _id and contentId both come from the contentId column.
        content._id = cursor.getString(
                cursor.getColumnIndex("contentId"));
        content.contentId = cursor.getString(
                cursor.getColumnIndex("contentId"));
        content.title = cursor.getString(
                cursor.getColumnIndex("title"));
        if(cursor.getString(
                cursor.getColumnIndex("author")) != null) {
            // The split trims spaces around commas, reversing concatAttributeList: "A, B" gives
            // ["A", "B"]. The resulting list is fixed-size.
            content.author = Arrays.asList(cursor.getString(
                    cursor.getColumnIndex("author")).split("\\s*,\\s*"));
        }
        if(cursor.getString(
                cursor.getColumnIndex("narrator")) != null) {
            content.narrator = Arrays.asList(cursor.getString(
                    cursor.getColumnIndex("narrator")).split("\\s*,\\s*"));
        }
        content.description = cursor.getString(
                cursor.getColumnIndex("description"));
        content.subTitle = cursor.getString(
                cursor.getColumnIndex("subtitle"));
        content.libraryIsbn = cursor.getString(
                cursor.getColumnIndex("libraryIsbn"));
        content.retailIsbn = cursor.getString(
                cursor.getColumnIndex("retailIsbn"));
        content.abridgment = cursor.getString(
                cursor.getColumnIndex("abridgment"));
        content.genre = cursor.getString(
                cursor.getColumnIndex("genre"));
        content.publisher = cursor.getString(
                cursor.getColumnIndex("publisher"));
        content.size = cursor.getLong(
                cursor.getColumnIndex("size"));
        content.runtime = cursor.getString(
                cursor.getColumnIndex("runtime"));
        content.coverUrl = cursor.getString(
                cursor.getColumnIndex("coverUrl"));
        content.sampleUrl = cursor.getString(
                cursor.getColumnIndex("sampleUrl"));
        // A null, or any value other than "true" ignoring case, reads as false.
        content.chapterized = Boolean.valueOf(cursor.getString(
                cursor.getColumnIndex("chapterized")));
        if(cursor.getString(cursor.getColumnIndex("downloadStatus")) != null) {
            content.downloadStatus = DownloadStatus.valueOf(cursor.getString(
                    cursor.getColumnIndex("downloadStatus")));
        }
        if(cursor.getString(cursor.getColumnIndex("playbackState")) != null) {
            content.playbackState = PlaybackState.valueOf(cursor.getString(
                    cursor.getColumnIndex("playbackState")));
        }
        if(shouldLoadChapters) {
            // getChapters throws when no chapter rows exist, so loading chapters fails the whole
            // call for content without chapters.
            content.chapters = getChapters(content._id);
        }
        return content;
    }

    /**
     * Gets a Chapter record by local file name.
     *
     * @param localFileName the local path and filename member of the local chapter record.
     * @return a chapter in the database for the given local filename parameter.
     * @throws AudioEngineException
     */
    public Chapter getChapter(String localFileName) throws AudioEngineException {
        // Matches chapters whose local file path ends with the given name.
        String[] selectionArgs = new String[]{"%" + localFileName};
        // The leading % makes this a suffix match. A % or _ inside localFileName also acts as a
        // wildcard, and SQLite's LIKE ignores ASCII case.
        String selection = "localFile like ?";
        try {
            Cursor cursor = AudioEngine.getContentResolver()
                    .query(AudioEngineProvider.CHAPTER_URI, null, selection, selectionArgs, null);
            FindawayLog.d(TAG, "Got " + cursor.getCount() + " results.");
            // With no sort order, the first of several matches is whichever row the provider
            // returns first.
            if(cursor.moveToFirst()) {
                Chapter chapter = cursorToChapter(cursor);
                cursor.close();
                FindawayLog.d(TAG, "Returning chapter with length " + chapter.fileSize);
                return chapter;
            } else {
                if(cursor != null) {
                    cursor.close();
                }
                throw new AudioEngineException("Content not found.");
            }
        } catch(SQLiteException ex) {
            throw new AudioEngineException(ex.getMessage());
        }
    }

    /**
     * A chapter object for the specified chapter, part, and content id.
     *
     * @param contentId the book title content id for this chapter.
     * @param partNumber the part number of the chapter.
     * @param chapterNumber the chapter number of the chapter in the part.
     * @return a chapter object for the specified chapter, part, and content id.
     * @throws AudioEngineException
     */
    public Chapter getChapter(String contentId, Integer partNumber, Integer chapterNumber)
            throws AudioEngineException {
        String selection;
        String[] selectionArgs;
        // Without a part number, the part is not filtered, and the first row with that
        // chapterNumber in any part is returned. chapterNumber must not be null, since it is
        // unboxed for Integer.toString.
        if(partNumber != null) {
            selection = "contentId = ? AND partNumber = ? AND chapterNumber = ?";
            selectionArgs = new String[]{contentId,
                    Integer.toString(partNumber),
                    Integer.toString(chapterNumber)
            };
        } else {
            selection = "contentId = ? AND chapterNumber = ?";
            selectionArgs = new String[]{contentId,
                    Integer.toString(chapterNumber)
            };
        }

        try {
            Cursor cursor = AudioEngine.getContentResolver()
                    .query(AudioEngineProvider.CHAPTER_URI, null, selection, selectionArgs, null);
            if(cursor.moveToFirst()) {
                Chapter chapter = cursorToChapter(cursor);
                cursor.close();
                return chapter;
            } else {
                if(cursor != null) {
                    cursor.close();
                }
                throw new AudioEngineException("Content not found.");
            }
        } catch(SQLiteException ex) {
            throw new AudioEngineException(ex.getMessage());
        }
    }

    /**
     * Gets the chapters of a content, ordered by part and chapter number.
     *
     * @param contentId the book title content id for the chapters we are looking for.
     * @return a list of chapters associated with the given content.
     * @throws AudioEngineException
     */
    public List<Chapter> getChapters(String contentId) throws AudioEngineException {
        String selection = "contentId = ?";
        String[] selectionArgs = {contentId};
        // Both columns sort ascending; ASC applies to chapterNumber, and ascending is SQLite's
        // default for partNumber.
        String sortOrder = "partNumber, chapterNumber ASC";
        Cursor cursor = null;
        List<Chapter> chapters = new ArrayList<Chapter>();
        try {
            cursor = AudioEngine.getContentResolver().query(AudioEngineProvider.CHAPTER_URI,
                                                                null,
                                                                selection,
                                                                selectionArgs,
                                                                sortOrder);
            // An empty result throws "Content not found." instead of returning an empty list.
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    chapters.add(cursorToChapter(cursor));
                    cursor.moveToNext();
                }
                if(cursor != null) {
                    cursor.close();
                }
                return chapters;
            } else {
                if(cursor != null) {
                    cursor.close();
                }
                throw new AudioEngineException("Content not found.");
            }
        } catch(SQLiteException ex) {
            if(cursor != null) {
                cursor.close();
            }
            throw new AudioEngineException(ex.getMessage());
        }
    }

    /**
     * Gets a book title content object.
     *
     * @param contentId the content id of the book title.
     * @param shouldLoadChapters whether the chapters of the content are loaded as well.
     * @return a Book title object.
     * @throws AudioEngineException
     */
    public Content getContent(String contentId, boolean shouldLoadChapters) throws AudioEngineException {
        String selection = "contentId = ?";
        String[] selectionArgs = {contentId};
        Content content;
        // A null id is rejected before querying, with its own message.
        if(contentId == null) {
            FindawayLog.e(TAG, "Trying to get content for null content id.");
            throw new AudioEngineException("Content not found. Missing id.");
        }
        Cursor cursor;
        try {
            // Only the query is guarded; errors in cursorToContent, including those from loading
            // chapters, pass through unchanged.
            cursor = AudioEngine.getContentResolver()
                    .query(AudioEngineProvider.CONTENT_URI,
                            null,
                            selection,
                            selectionArgs,
                            null);
        } catch(SQLiteException ex) {
            throw new AudioEngineException(ex.getMessage());
        }
        if(cursor.moveToFirst()) {
            try {
                content = cursorToContent(cursor, shouldLoadChapters);
            } finally {
                cursor.close();
            }
            return content;
        } else {
            if(cursor != null) {
                cursor.close();
            }
            throw new AudioEngineException("Content not found.");
        }
    }

    /**
     * Retrieve a list of contents that are either downloading, downloaded, or awaiting download.
     *
     * @param shouldLoadChapters should the method caller load chapters as part of the returned book
     *                           record.
     * @return a list of contents that are either downloading, downloaded, or awaiting download.
     * @throws AudioEngineException
     */
    public List<Content> getDownloadingAndDownloadedContent(boolean shouldLoadChapters)
            throws AudioEngineException {
        // Content in any other download state is excluded.
        String selection = "downloadStatus = ? OR downloadStatus = ? OR downloadStatus = ?";
        String[] selectionArgs = new String[]{DownloadStatus.DOWNLOADING.name(),
                                                DownloadStatus.DOWNLOADED.name(),
                                                DownloadStatus.DOWNLOAD_REQUESTED.name()};
        Cursor cursor = null;
        List<Content> contents = new ArrayList<Content>();
        try {
            cursor = AudioEngine.getContentResolver().query(AudioEngineProvider.CONTENT_URI,
                                                                null,
                                                                selection,
                                                                selectionArgs,
                                                                null);
            // A null or empty cursor yields an empty list rather than an exception.
            if(cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    // When chapters are loaded, one content without chapter rows makes the whole
                    // call throw.
                    contents.add(cursorToContent(cursor, shouldLoadChapters));
                    cursor.moveToNext();
                }
            }
        } catch(SQLiteException ex) {
            if(cursor != null) {
                cursor.close();
            }
            throw new AudioEngineException(ex.getMessage());
        } catch(AudioEngineException ex) {
            cursor.close();
            throw ex;
        }
        if(cursor != null) {
            cursor.close();
        }
        return contents;
    }

    /**
     * Updates database chapter record, inserting it if it does not exist yet.
     * @param chapter the chapter whose record is updated.
     * @param values the new column values.
     * @throws AudioEngineException
     */
    public void updateChapter(Chapter chapter, ContentValues values) throws AudioEngineException {
        String updateSelection = "contentId = ? AND partNumber = ? AND chapterNumber = ? ";
        // partNumber and chapterNumber must be non-null, since toString is called on both.
        String[] updateSelectionArgs = new String[] {chapter.contentId,
                                                        chapter.partNumber.toString(),
                                                        chapter.chapterNumber.toString() };

        String selectProjection[] = new String[] {  "contentId",
                                                    "partNumber",
                                                    "chapterNumber",
                                                    "downloadStatus"};

        Cursor cursor = null;
        try {
            cursor = AudioEngine.getContentResolver().query(AudioEngineProvider.CHAPTER_URI,
                                                            selectProjection,
                                                            updateSelection,
                                                            updateSelectionArgs,
                                                            null);
            if(cursor.getCount() <= 0) {
                cursor.close();
                // The key columns are added to the caller's values object, so the caller sees them
                // after the call.
                values.put("contentId", chapter.contentId);
                values.put("partNumber", chapter.partNumber);
                values.put("chapterNumber", chapter.chapterNumber);
                AudioEngine.getContentResolver().insert(AudioEngineProvider.CHAPTER_URI, values);
            } else if (cursor.getCount() == 1) {
                cursor.close();
                AudioEngine.getContentResolver().update(AudioEngineProvider.CHAPTER_URI,
                                                        values,
                                                        updateSelection,
                                                        updateSelectionArgs);
            } else {
                // More than one matching record: nothing is changed.
                cursor.close();
            }
        } catch(SQLiteException ex) {
            if(cursor != null) {
                cursor.close();
            }
            throw new AudioEngineException(ex.getMessage());
        }
    }

    /**
     * Updates the given contentId's record with the given new content values.
     * @param contentId the content to update.
     * @param values the new column values.
     */
    public void updateContent(String contentId, ContentValues values) {
        String updateSelection = "contentId = ?";
        String[] updateSelectionArgs = new String[] {contentId};
        // A contentId with no record changes nothing. Unlike updateChapter, no row is inserted,
        // and the update count is not returned.
        AudioEngine.getContentResolver().update(AudioEngineProvider.CONTENT_URI,
                                                values,
                                                updateSelection,
                                                updateSelectionArgs);
    }

}
