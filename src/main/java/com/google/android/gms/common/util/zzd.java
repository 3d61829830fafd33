/*
 * Reads values tied to an installed package through zzbih and turns a failed lookup into a fixed
 * fallback instead of an exception. zza yields an integer from the package's metadata bundle, and
 * zzb tests the stopped flag of its application info from a second lookup.
 */
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.common.internal.Hide;
import com.google.android.gms.internal.zzbih;

@Hide
public final class zzd {
   public static int zza(Context context, String packageName) {
      PackageInfo info = getPackageInfo(context, packageName);
      if(info != null && info.applicationInfo != null) {
         Bundle metaData = info.applicationInfo.metaData;
         // Returns -1 when there is no metadata bundle or the key is absent, so a caller cannot
         // tell these cases apart from a missing package.
         return metaData == null?-1:metaData.getInt("com.google.android.gms.version", -1);
      } else {
         return -1;
      }
   }

   public static boolean zzb(Context context, String packageName) {
      int flags;
      try {
         flags = zzbih.zza(context).zza(packageName, 0).flags;
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }

      // True only when the package is stopped; a package that cannot be found has already
      // returned false above.
      return (flags & ApplicationInfo.FLAG_STOPPED) != 0;
   }

   @Nullable
   private static PackageInfo getPackageInfo(Context context, String packageName) {
      try {
         return zzbih.zza(context).zzb(packageName, PackageManager.GET_META_DATA);
      } catch (PackageManager.NameNotFoundException e) {
         // A missing package becomes null here, which zza maps to -1.
         return null;
      }
   }
}
