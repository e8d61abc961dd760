/*
 * Static helpers that act on UnityPlayer.currentActivity, so that activity must be set before
 * either is called. One reads a named meta-data entry from the app's manifest and returns it as a
 * string, throwing when absent. The other puts plain text on the system clipboard.
 */
package com.zenletor.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.unity3d.player.UnityPlayer;

/*
Android Utils for Unity
*/
public class UnityUtil {

    //Get values from AndroidManifest.xml
    public static String getMetaDataValue(String name) {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        Object value = null;

        try {
            ApplicationInfo ai = pm.getApplicationInfo(UnityPlayer.currentActivity.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                value = ai.metaData.get(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged, but value stays null, so the method still throws
            // below.
            e.printStackTrace();
        } catch (Resources.NotFoundException nf) {
            throw new RuntimeException("Could not read the name in the manifest file.", nf);
        }

        if (value == null) {
            throw new RuntimeException("The name '" + name + "' is not defined in the manifest file's meta data.");
        }

        // Non-string meta-data such as an integer is returned via toString, e.g. 5 becomes "5".
        return value.toString();
    }

    //Put text into Clipboard
    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is fixed; only the text varies.
        ClipData clip = ClipData.newPlainText("Label", text);
        clipboard.setPrimaryClip(clip);
    }
}
