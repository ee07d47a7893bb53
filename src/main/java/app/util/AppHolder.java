/*
 * Static holder for process-wide objects: the application instance, a main-thread handler, two
 * coroutine scopes, a pending-item list and AsyncTask's shared thread pool. The mutable fields
 * stay null until something assigns them.
 */
package app.util;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;

import com.pelderex.vespadiag.MyApp;

import kotlinx.coroutines.CoroutineScope;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public abstract class AppHolder {
  
  public static MyApp app;
  
  public static Handler mainHandler;
  
  public static CoroutineScope primaryTask;
  
  public static CoroutineScope secondaryTask;
  
  public static final Executor threadPool = AsyncTask.THREAD_POOL_EXECUTOR;
  
  public static final ArrayList pendingItems = new ArrayList<>();
  
  /**
   * Returns the stored app, or null while it is unset.
   */
  public static final Application getApp() {
    MyApp myApp = app;
    if (myApp != null)
      return myApp; 
    return null;
  }
}
