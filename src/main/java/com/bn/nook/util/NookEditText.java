/*
 * An EditText that always gets a custom selector background and, outside the layout editor, a
 * typeface named by an XML attribute and looked up in TypefaceManager. Without attributes the
 * regular typeface is used. An unknown or missing name keeps the platform font and sets the
 * default text colour.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bn.nook.audio.R;

public class NookEditText extends EditText {

    public NookEditText(Context context)
    {
        super(context);
        init(context, null);
    }

    public NookEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public NookEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {

        // Runs before the edit-mode check, so the background shows in the layout editor preview as
        // well.
        this.setBackgroundDrawable(getResources().getDrawable(R.drawable.text_field_selector));

        if(!isInEditMode())
        {

            if(attrs != null)
            {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NookEditText);

                // First attribute of the NookEditText styleable; null when it is not set.
                String typeface = a.getString(0);

                // The TypedArray is recycled once the string is read and is not touched after.
                a.recycle();

                Typeface tf = TypefaceManager.getTypefaceForString(typeface, context);

                if(tf != null) {
                    setTypeface(tf);
                }
                else
                {
                    // Reached for a null or unrecognised name; the typeface stays unchanged.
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
