/*
 * Restyles the platform SearchView from code at construction: it finds the inner text field by
 * walking fixed child positions, finds the magnifier, close button and search plate by framework
 * id names, and swaps their look. It also sets MATCH_PARENT action-bar layout params and a large
 * max width. The XML attributes are passed on to SearchView but not otherwise read.
 */
package com.bn.nook.util;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.bn.nook.audio.R;

public class NookSearchView extends SearchView
{

    public NookSearchView(Context context)
    {
        super(context);
        init(context, null);
    }

    public NookSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {

        // Assumes the framework's SearchView nesting: child 0, then its child 2, then child 1,
        // then child 0 is the text field.
        LinearLayout searchPlate = (LinearLayout)getChildAt(0);
        LinearLayout llTop = (LinearLayout)searchPlate.getChildAt(2);
        LinearLayout llText = (LinearLayout)llTop.getChildAt(1);

        AutoCompleteTextView searchText = (AutoCompleteTextView)llText.getChildAt(0);

        // getIdentifier resolves framework view ids by their "android:id/..." names at runtime.
        ImageView magnifyingGlassButton = (ImageView)findViewById(getResources().getIdentifier("android:id/search_mag_icon", null, null));
        // Zero width and height params collapse the magnifier icon, so it takes no space.
        magnifyingGlassButton.setLayoutParams(new LinearLayout.LayoutParams(0,0));

        ImageView closeButton = (ImageView)findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null));
        closeButton.setImageResource(R.drawable.x_selector);

        View searchPlateContainer = findViewById(
                getContext().getResources().getIdentifier("android:id/search_plate", null, null));
        searchPlateContainer.setBackgroundResource(R.drawable.bn_textfield_activated_holo_white);

        ActionBar.LayoutParams ablp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        this.setLayoutParams(ablp);
        // Raises SearchView's own width cap to this value.
        this.setMaxWidth(10000);

        searchText.setTextColor(Color.WHITE);
        searchText.setHintTextColor(getResources().getColor(R.color.search_hint));

        // Only the typeface is skipped in the layout editor preview; all other styling above still
        // runs.
        if(!isInEditMode())
        {
            searchText.setTypeface(TypefaceManager.getRegularTypeface(context));
        }

    }
}
