package insets;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window-inset listeners for the edge-to-edge screen, selected by kind: 17 pads a page's padMe
 * view by the bottom system bar inset (no ad banner under it), 28 sizes the view behind the status
 * bar to the top inset, 29 keeps the toolbar clear of side insets. The insets go on to other views.
 */
public final class InsetsHandler implements OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        switch (kind) {
            case 17:
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bars.bottom);
                break;
            case 28: {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params.height != bars.top) {
                    params.height = bars.top;
                    view.setLayoutParams(params);
                }
                break;
            }
            default:
                view.setPadding(bars.left, view.getPaddingTop(), bars.right, view.getPaddingBottom());
                break;
        }
        return insets;
    }
}
