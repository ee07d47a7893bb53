/*
 * Lifts a view clear of the bottom system bars by setting its bottom margin from the current
 * insets.
 */
package app.ecu;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

// Applies the bottom window inset as the view's bottom margin
public final class BottomInsetListener implements OnApplyWindowInsetsListener {
	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		Insets navBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		// The cast needs margin layout params, and any other params type throws
		// ClassCastException.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
				.getLayoutParams();
		params.bottomMargin = navBarInsets.bottom;
		view.setLayoutParams(params);
		// CONSUMED stops the insets from reaching child views.
		return WindowInsetsCompat.CONSUMED;
	}
}
