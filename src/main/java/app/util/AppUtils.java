/*
 * Compatibility helpers that pick the old or new package-manager API by SDK level, plus small
 * byte-array checks and a thread-priority boost. Package lookup failures, checked ones included,
 * are rethrown unchanged through sneakyThrow, so callers need no throws clause.
 */
package app.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

import kotlinx.coroutines.Job;

public final class AppUtils {
  
  public static volatile Job job;
  
  public static final AppUtils INSTANCE = new AppUtils();
  
  public static int getVersionCode(PackageInfo pi) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      return (int)(pi.getLongVersionCode() & 0xFFFFFFFFL); 
    return pi.versionCode;
  }
  
  public static PackageInfo getPackageInfoCompat(PackageManager manager, String packageName, long flags) {
    try {
      // The pre-API-33 overload takes an int, so flags must fit one; the AssertionError is caught
      // and rethrown like any other failure.
      if (Integer.MIN_VALUE > flags || flags > Integer.MAX_VALUE)
        throw new AssertionError("incompatible flag"); 
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        return manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags)); 
      return manager.getPackageInfo(packageName, (int)flags);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    } 
  }
  
  public static byte[] trimTrailingZeros(byte[] buf) {
    int length;
    // Walks back while the last byte is zero; an empty or all-zero array gives an empty copy, and
    // {1,0,2,0,0} becomes {1,0,2}.
    for (length = buf.length; length > 0 && buf[length - 1] == 0; length--);
    return Arrays.copyOfRange(buf, 0, length);
  }
  
  public static boolean startsWithBytes(byte[] buf, byte[] prefix) {
    // An empty prefix always matches; one longer than buf never does.
    if (buf.length >= prefix.length) {
      int length = prefix.length;
      for (int i = 0; i < length; i++) {
        if (buf[i] != prefix[i])
          return false; 
      } 
      return true;
    } 
    return false;
  }
  
  public static final void raiseThreadPriority() {
    try {
      // Tries the urgent-audio process priority first, falls back to the Java thread priority if
      // denied, and ignores a second denial.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    } catch (SecurityException e) {
      try {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      } catch (SecurityException e2) {}
    } 
  }
  
  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
