/*
 * Binds and unbinds the view fields of DetailsFragment. inject looks up each view in source
 * through the ButterKnife Finder by a numeric id and casts it to the field's declared type. reset
 * sets the same fields back to null, so the fragment stops referring to views that no longer
 * exist. inject must run after the layout holding those views has been created, as onCreateView
 * does after inflating it.
 */
package com.bn.nook.audio;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.bn.nook.util.OverScrollView;

/**
 * Has only static methods; the shown code never creates an instance.
 */
public class DetailsFragment$$ViewInjector
{
  /**
   * findRequiredView throws, naming the field given as the third argument, when no view has that
   * id. A layout missing one of these views therefore stops inject at that field, and the fields
   * set before it stay set. A view of a different class makes the cast throw ClassCastException.
   */
  public static void inject(Finder finder, final DetailsFragment fragment, Object source)
  {
    fragment.title = ((TextView)finder.findRequiredView(source, 2131361849, "field 'title'"));
    fragment.blurredCover = ((ImageView)finder.findRequiredView(source, 2131361920, "field 'blurredCover'"));
    fragment.fullCover = ((ImageView)finder.findRequiredView(source, 2131361919, "field 'fullCover'"));
    fragment.readabilityImage = ((ImageView)finder.findRequiredView(source, 2131361922, "field 'readabilityImage'"));
    fragment.author = ((TextView)finder.findRequiredView(source, 2131361923, "field 'author'"));
    fragment.description = ((TextView)finder.findRequiredView(source, 2131361934, "field 'description'"));
    fragment.pauseResumeButton = ((Button)finder.findRequiredView(source, 2131361931, "field 'pauseResumeButton'"));
    fragment.actionButton = ((Button)finder.findRequiredView(source, 2131361926, "field 'actionButton'"));
    fragment.secondaryButton = ((Button)finder.findRequiredView(source, 2131361927, "field 'secondaryButton'"));
    fragment.indeterminateSpinner = ((ProgressBar)finder.findRequiredView(source, 2131361892, "field 'indeterminateSpinner'"));
    fragment.percentage = ((TextView)finder.findRequiredView(source, 2131361930, "field 'percentage'"));
    fragment.progress = ((ProgressBar)finder.findRequiredView(source, 2131361929, "field 'progress'"));
    fragment.genre = ((TextView)finder.findRequiredView(source, 2131361939, "field 'genre'"));
    fragment.narrator = ((TextView)finder.findRequiredView(source, 2131361941, "field 'narrator'"));
    fragment.publisher = ((TextView)finder.findRequiredView(source, 2131361943, "field 'publisher'"));
    fragment.runtime = ((TextView)finder.findRequiredView(source, 2131361947, "field 'runtime'"));
    fragment.size = ((TextView)finder.findRequiredView(source, 2131361945, "field 'size'"));
    fragment.collapseButton = ((ImageButton)finder.findRequiredView(source, 2131361936, "field 'collapseButton'"));
    fragment.metadataContainer = ((LinearLayout)finder.findRequiredView(source, 2131361935, "field 'metadataContainer'"));
    fragment.movementContainer = ((RelativeLayout)finder.findRequiredView(source, 2131361933, "field 'movementContainer'"));
    fragment.downloadLayout = ((LinearLayout)finder.findRequiredView(source, 2131361928, "field 'downloadLayout'"));
    // The cast is to the app's OverScrollView, so the layout must use that class for this id and
    // not a plain ScrollView; the fragment later calls OverScrollView-only setters on it.
    fragment.scrollView = ((OverScrollView)finder.findRequiredView(source, 2131361924, "field 'scrollView'"));
    fragment.blurredContainer = ((RelativeLayout)finder.findRequiredView(source, 2131361921, "field 'blurredContainer'"));
    fragment.detailsFrame = ((FrameLayout)finder.findRequiredView(source, 2131361918, "field 'detailsFrame'"));
    fragment.scrollChild = ((LinearLayout)finder.findRequiredView(source, 2131361925, "field 'scrollChild'"));
  }

  /**
   * Clears the same 25 fields that inject sets. A field added to inject needs a matching line
   * here, or the fragment keeps a reference to a stale view.
   */
  public static void reset(DetailsFragment fragment)
  {
    fragment.title = null;
    fragment.blurredCover = null;
    fragment.fullCover = null;
    fragment.readabilityImage = null;
    fragment.author = null;
    fragment.description = null;
    fragment.pauseResumeButton = null;
    fragment.actionButton = null;
    fragment.secondaryButton = null;
    fragment.indeterminateSpinner = null;
    fragment.percentage = null;
    fragment.progress = null;
    fragment.genre = null;
    fragment.narrator = null;
    fragment.publisher = null;
    fragment.runtime = null;
    fragment.size = null;
    fragment.collapseButton = null;
    fragment.metadataContainer = null;
    fragment.movementContainer = null;
    fragment.downloadLayout = null;
    fragment.scrollView = null;
    fragment.blurredContainer = null;
    fragment.detailsFrame = null;
    fragment.scrollChild = null;
  }
}
