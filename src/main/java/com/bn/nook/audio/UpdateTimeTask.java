/*
 * Copies the fragment's position, duration and buffered values into the time labels and the seek
 * bar. It runs on the UI handler and does nothing when the fragment is detached or no content ID
 * is known.
 */
package com.bn.nook.audio;

import com.norleno.audioengine.util.ContentUtils;

class UpdateTimeTask implements Runnable {
    final PlayerFragment fragment;

    UpdateTimeTask(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.isAdded() && fragment.contentId != null) {
            if (fragment.position > fragment.duration)
                fragment.position = 0;

            String currentTime = ContentUtils.getTimeString(fragment.position);
            String duration = ContentUtils.getTimeString(fragment.duration);

            fragment.barTime.setText(currentTime + " of " + duration);
            fragment.durationView.setText(duration);

            fragment.played.setText(currentTime);

            fragment.seekBar.setMax(fragment.duration);

            if (fragment.updateBar)
                fragment.seekBar.setProgress(fragment.position.intValue());

            // buffered is a percentage of the duration
            fragment.seekBar.setSecondaryProgress((int) ((long) fragment.duration * fragment.buffered / 100));
        }
    }
}
