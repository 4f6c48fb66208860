/*
 * Loads font files from the app's assets on first request and keeps each Typeface in a static
 * field, so each of the ten styles is created at most once per process and shared by all callers.
 * getTypefaceForString turns a style name from XML into one of these getters and returns null for
 * unknown names, which the widgets in this package use to fall back to a default text colour.
 */
package com.bn.nook.util;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceManager
{
    /**
     * Each field stays null until its getter first runs, then holds that style for the life of the
     * process.
     */
    private static Typeface boldItalicTypeface;

    private static Typeface boldTypeface;

    private static Typeface bookItalicTypeface;

    private static Typeface bookTypeface;

    private static Typeface gillTypeface;

    private static Typeface italicTypeface;

    private static Typeface lightItalicTypeface;

    private static Typeface lightTypeface;

    private static Typeface regularTypeface;

    private static Typeface serifTypeface;

    /**
     * The context is read only on the first call, for its AssetManager; later calls return the
     * cached object and ignore it.
     */
    public static Typeface getBoldItalicTypeface(Context context)
    {
        if(boldItalicTypeface == null)
        {
            boldItalicTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MundoSans-BoldItalic.ttf");
        }

        return boldItalicTypeface;
    }

    /**
     * Same lazy pattern: loaded once from the assets path and cached.
     */
    public static Typeface getBoldTypeface(Context context)
    {
        if(boldTypeface == null)
        {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MundoSans-Bold.ttf");
        }

        return boldTypeface;
    }

    public static Typeface getBookItalicTypeface(Context context)
    {
        if(bookItalicTypeface == null)
        {
            bookItalicTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MundoSansBook-Italic.ttf");
        }

        return bookItalicTypeface;
    }

    public static Typeface getBookTypeface(Context context)
    {
        if(bookTypeface == null)
        {
            bookTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MundoSansBook-Regular.ttf");
        }

        return bookTypeface;
    }

    public static Typeface getGillTypeface(Context context)
    {
        if(gillTypeface == null)
        {
            gillTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GillSansMT.ttf");
        }

        return gillTypeface;
    }

    public static Typeface getItalicTypeface(Context context)
    {
        if(italicTypeface == null)
        {
            italicTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MundoSans-Italic.ttf");
        }

        return italicTypeface;
    }

    public static Typeface getLightItalicTypeface(Context context)
    {
        if(lightItalicTypeface == null)
        {
            lightItalicTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MundoSansLight-Italic.ttf");
        }

        return lightItalicTypeface;
    }

    public static Typeface getLightTypeface(Context context)
    {
        if(lightTypeface == null)
        {
            lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MundoSansLight-Regular.ttf");
        }

        return lightTypeface;
    }

    /**
     * Also the default for widgets created without XML attributes.
     */
    public static Typeface getRegularTypeface(Context context)
    {
        if(regularTypeface == null)
        {
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MundoSans-Regular.ttf");
        }

        return regularTypeface;
    }

    /**
     * Loaded from its own asset file like the others; "Serif" in getTypefaceForString maps here.
     */
    public static Typeface getSerifTypeface(Context context)
    {
        if(serifTypeface == null)
        {
            serifTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/LimeRock-Regular.ttf");
        }

        return serifTypeface;
    }

    /**
     * Exact, case-sensitive matching: "Sans" gives regular, "SansBold" bold, "Gill" the Gill face;
     * "sans" or "Bold" give null.
     */
    public static Typeface getTypefaceForString(String typeface, Context context) {

        // A null name becomes empty, which matches no case and so also yields null rather than
        // throwing.
        if(typeface == null) {
            typeface = "";
        }

        Typeface tf;

        if(typeface.equals("Sans")) {
            tf = getRegularTypeface(context);
        }
        else if(typeface.equals("SansItalic")) {
            tf = getItalicTypeface(context);
        }
        else if(typeface.equals("SansBook")) {
            tf = getBookTypeface(context);
        }
        else if(typeface.equals("SansBookItalic")) {
            tf = getBookItalicTypeface(context);
        }
        else if(typeface.equals("SansLight")) {
            tf = getLightTypeface(context);
        }
        else if(typeface.equals("SansLightItalic")) {
            tf = getLightItalicTypeface(context);
        }
        else if(typeface.equals("SansBold")) {
            tf = getBoldTypeface(context);
        }
        else if(typeface.equals("SansBoldItalic")) {
            tf = getBoldItalicTypeface(context);
        }
        else if(typeface.equals("Serif")) {
            tf = getSerifTypeface(context);
        }
        else if(typeface.equals("Gill")) {
            tf = getGillTypeface(context);
        }
        else {
            tf = null;
        }

        return tf;

    }

}
