package app.ecu3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import app.billing.BannerAdManager;
import app.billing.DialogCancelHandler;
import app.billing.UpdateCheckObserver;
import app.ui.ActivityHelper;
import app.ui.ProgressHandler;
import app.ui.ProgressTask;
import app.util.AppHolder;
import app.util.AppUtils;
import app.util.HexUtil;
import app.worker.Tasks;
import appcompat.ActivityDelegate;
import appcompat.AlertParams;
import appcompat.ContextListener;
import appcompat.DialogHandle;
import appcompat.HostActivity;
import appcompat.ToolbarActionBar;
import appcompat.WindowActionBar;
import builders.ProgressDialogBuilder;
import callbacks.HookCallback;
import collections.ListUtils;
import com.pelderex.lib.widgets.MyTextView;
import com.pelderex.vespadiag.MyApp;
import com.pelderex.vespadiag.R;
import com.pelderex.vespadiag.ui.ActMain;
import dialogs.AlertDialogBuilder;
import functions.UriCallback;
import hooks.ActivityHook;
import java.io.File;
import java.util.ArrayList;
import messages.DialogMessages;
import runtime.Checks;
import state.StateSaver;
import support.ActionBarBase;
import support.StateRegistry;

/**
 * Base for app screens. It holds a stacked progress dialog, pending document pick/create
 * callbacks, and toolbar setup.
 */
public abstract class BaseActivity extends HostActivity {

	public static final int NO_FLAGS = 0;

	public UriCallback pendingOpenCallback;
	public ExportUriHandler pendingSaveHandler;
	public final ActivityHelper lifecycleHelper;
	public boolean resumed;
	public int progressBarCount;
	public boolean indeterminateProgress;
	public DialogHandle progressDialog;
	public final ArrayList progressMessages;
	public ProgressTask pendingProgressTask;
	public boolean keepScreenOn;

	/**
	 * The saver is registered in the constructor, so it exists before any instance state is saved.
	 */
	public BaseActivity() {
		((StateRegistry) savedStateController.registry).registerProvider(
				"androidx:appcompat",
						new StateSaver(this));
		addOnContextAvailableListener(new ContextListener(this));
		lifecycleHelper = new ActivityHelper(this);
		progressMessages = new ArrayList();
		synchronized (HexUtil.class) {
		}
	}

