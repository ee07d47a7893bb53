/*
 * Base for the app's screens. It keeps a stack of progress messages behind one dialog, opens and
 * creates documents through the system picker, and sets up the toolbar. Document requests use
 * request code 1 to open and 2 to create, and onActivityResult hands the returned Uri to the
 * callback that pickDocument or createDocument stored. showProgressMessage may be called from any
 * thread, since off the main thread it reposts itself through ProgressTask. super.onCreate runs
 * only inside restoreProgressState, and super.onPause only inside markPaused.
 */
package app.ecu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.billing.BannerAdManager;
import app.billing.DialogCancelHandler;
import app.billing.UpdateCheckObserver;
import app.ui.ActivityHelper;
import app.ui.ProgressHandler;
import app.ui.ProgressTask;
import app.util.AppHolder;
import app.util.HexUtil;
import app.worker.Tasks;
import com.pelderex.lib.widgets.MyTextView;
import com.pelderex.vespadiag.R;
import com.pelderex.vespadiag.ui.ActMain;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import messages.DialogMessages;

public abstract class BaseActivity extends AppCompatActivity {

	public static final int NO_FLAGS = 0;

	/**
	 * Set by pickDocument and read for request code 1; each call replaces the previous callback,
	 * and it is not cleared after use.
	 */
	public Function1<? super Uri, Unit> pendingOpenCallback;
	/**
	 * Set by createDocument and read for request code 2; as an ExportUriHandler it launches the
	 * copy into the returned document.
	 */
	public ExportUriHandler pendingSaveHandler;
	public final ActivityHelper lifecycleHelper;
	public boolean resumed;
	public int progressBarCount;
	public boolean indeterminateProgress;
	public AlertDialog progressDialog;
	/**
	 * Stack of progress texts; the dialog shows the last entry, and an empty message pops it.
	 */
	public final ArrayList progressMessages;
	/**
	 * Latest update queued from a background thread; a newer call removes it from the handler
	 * before it runs, so only the newest message is applied.
	 */
	public ProgressTask pendingProgressTask;
	public boolean keepScreenOn;

	public BaseActivity() {
		lifecycleHelper = new ActivityHelper(this);
		progressMessages = new ArrayList();
		synchronized (HexUtil.class) {
		}
	}

