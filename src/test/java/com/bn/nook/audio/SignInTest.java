package com.bn.nook.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void end() throws Exception {
        Host.end();
    }

    @Test
    public void signInStoresTheSessionAndOpensTheMainScreen() throws Exception {
        String email = Host.newAccount("secret1");
        MainActivity main = Host.signIn(email, "secret1");
        assertNotNull(main);
        assertEquals(email, PreferenceManager.getDefaultSharedPreferences(main).getString(LoginActivity.EXTRA_EMAIL, null));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(main).getString(LoginActivity.EXTRA_SESSION, null));
    }
}
