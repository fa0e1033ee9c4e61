package com.lannetia.android.lib.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    @Test
    public void handsTheTextToAnSmsApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sms.sendSms(activity, "SYD-MEL from $99");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("SYD-MEL from $99", sms.getStringExtra("sms_body"));
    }
}
