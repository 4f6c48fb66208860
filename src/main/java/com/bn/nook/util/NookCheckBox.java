/*
 * A CheckBox that takes its typeface from a string attribute in XML, resolved by TypefaceManager.
 * Without attributes it uses the regular typeface. If the attribute is absent or names no known
 * typeface, the platform font stays and the default text colour is applied.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.bn.nook.audio.R;

public class NookCheckBox extends CheckBox
{

    public NookCheckBox(Context context)
    {
        super(context);
        init(context, null);
    }

    public NookCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public NookCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Skipped in the layout editor preview, where the view keeps its stock CheckBox look.
        if(!isInEditMode()) {

            if(attrs != null)
            {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NookCheckBox);

                // Reads the first attribute of the NookCheckBox styleable; null when unset.
                String typeface = a.getString(0);

                // Recycled only after the string is copied out, since the array is invalid
                // afterwards.
                a.recycle();

                Typeface tf = TypefaceManager.getTypefaceForString(typeface, context);

                if(tf != null) {
                    setTypeface(tf);
                }
                else
                {
                    // Unknown or missing names, matched case-sensitively, leave the typeface as
                    // is.
                    setTextColor(context.getResources().getColor(R.color.default_text));
                }
            }
            else
            {
                setTypeface(TypefaceManager.getRegularTypeface(context));
            }
        }
    }
}
