/*
 * A TextView whose typeface comes from a string attribute in XML, resolved by TypefaceManager.
 * Created without attributes, it uses the regular typeface. If the attribute is missing or
 * unknown, the platform font stays and the default text colour is set.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bn.nook.audio.R;

public class NookTextView extends TextView
{

    public NookTextView(Context context)
    {
        super(context);
        init(context, null);
    }

    public NookTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public NookTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Nothing is applied in the layout editor preview.
        if (!isInEditMode())
        {

            if (attrs != null)
            {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NookTextView);

                // Index 0 is the first attribute of the NookTextView styleable; null when absent,
                // which then falls to the else branch below.
                String typeface = a.getString(0);

                // The string is copied out before recycling, as the array must not be read
                // afterwards.
                a.recycle();

                Typeface tf = TypefaceManager.getTypefaceForString(typeface, context);

                if (tf != null)
                {
                    setTypeface(tf);
                }
                else
                {
                    // Unrecognised names, matched case-sensitively, leave the typeface unchanged.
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
