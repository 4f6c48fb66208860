/*
 * A Button that picks its typeface from a string attribute in XML, resolved through
 * TypefaceManager. With no attributes it uses the regular typeface; with attributes naming no
 * known typeface, it keeps the platform font and sets the default text colour instead.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.bn.nook.audio.R;

public class NookButton extends Button
{
    public NookButton(Context context)
    {
        super(context);
        init(context, null);
    }

    public NookButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public NookButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Nothing is styled in the layout editor preview, so the preview shows the plain Button.
        if (!isInEditMode())
        {

            if (attrs != null)
            {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NookButton);

                // Index 0 is the first attribute in the NookButton styleable array; getString
                // returns null if it is absent, which TypefaceManager treats as unknown.
                String typeface = a.getString(0);

                // The string is read before recycling because the TypedArray must not be used
                // after recycle().
                a.recycle();

                Typeface tf = TypefaceManager.getTypefaceForString(typeface, context);

                if (tf != null)
                {
                    setTypeface(tf);
                }
                else
                {
                    // Reached for an absent or unrecognised name, e.g. "sans" (the match is
                    // case-sensitive), so the typeface is left unchanged.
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
