/*
 * Drives zzd and zzq through Robolectric. Packages are put into the shadow package manager with
 * chosen meta-data and flags. The assertions then pin zzd's result for a package with the value,
 * one without it, and one never installed, along with zzq's string escaping and JSON comparison.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** zzd reads a package's version meta-data and one flag bit; zzq escapes for JSON and compares JSON values. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The package and application info share the name, so a lookup by name finds this entry with
     * its meta-data and flags.
     */
    void Install(String name, Bundle metaData, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.metaData = metaData;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void zzdReadsTheVersionMetaDataAndTheFlagBit() {
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", 12451000);
        Install("com.example.with", metaData, ApplicationInfo.FLAG_STOPPED);
        Install("com.example.without", new Bundle(), 4);

        assertEquals(12451000, zzd.zza(context, "com.example.with"));
        // -1 comes back both when the key is absent and when the package is not installed.
        assertEquals(-1, zzd.zza(context, "com.example.without"));
        assertEquals(-1, zzd.zza(context, "com.example.missing"));
        // zzb is true only for the package whose flags hold FLAG_STOPPED; a different flag value
        // and a missing package both give false.
        assertTrue(zzd.zzb(context, "com.example.with"));
        assertFalse(zzd.zzb(context, "com.example.without"));
        assertFalse(zzd.zzb(context, "com.example.missing"));
    }

    @Test
    public void zzqEscapesForJson() {
        // Quote, backslash, slash, newline and tab are each escaped with a backslash.
        assertEquals("say \\\"a\\\\b\\/c\\n\\t\\\"", zzq.zza("say \"a\\b/c\n\t\""));
        String plain = "plain text";
        // With nothing to escape, the same instance comes back.
        assertSame(plain, zzq.zza(plain));
    }

    @Test
    public void zzqComparesJsonDeeply() throws Exception {
        JSONObject a = new JSONObject("{\"x\":1,\"list\":[1,{\"y\":\"z\"}],\"o\":{\"k\":true}}");
        // Key order does not matter, but array order does, and null never equals an object.
        assertTrue(zzq.zza(a, new JSONObject("{\"o\":{\"k\":true},\"list\":[1,{\"y\":\"z\"}],\"x\":1}")));
        assertFalse(zzq.zza(a, new JSONObject("{\"x\":1,\"list\":[1,{\"y\":\"w\"}],\"o\":{\"k\":true}}")));
        assertFalse(zzq.zza(a, new JSONObject("{\"x\":1,\"list\":[{\"y\":\"z\"},1],\"o\":{\"k\":true}}")));
        assertFalse(zzq.zza(a, null));
    }
}
