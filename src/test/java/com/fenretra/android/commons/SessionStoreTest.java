/*
 * Checks with Robolectric that SessionStore.save keeps a session's access token, so that restore
 * fills a fresh Facebook object and returns true. It also checks that after clear, restore on
 * another fresh object returns false.
 */
package com.fenretra.android.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    @Test
    public void savedSessionIsRestoredUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        Facebook session = new Facebook("app");
        session.setAccessToken("token");
        // 3600000 ms is one hour, so the expiry set here lies an hour after the test runs.
        session.setAccessExpires(System.currentTimeMillis() + 3600000L);
        SessionStore.save(session, context);

        Facebook restored = new Facebook("app");
        assertTrue(SessionStore.restore(restored, context));
        assertEquals("token", restored.getAccessToken());

        SessionStore.clear(context);
        assertFalse(SessionStore.restore(new Facebook("app"), context));
    }
}