	/**
	 * If bit 2 is clear, the message is pushed; if set, it replaces the top. If bit 4 is set, the
	 * callback is dropped. Flags 6 replaces the top and shows no button.
	 */
	public static void showProgressMessageWithFlags(BaseActivity activity, String message, Runnable callback, int flags) {
		activity.showProgressMessage(message, (flags & 2) == 0,
				(flags & 4) != 0 ? null : callback);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    			// Code 1 comes from pickDocument and code 2 from createDocument. Cancelled or
    			// empty results are dropped and the pending callback stays set.
    			if ((requestCode == 1 || requestCode == 2)
    					&& resultCode == Activity.RESULT_OK
    					&& data != null) {
    				Uri uri = data.getData();
    				if (uri != null) {
    					UriCallback callback;
    					if (requestCode == 1) {
    						callback = pendingOpenCallback;
    					} else {
    						callback = pendingSaveHandler;
    					}
    					if (callback != null) {
    						callback.onUri(uri);
    					}
    				}
    			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// restoreProgressState calls super.onCreate, so it must run before anything that needs the
		// created activity.
		restoreProgressState(savedInstanceState);
        new BannerAdManager(this);
        new UpdateCheckObserver(this);
        new ActivityHook(this, new HookCallback(6));
	}

	@Override
	public void onDestroy() {
		// The field is nulled before dismissing, so a later showProgressMessage builds a new
		// dialog instead of updating this one.
		if (progressDialog != null) {
			DialogHandle dialog = progressDialog;
			progressDialog = null;
			Tasks.dismiss(dialog);
		}
		Tasks.clearActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
		}
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (keepScreenOn) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			keepScreenOn = false;
		}
        // markPaused calls super.onPause, so it must run on every pause.
        markPaused();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApp app = AppHolder.app;
		resumed = true;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones restoreProgressState reads back.
		outState.putInt("progressBarCnt", progressBarCount);
		outState.putBoolean("progressBarAbs",
				indeterminateProgress);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// This installs the layout's toolbar as the action bar. If the window decor already
		// supplies one, it throws.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			ActivityDelegate delegate = (ActivityDelegate) this.getDelegate();
			if (delegate.host instanceof Activity) {
				delegate.ensureSubDecor();
				ActionBarBase existingBar = delegate.actionBar;
				if (existingBar instanceof WindowActionBar) {
					throw new IllegalStateException("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
				} else {
					// The inflater and the old bar are discarded, so menus are rebuilt against the
					// new toolbar bar.
					delegate.menuInflater = null;
					if (existingBar != null) {
						existingBar.onDestroy();
					}

					delegate.actionBar = null;
					Object host = delegate.host;
					ToolbarActionBar decorTb = new ToolbarActionBar(toolbar,
							host instanceof Activity ? ((Activity) host).getTitle() : delegate.title,
							delegate.windowCallback);
					delegate.actionBar = decorTb;
					delegate.windowCallback.actionBarCallback = decorTb.menuCallback;
					toolbar.setBackInvokedCallbackEnabled(true);
					delegate.invalidateOptionsMenu();
				}
			}

			// Every screen except ActMain calls setDisplayFlag(false) on its bar. A missing bar is
			// skipped.
			if (!(this instanceof ActMain)) {
    			ActionBarBase actionBar2 = this.getSupportActionBar();
    			if (actionBar2 == null) {
    				return;
    			}

    			actionBar2.setDisplayFlag(false);
            }
		}
	}

	public final void pickDocument(UriCallback callback) {
		// Only the latest callback is kept. A second pick before the first returns replaces it.
		this.pendingOpenCallback = callback;
		Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
		intent.setType("application/octet-stream");
		intent.putExtra(
				"android.intent.extra.MIME_TYPES",
						new String[]{"application/octet-stream"});
		startActivityForResult(intent, 1);
	}

	public final void restoreProgressState(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			this.progressBarCount = savedInstanceState
					.getInt("progressBarCnt");
			this.indeterminateProgress = savedInstanceState
					.getBoolean("progressBarAbs");
		}

		if (!isDestroyed()
        		&& (progressBarCount > 0 || indeterminateProgress)
        		&& findViewById(android.R.id.progress) != null) {
        			throw new ClassCastException();
        	}
		
	}

	public final void markPaused() {
		MyApp app = AppHolder.app;
		resumed = false;
		super.onPause();
	}

	/**
	 * Messages form a stack. A non-empty message pushes or replaces the top. An empty or null one
	 * pops (when append) and reshows the previous, dismissing once the stack is empty. Calls off
	 * the main thread are reposted.
	 */
	public final void showProgressMessage(String message, boolean append, Runnable callback) {
		if (!isDestroyed()) {
			// An update still queued from another thread is cancelled, so the newest call wins.
			if (pendingProgressTask != null) {
				Handler mainHandler = AppHolder.mainHandler;
				if (mainHandler == null) {
					throw null;
				}

				mainHandler.removeCallbacks(pendingProgressTask);
				pendingProgressTask = null;
			}

			AppUtils utils = AppUtils.INSTANCE;

			// Dialog views may only be touched on the main thread, so other threads post a
			// ProgressTask instead.
			if (!Checks.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
				pendingProgressTask = new ProgressTask(this, message,
						append, callback);
				Handler mainHandler = AppHolder.mainHandler;
				if (mainHandler == null) {
					throw null;
				}

				mainHandler.post(pendingProgressTask);
			} else {
				ArrayList messages = progressMessages;
				if (message != null && message.length() != 0) {
    				if (append) {
    					messages.add(message);
    				} else if (!messages.isEmpty()) {
    					// Replacing on an empty stack shows the message without storing it.
    					messages.set(ListUtils.lastIndex(messages), message);
    				}

    				if (progressDialog == null) {
    					// Any failure while building leaves progressDialog null, so the next call
    					// tries again.
    					try {
							ProgressDialogBuilder builder = new AlertDialogBuilder(this);
							AlertParams params = (AlertParams) builder.params;
    						params.viewLayoutResId = R.layout.dlgprogress;
    						params.cancelable = false;
    						params.onDismissListener = new ProgressHandler(0);
    						params.onCancelListener = new DialogCancelHandler(1);
    						DialogHandle dialogObj = builder.show();
    						DialogMessages.setText(dialogObj, message);
    						// Without a callback, the button is hidden. With one, it is shown and
    						// given a listener built from that callback.
    						if (callback == null) {
    							View btnView = dialogObj
    									.findViewById(android.R.id.button1);
    							if (btnView != null) {
    								btnView.setOnClickListener(null);
    								btnView.setVisibility(View.GONE);
    							}
    						} else {
    							View btnView = dialogObj
    									.findViewById(android.R.id.button1);
    							if (btnView != null) {
                                    btnView.setOnClickListener(new com.google.android.material.datepicker.m_2(4, callback));
    								btnView.setVisibility(View.VISIBLE);
    							}
    						}

    						progressDialog = dialogObj;
    					} catch (Throwable ignored) {
    						progressDialog = null;
    					}

    				} else {
    					MyTextView tvMessage = (MyTextView) progressDialog
    							.findViewById(android.R.id.text1);
    					String currentMsg = tvMessage != null
    							&& tvMessage.getText() != null
    									? tvMessage.getText().toString()
    									: null;
    					// The text is reset only when it differs from what is shown.
    					if (!Checks.areEqual(currentMsg, message)) {
    						DialogMessages.setText(progressDialog, message);
    					}

    					if (callback == null) {
    						if (progressDialog != null) {
    							View btnView = progressDialog
    									.findViewById(android.R.id.button1);
    							if (btnView != null) {
    								btnView.setOnClickListener(null);
    								btnView.setVisibility(View.GONE);
    							}
     						}
    					} else if (progressDialog != null) {
                            View btnView = progressDialog
                                    .findViewById(android.R.id.button1);
                            if (btnView != null) {
                                btnView.setOnClickListener(new com.google.android.material.datepicker.m_2(4, callback));
                                btnView.setVisibility(View.VISIBLE);
                            }
                        }

    				}
				} else {
    				// Example: with stack ["A","B"], an empty append call pops B and reshows A; a
    				// second pops A and dismisses. An empty call in replace mode dismisses without
    				// touching the stack.
    				if (append && !messages.isEmpty()) {
    					messages.remove(ListUtils.lastIndex(messages));
    					if (!messages.isEmpty()) {
    						// The reshown message gets no callback, so its button is hidden.
    						showProgressMessage(
    								(String) messages.get(ListUtils.lastIndex(messages)),
    								false, (Runnable) null);
    						return;
    					}
    				}

    				if (progressDialog != null) {
    					Tasks.dismiss(progressDialog);
    					progressDialog = null;
    				}
				}

			}
		}
	}

	public final void createDocument(File sourceFile, String fileName, UriCallback callback) {
		// Code 2 routes the chosen URI to ExportUriHandler, which copies sourceFile into it. Only
		// the latest request is kept.
		this.pendingSaveHandler = new ExportUriHandler(
				this, callback, sourceFile);
		Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
		intent.setType("application/octet-stream");
		intent.putExtra("android.intent.extra.TITLE", fileName);
		startActivityForResult(intent, 2);
	}
}
