/*
 * Builds one row in the fragment's adaptiveTable from an array of values in hundredths: a spacer
 * cell first, then one styled text cell per value. Each call to invoke adds a new row, so calling
 * it twice adds two rows with the same cells.
 */
package app.ecu;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TableRow;

import com.pelderex.lib.widgets.MyTextView;
import com.pelderex.vespadiag.databinding.FrgbinsBinding;
import com.pelderex.vespadiag.ui.ActMain;

import java.util.Arrays;

/**
 * Adds one table row with a text cell per value. An empty array adds no row.
 */
public final class ReadingsRowBuilder implements kotlin.jvm.functions.Function0<Object> {

    /**
     * Applied as raw pixels to every cell. Padding goes on both the left and right of each cell.
     */
    public final float textSize;
    public final int padding;
    public final BinFragment owner;
    public final FrgbinsBinding table;
    public final Integer[] values;

    public ReadingsRowBuilder(Integer[] values, BinFragment owner, FrgbinsBinding table, int padding, float textSize) {
        this.values = values;
        this.owner = owner;
        this.table = table;
        this.padding = padding;
        this.textSize = textSize;
    }

    @Override
    public final Object invoke() {
        Integer[] values = this.values;
        if (!(values.length == 0)) {
            BinFragment owner = this.owner;
            // The row joins the table before its cells are added. Each requireActivity call throws
            // if the fragment has no activity, and the cast fails if the activity is not ActMain.
            TableRow tableRow = new TableRow((ActMain) owner.requireActivity());
            this.table.adaptiveTable.addView(tableRow);
            // An empty FrameLayout takes the row's first column.
            FrameLayout frameLayout = new FrameLayout((ActMain) owner.requireActivity());
            tableRow.addView(frameLayout);
            // A null element throws when it is unboxed to int.
            for (Integer value : values) {
                int hundredths = value.intValue();
                MyTextView textView = new MyTextView((ActMain) owner.requireActivity(), null);
                tableRow.addView(textView);
                // The text size below is in pixels.
                textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                int padding = this.padding;
                textView.setPadding(padding, 0, padding, 0);
                textView.setSingleLine(true);
                app.text.TextStyles.applyDefault(textView);
                textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, this.textSize);
                // Same text colour as the cells CellFiller adds.
                textView.setTextColor(-10461088);
                String label;
                // Values are hundredths. 1234 shows as "12" and 250 as "2.5". 300 formats as "3.0"
                // and is trimmed to "3".
                if (hundredths >= 1000) {
                    label = String.format("%d",
                            Arrays.copyOf(new Object[]{Integer.valueOf(Math.round(hundredths / 100.0f))}, 1));
                } else {
                    label = String.format("%.1f", Arrays.copyOf(new Object[]{Float.valueOf(hundredths / 100.0f)}, 1));
                }
                // Only the one-decimal branch can end in ".0". For example, 999 is 9.99, which
                // formats as "10.0" and shows as "10".
                if (label.endsWith(".0")) {
                    label = label.substring(0, label.length() - 2);
                }
                textView.setText(label);
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