	/**
	 * Bit 2 turns an append into a replace of the top message, and bit 4 drops the callback; for
	 * example flags 6 replaces the top text and hides the button.
	 */
	public static void showProgressMessageWithFlags(BaseActivity activity, String message, Runnable callback, int flags) {
		activity.showProgressMessage(message, (flags & 2) == 0,
				(flags & 4) != 0 ? null : callback);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    			// Only successful picks that carry data are forwarded; a cancelled picker leaves
    			// the stored callbacks as they are.
    			if ((requestCode == 1 || requestCode == 2)
    					&& resultCode == Activity.RESULT_OK
    					&& data != null) {
    				Uri uri = data.getData();
    				if (uri != null) {
    					Function1 callback;
    					if (requestCode == 1) {
    						callback = pendingOpenCallback;
    					} else {
    						callback = pendingSaveHandler;
    					}
    					if (callback != null) {
    						callback.invoke(uri);
    					}
    				}
    			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come first, because restoreProgressState is where super.onCreate runs and where the
		// saved progress counters are read back.
		restoreProgressState(savedInstanceState);
        new BannerAdManager(this);
        new UpdateCheckObserver(this);
	}

	@Override
	public void onDestroy() {
		// The field is cleared before the dismiss, so no later showProgressMessage call updates a
		// dialog that is going away.
		if (progressDialog != null) {
			AlertDialog dialog = progressDialog;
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
        // markPaused clears resumed and also makes the super.onPause call, so it stands in for a
        // direct super call here.
        markPaused();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Saved under the same keys that restoreProgressState reads back.
		outState.putInt("progressBarCnt", progressBarCount);
		outState.putBoolean("progressBarAbs",
				indeterminateProgress);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Layouts without a toolbar view skip all action bar setup.
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			// Throws if the window decor already supplies an action bar.
			setSupportActionBar(toolbar);

			// Every screen except ActMain turns off its bar's home-as-up. A missing bar is
			// skipped.
			if (!(this instanceof ActMain)) {
    			ActionBar actionBar = this.getSupportActionBar();
    			if (actionBar == null) {
    				return;
    			}

    			actionBar.setDisplayHomeAsUpEnabled(false);
            }
		}
	}

	public final void pickDocument(Function1<? super Uri, Unit> callback) {
		this.pendingOpenCallback = callback;
		// The type and the MIME_TYPES extra both limit the picker to application/octet-stream; the
		// result comes back to onActivityResult under request code 1.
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
		resumed = false;
		super.onPause();
	}

	public final void showProgressMessage(String message, boolean append, Runnable callback) {
		if (!isDestroyed()) {
			// Any update still queued from another thread is dropped first, so it cannot later
			// overwrite this newer message.
			if (pendingProgressTask != null) {
				Handler mainHandler = AppHolder.mainHandler;
				if (mainHandler == null) {
					throw null;
				}

				mainHandler.removeCallbacks(pendingProgressTask);
				pendingProgressTask = null;
			}

			// Off the main thread the whole call is deferred to the main handler with the same
			// arguments, since views and dialogs are touched only on the main thread.
			if (!Objects.equals(Looper.getMainLooper(), Looper.myLooper())) {
				pendingProgressTask = new ProgressTask(this, message,
						append, callback);
				Handler mainHandler = AppHolder.mainHandler;
				if (mainHandler == null) {
					throw null;
				}

				mainHandler.post(pendingProgressTask);
			} else {
				ArrayList messages = progressMessages;
				// A non-empty message is pushed onto the stack when append is true and otherwise
				// replaces the top entry; with an empty stack a replace stores nothing, but the
				// text is still shown.
				if (message != null && message.length() != 0) {
    				if (append) {
    					messages.add(message);
    				} else if (!messages.isEmpty()) {
    					messages.set(messages.size() - 1, message);
    				}

    				if (progressDialog == null) {
    					// If building the dialog throws, progressDialog stays null and the next
    					// call tries again.
    					try {
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
    						builder.setView(R.layout.dlgprogress);
    						builder.setCancelable(false);
    						builder.setOnDismissListener(new ProgressHandler(0));
    						builder.setOnCancelListener(new DialogCancelHandler(1));
    						AlertDialog dialog = builder.show();
    						DialogMessages.setText(dialog, message);
    						// The positive button is shown only when a callback is given, and it
    						// runs that callback on click.
    						if (callback == null) {
    							View btnView = dialog
    									.findViewById(android.R.id.button1);
    							if (btnView != null) {
    								btnView.setOnClickListener(null);
    								btnView.setVisibility(View.GONE);
    							}
    						} else {
    							View btnView = dialog
    									.findViewById(android.R.id.button1);
    							if (btnView != null) {
                                    btnView.setOnClickListener(view -> callback.run());
    								btnView.setVisibility(View.VISIBLE);
    							}
    						}

    						progressDialog = dialog;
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
    					// The text is rewritten only when it differs from what text1 already
    					// shows.
    					if (!Objects.equals(currentMsg, message)) {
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
                                btnView.setOnClickListener(view -> callback.run());
                                btnView.setVisibility(View.VISIBLE);
                            }
                        }

    				}
				} else {
    				// With append true, an empty message pops the top entry, and if entries remain
    				// the new top is shown again in replace mode. For example, pushing "A" then
    				// "B" and then passing an empty message shows "A" again; a second empty
    				// message dismisses the dialog.
    				if (append && !messages.isEmpty()) {
    					messages.remove(messages.size() - 1);
    					if (!messages.isEmpty()) {
    						showProgressMessage(
    								(String) messages.get(messages.size() - 1),
    								false, null);
    						return;
    					}
    				}

    				// When the stack is empty, or append is false, the dialog is dismissed and
    				// dropped.
    				if (progressDialog != null) {
    					Tasks.dismiss(progressDialog);
    					progressDialog = null;
    				}
				}

			}
		}
	}

	public final void createDocument(File sourceFile, String fileName, Function1<? super Uri, Unit> callback) {
		// onActivityResult calls this handler with the chosen Uri, and it launches the copy of
		// sourceFile into that Uri.
		this.pendingSaveHandler = new ExportUriHandler(
				this, callback, sourceFile);
		Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
		intent.setType("application/octet-stream");
		// TITLE only suggests a name, which the user may change in the picker.
		intent.putExtra("android.intent.extra.TITLE", fileName);
		startActivityForResult(intent, 2);
	}
}
