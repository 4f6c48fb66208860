package com.bn.nook.audio;

/**
 * The web page screen of the sign-in consent links; its URL is in the extra keyed by
 * R.string.extra_web_url.
 */
public class LoginWebViewActivity extends WebViewActivity {

    @Override
    String urlExtraKey() {
        return getString(R.string.extra_web_url);
    }
}
