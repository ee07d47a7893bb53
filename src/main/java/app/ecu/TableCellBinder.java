package app.ecu;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TableRow;

import com.pelderex.lib.widgets.MyTextView;
import com.pelderex.vespadiag.ui.ActMain;

import java.text.DecimalFormat;

/**
 * Builds and styles one cell of the table: a holder frame with a centered value label.
 * ((row, flag, value, backgroundColor) -> Unit)
 */
public final class TableCellBinder implements kotlin.jvm.functions.Function4<Object, Object, Object, Object, Object> {

    /** Fragment that owns the table (the context for the cell views). */
    public final BinFragment host;

    /** Shared value formatter. */
    public final DecimalFormat format;

    /** Text size for each cell, in pixels. */
    public final float textSize;

    public TableCellBinder(BinFragment host, DecimalFormat format, float textSize) {
        this.host = host;
        this.format = format;
        this.textSize = textSize;
    }

    public final Object invoke(Object rowArg, Object flagArg, Object valueArg, Object colorArg) {
        TableRow row = (TableRow) rowArg;
        int flag = (Integer) flagArg;
        Integer value = (Integer) valueArg;
        // Unboxing throws NullPointerException if the value argument is null.
        int intValue = value;
        int color = (Integer) colorArg;
        // host.requireActivity() must return an ActMain, or the cast throws ClassCastException.
        ActMain ctx = (ActMain) this.host.requireActivity();

        // Wrap each cell in a holder frame.
        FrameLayout cellHolder = new FrameLayout(ctx);
        // Each call appends one new cell, so cells appear in the order the binder is invoked.
        row.addView(cellHolder);

        // Centered single-line value label.
        MyTextView cellText = new MyTextView((ActMain) this.host.requireActivity(), null);
        cellHolder.addView(cellText);
        cellText.setGravity(Gravity.CENTER_HORIZONTAL);
        cellText.setSingleLine(true);
        app.text.TextStyles.applyDefault(cellText);

        // Cells with a zero flag are dimmed; the rest are black.
        cellText.setTextColor(flag != 0 ? Color.BLACK : -4473925);
        cellText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
        // Zero is shown as the fixed text " 00 " and never goes through format.
        cellText.setText((intValue == 0) ? " 00 " : format.format(value) + " ");

        // The holder carries the cell's background colour.
        cellHolder.setBackgroundColor(color);
        return kotlin.Unit.INSTANCE;
    }
}
