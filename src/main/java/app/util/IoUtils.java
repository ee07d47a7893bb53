/*
 * Helpers that read content URIs through the application's content resolver, close resources
 * quietly and write bytes to temp files. openInputStreamOrThrow and readAllBytes rethrow any
 * failure, checked ones included, via sneakyThrow, and readUriBytes chains the two. Streams are
 * closed on both the success and the failure path. getDisplayName needs AppHolder.app to be set
 * and treats any query failure as a missing name.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;

public abstract class IoUtils {
  
  public static OkHttpClient httpClient;
  
  /**
   * Null is ignored, and any exception from close is swallowed so cleanup never replaces an
   * earlier error.
   */
  public static final void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Throwable e) {}
    } 
  }
  
  public static String getDisplayName(Uri uri) {
    String name = null;
    // A null uri returns null.
    if (uri != null) {
      Cursor cursor = null;
      try {
        Context context = AppHolder.app;
        // Only the display-name column is requested; a null AppHolder.app or a failing query
        // throws here, and the catch swallows it.
        cursor = context.getContentResolver()
            .query(uri, new String[] { "_display_name" }, null, null, null);
        if (cursor != null && cursor.moveToNext())
          name = cursor.getString(0); 
      } catch (Throwable e) {}
      // Closed after the try so the cursor is released even when getString throws.
      closeQuietly(cursor);
      // fall back to the path, then to the whole uri
      if (name == null || name.length() == 0) {
        String lastPathSegment = uri.getLastPathSegment();
        // Example: a missing or empty name with path segment "a/b.bin" yields "b.bin"; with no
        // path segment the whole uri string is used.
        if (lastPathSegment == null
            || (name = CollectionsKt.lastOrNull(StringsKt.split(lastPathSegment, new String[] { "/" }, false, 0))) == null)
          name = uri.toString(); 
      } 
    } 
    return name;
  }
  
  public static final InputStream openInputStreamOrThrow(Uri uri) {
    try {
      InputStream input = AppHolder.app.getContentResolver().openInputStream(uri);
      // A null stream from the resolver is turned into an exception, so callers get either a
      // usable stream or a throw.
      if (input == null)
        throw new Exception("Failed open " + uri); 
      return input;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    } 
  }
  
  /**
   * Always closes the stream. Reads 64 KiB chunks until read returns 0 or less; a size reported by
   * available() only presizes the buffer.
   */
  public static final byte[] readAllBytes(InputStream inputStream) {
    try {
      try {
        int available = inputStream.available();
        {
          ByteArrayOutputStream stream = new ByteArrayOutputStream(Math.max(available, 32));
          byte[] buf = new byte[65536];
          while (true) {
            int count = inputStream.read(buf);
            if (count <= 0)
              return stream.toByteArray(); 
            stream.write(buf, 0, count);
          } 
        } 
      } finally {
        closeQuietly(inputStream);
      } 

    } catch (Throwable e) {
      throw sneakyThrow(e);
    } 
  }
  
  public static final byte[] readUriBytes(Uri uri) {
    InputStream is = null;
    try {
      is = openInputStreamOrThrow(uri);
      return readAllBytes(is);
    } finally {
      // readAllBytes has already closed the stream, and a second close here is harmless because
      // closeQuietly ignores errors; if opening failed, is is still null and nothing happens.
      closeQuietly(is);
    } 
  }
  
  public static final File writeTempFile(String type, byte[] data) throws IOException {
    FileOutputStream output = null;
    File tmpFile;
    try {
      // The prefix must be at least 3 characters or createTempFile throws.
      tmpFile = File.createTempFile(type, ".bin");
      output = new FileOutputStream(tmpFile);
      output.write(data);
    } finally {
      // The stream is closed even when write fails, and the IOException from createTempFile or
      // write still reaches the caller.
      closeQuietly(output);
    } 
    return tmpFile;
  }
  
  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
