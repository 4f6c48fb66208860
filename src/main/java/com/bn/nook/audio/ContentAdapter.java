/*
 * Fills library list rows from a cursor of titles, showing cover art, author and one action per
 * row, chosen from the stored download status and the current playback state. Downloaded,
 * downloading or paused items get play or pause. Other items get a sample button, plus either a
 * download button or a spinner while a download is requested. Every clickable view shares the one
 * listener passed in, which must also be the LibraryFragment. Tags on the views carry the content
 * id, the action word and the spinner for that listener to read.
 */
package com.bn.nook.audio;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.squareup.picasso.RequestCreator;

public class ContentAdapter extends CursorAdapter {

  private static final String TAG = "ContentAdapter";
  private LayoutInflater layoutInflater;
  private Context mContext;
  private LibraryFragment libraryFragment;
  private View.OnClickListener mListener;
  private PlaybackEngine pbEngine; // for reading the current playback state

  public ContentAdapter(Context context, Cursor c, boolean autoRequery, View.OnClickListener listener) {

    super(context, c, autoRequery);

    mContext = context;
    layoutInflater = LayoutInflater.from(mContext);
    mListener = listener;
    // The listener is cast to LibraryFragment so bindView can read which sample is playing; any
    // other kind of listener throws here.
    libraryFragment = (LibraryFragment) mListener;

    // Fetched once at construction; bindView asks it for the current content and the playing state
    // on each row.
    pbEngine = NookAudio.audioEngine.getPlaybackEngine();
  }

  /**
   * Only the title is copied, so getItem returns a Content whose other fields are left at their
   * defaults.
   */
  private Content cursorToCatalistContent(Cursor cursor) {

    Content content = new Content();

    content.title = cursor.getString(cursor.getColumnIndex("title"));

    return content;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {

    ContentViewHolder holder;
    // Views built by newView already carry a holder, so the inflate branch runs only for a null
    // view; either way the holder ends up in the view tag.
    if (view == null) {
      view = layoutInflater.inflate(R.layout.row_library, null);
      holder = new ContentViewHolder(mContext, view);
      view.setTag(holder);
    } else {
      holder = (ContentViewHolder) view.getTag();
    }
    // The spinner is attached to the button so the click handler can show it without searching the
    // row.
    holder.actionButton.setTag(R.id.id_tag, holder.spinner);
    holder.register();
    holder.contentId = cursor.getString(cursor.getColumnIndex("contentId"));
    holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
    holder.author.setText(cursor.getString(cursor.getColumnIndex("author")));

    // The cover address is prefix + contentId + suffix; when the nook.cover.url system property is
    // set, it replaces the resource prefix.
    String coverUrl = System.getProperty("nook.cover.url", context.getResources().getString(R.string.cover_path_start)) + cursor.getString(cursor.getColumnIndex("contentId")) + context.getResources().getString(R.string.cover_path_end);
    RequestCreator creator = NookAudio.picasso.load(coverUrl);
    creator.fit();
    creator.placeholder(R.drawable.cover_placeholder)
        .error(R.drawable.cover_placeholder) // error
        .into(holder.cover, null); // image view, callback

    String downloadStatusString = cursor.getString(cursor.getColumnIndex("downloadStatus"));
    DownloadStatus downloadStatus;
    if (downloadStatusString != null) {
      // valueOf throws for any stored string that is not a DownloadStatus name; null means the
      // item was never downloaded.
      downloadStatus = DownloadStatus.valueOf(downloadStatusString);
    } else {
      downloadStatus = DownloadStatus.NOT_DOWNLOADED;
    }

    // Paused and in-progress downloads count as local content here, so they get play or pause
    // rather than download.
    Boolean downloaded = (downloadStatus == DownloadStatus.DOWNLOADED || downloadStatus == DownloadStatus.DOWNLOADING || downloadStatus == DownloadStatus.PAUSED);
    if(downloaded) {

      boolean setByObserver = false;

      try {
        if(pbEngine.getCurrentContent() != null) {
          // Pause shows only when this row's content is the engine's current content and it is
          // playing; every other case falls through to play.
          if(pbEngine.getCurrentContent().equals(holder.contentId)) {
            if(pbEngine.isPlaying()) {
              holder.actionButton.setText(mContext.getResources().getString(R.string.pause));
              holder.actionButton.setTag(R.id.action_tag, "pause");
              setByObserver = true;
            }
          }
        }

        if(!setByObserver) {
          // not this content playing, so default to "play"
          holder.actionButton.setText(mContext.getResources().getString(R.string.play));
          holder.actionButton.setTag(R.id.action_tag, "play");
        }

      } catch (AudioEngineException aee) {
        holder.actionButton.setText(mContext.getResources().getString(R.string.play)); // engine state unavailable, default to "play"
      }

      holder.sampleButton.setVisibility(View.INVISIBLE);
      // A reused row may still hide the button behind a requested download's spinner.
      holder.actionButton.setVisibility(View.VISIBLE);
      holder.spinner.setVisibility(View.GONE);
      // Tagging the id on every bind matters because a recycled row may still carry another
      // title's id.
      holder.actionButton.setTag(R.id.contentId_tag, holder.contentId);
    } else {

      // Not downloaded: show the sample button, with the pause image for the sample currently playing
      holder.sampleButton.setVisibility(View.VISIBLE);
      holder.sampleButton.setOnClickListener(mListener);
      holder.sampleButton.setTag(R.id.contentId_tag, holder.contentId);

      // sampleContentId must not be null, since equals is called on it; the matching row shows
      // pause instead of the sample icon.
      if(libraryFragment.sampleContentId.equals(holder.contentId)) {
        holder.sampleButton.setBackgroundResource(R.drawable.btn_pause);
      } else {
        holder.sampleButton.setBackgroundResource(R.drawable.btn_sample);
      }

      // A requested download swaps the button for the spinner until the cursor reports a new
      // status.
      if(downloadStatus == DownloadStatus.DOWNLOAD_REQUESTED  ) {
          holder.actionButton.setVisibility(View.GONE);
          holder.spinner.setVisibility(View.VISIBLE);
      } else {
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.spinner.setVisibility(View.GONE);
        holder.actionButton.setText("Download");
        holder.actionButton.setTag(R.id.contentId_tag, holder.contentId);
        holder.actionButton.setTag(R.id.action_tag, "download");
      }
    }

    // Cover, action and sample clicks all reach the one listener, which tells them apart by view
    // and tags.
    holder.cover.setTag(holder.contentId);
    holder.actionButton.setOnClickListener(mListener);
    holder.cover.setOnClickListener(mListener);
  }

  @Override
  public Object getItem(int position) {
    return cursorToCatalistContent((Cursor) super.getItem(position));
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // Each new row gets its holder here so bindView can read it back from the tag.
    View view = layoutInflater.inflate(R.layout.row_library, null);
    view.setTag(new ContentViewHolder(mContext, view));
    return (view);
  }
}
