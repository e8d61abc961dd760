/*
 * Tests three UnityUtil-side helpers against a launched MainActivity: reading a metadata value,
 * copying text to the clipboard, and JokerNotifyService.reqAutoRunAuthority opening this app's
 * settings screen. A name that is not present must throw instead of giving null.
 */
package com.zenletor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.evrilia.googlebillingunity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityUtilTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void metaDataValueIsReadAndAnAbsentNameThrows() {
        assertEquals("google", UnityUtil.getMetaDataValue("channel"));
        // The exception's message must quote the missing name.
        RuntimeException absent = assertThrows(RuntimeException.class, () -> UnityUtil.getMetaDataValue("absent"));
        assertTrue(absent.getMessage(), absent.getMessage().contains("'absent'"));
    }

    @Test
    public void copyToClipboardPutsTheText() {
        UnityUtil.copyToClipboard("code-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void reqAutoRunAuthorityOpensThisPackagesSettings() {
        // The started intent must match the one KeepLiveUtils.jumpStartInterface builds: the
        // app-details action with a "package:" URI.
        JokerNotifyService.reqAutoRunAuthority();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }
}
