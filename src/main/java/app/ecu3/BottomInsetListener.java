package app.ecu3;

import android.view.View;
import android.view.ViewGroup;

import com.pelderex.vespadiag.ui.ActMain;
import geometry.InsetValues;
import insets.InsetsListener;
import insets.WindowInsetsData;
import java.util.ArrayList;

// Applies the bottom window inset as the view's bottom margin
public final class BottomInsetListener implements InsetsListener {
	@Override
	public WindowInsetsData onApplyInsets(View view, WindowInsetsData insets) {
		ArrayList items = ActMain.items;
		InsetValues navBarInsets = insets.impl.getInsets(519);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
				.getLayoutParams();
		// The bottom inset becomes the margin. Because the insets are returned consumed, child
		// views do not receive them.
		params.bottomMargin = navBarInsets.bottom;
		return WindowInsetsData.CONSUMED;
	}
}
