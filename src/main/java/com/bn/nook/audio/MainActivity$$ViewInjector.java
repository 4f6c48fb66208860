/*
 * Binds the five view fields of MainActivity from a source through the finder, each looked up by
 * resource id and required to exist, and clears them again in reset; inject must run after the
 * layout is set, as MainActivity.onCreate does right after setContentView.
 */
package com.bn.nook.audio;

import android.support.v4.widget.DrawerLayout;
import android.widget.FrameLayout;
import android.widget.ListView;

import butterknife.ButterKnife;

public class MainActivity$$ViewInjector
{
    public static void inject(final ButterKnife.Finder finder, final MainActivity target, Object source)
    {
        target.contentFrame = (FrameLayout) finder.findRequiredView(source, 2131361895, "field 'contentFrame'");
        target.playerFrame = (FrameLayout) finder.findRequiredView(source, 2131361897, "field 'playerFrame'");
        target.mDrawerLayout = (DrawerLayout) finder.findRequiredView(source, 2131361974, "field 'mDrawerLayout'");
        target.mDrawerList = (ListView) finder.findRequiredView(source, 2131361975, "field 'mDrawerList'");
        target.coverView = finder.findRequiredView(source, 2131361898, "field 'coverView'");
    }

    /**
     * Nulls every bound field so the activity stops holding its views; the fields stay null until
     * inject runs again.
     */
    public static void reset(MainActivity target) {
        target.contentFrame = null;
        target.playerFrame = null;
        target.mDrawerLayout = null;
        target.mDrawerList = null;
        target.coverView = null;
    }
}
