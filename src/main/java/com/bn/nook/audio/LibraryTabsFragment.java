/*
 * Builds a two-tab library screen in which each tab hosts a LibraryFragment, told apart only by
 * the tab type it gets in its argument bundle (CLOUD for the first tab, DEVICE for the second).
 * onCreateView inflates the layout, pads it below the action bar, wires the tab host to this
 * fragment's child fragment manager, and then adds and styles the tabs. stopSample and
 * miniPlayerVisible pass calls from the host down to whichever LibraryFragment children the child
 * manager currently holds.
 */
package com.bn.nook.audio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.model.LibraryTabType;

public class LibraryTabsFragment extends Fragment {

  /**
   * Intent extra defining the type of tab content.
   */
  public final static String EXTRA_TAB_TYPE = "com.bn.nook.audio.EXTRA_TAB_TYPE";

  private FragmentTabHost mTabHost;

  // Arguments to be passed into the fragment managed by each tab.
  private Bundle cloudArgs;
  private Bundle deviceArgs;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    
    // inflate the layout
    final View view = inflater.inflate(R.layout.tabs_library, container, false);

    final TypedValue value = new TypedValue();
    // If the theme has no action bar size attribute, this branch is skipped and the view keeps no
    // top padding.
    if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize,
        value, true)) {
      // Converts the theme's dimension into pixels for this screen; for example, 56dp at a density
      // of 2.0 gives 112 pixels of top padding.
      final int abHeight = TypedValue.complexToDimensionPixelSize(value.data,
          getResources().getDisplayMetrics());
      view.setPadding(0, abHeight, 0, 0);
    }
    
    mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
    // setup has to run before any addTab call, and using the child fragment manager nests the tab
    // fragments inside this fragment, inside the realtabcontent container.
    mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

    // Create a tab spec for each tab, and add it to the tab host.
    //
    // We pass a "type" as an argument to each library fragments.
    cloudArgs = new Bundle();
    // The type is stored as the enum constant's name string, such as "CLOUD", under
    // EXTRA_TAB_TYPE.
    cloudArgs.putString(EXTRA_TAB_TYPE, LibraryTabType.CLOUD.name());
    mTabHost.addTab(
        mTabHost.newTabSpec("cloud").setIndicator("Cloud"),
        LibraryFragment.class, cloudArgs);

    deviceArgs = new Bundle();
    deviceArgs.putString(EXTRA_TAB_TYPE, LibraryTabType.DEVICE.name());
    mTabHost
        .addTab(mTabHost.newTabSpec("device").setIndicator("Device"),
            LibraryFragment.class, deviceArgs);

    // Child indexes 0 and 1 follow the order in which the tabs were added: cloud first, then
    // device.
    mTabHost.getTabWidget().getChildAt(0).setBackgroundResource(
        R.drawable.tab_indicator_holo_light);
    mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(
        R.drawable.tab_indicator_holo_light);
    mTabHost.getTabWidget().setDividerDrawable(R.color.white);

    return view;
  }
  
  public void stopSample() {
    // Does nothing while the fragment is detached or before any child fragments exist.
    if (getActivity() != null && getChildFragmentManager() != null
        && getChildFragmentManager().getFragments() != null) {
      for (Fragment fragment : getChildFragmentManager()
          .getFragments()) {
        // The list can hold null entries, and only LibraryFragment children receive the call.
        if (fragment != null && fragment instanceof LibraryFragment) {
          ((LibraryFragment) fragment)
              .stopSample();
        }
      }
    }

  }
  
  public void miniPlayerVisible(Boolean isVisible) {
    if (getActivity() != null && getChildFragmentManager() != null
        && getChildFragmentManager().getFragments() != null) {
      for (Fragment fragment : getChildFragmentManager()
          .getFragments()) {
        if (fragment != null && fragment instanceof LibraryFragment) {
          ((LibraryFragment) fragment)
              .miniPlayerVisible(isVisible);
        }
      }
    }
  }

}
