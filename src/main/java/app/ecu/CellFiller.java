/*
 * Builds one table cell per call: given a row and a column index, it appends a single-line text
 * view showing that index's entry from the shared integer array, padded on the right only and
 * sized in pixels. An empty array leaves the row untouched.
 */
package app.ecu;

import android.widget.TableRow;

import com.pelderex.lib.widgets.MyTextView;
import com.pelderex.vespadiag.ui.ActMain;

public final class CellFiller implements kotlin.jvm.functions.Function2<Object, Object, Object> {

    public final float textSize;
    public final int padding;
    public final BinFragment owner;
    public final Integer[] values;

    public CellFiller(Integer[] values, BinFragment owner, int padding, float textSize) {
        this.values = values;
        this.owner = owner;
        this.padding = padding;
        this.textSize = textSize;
    }

    @Override
    public final Object invoke(Object rowArg, Object indexArg) {
        TableRow tableRow = (TableRow) rowArg;
        int index = ((Integer) indexArg).intValue();
        Integer[] values = this.values;
        // With a non-empty array the index must lie inside it, or the array read at the end
        // throws.
        if (!(values.length == 0)) {
            MyTextView textView = new MyTextView((ActMain) this.owner.requireActivity(), null);
            tableRow.addView(textView);
            // -1 is MATCH_PARENT, so the cell takes the full height of the row.
            textView.getLayoutParams().height = -1;
            textView.setGravity(21);
            textView.setPadding(0, 0, this.padding, 0);
            textView.setSingleLine(true);
            app.text.TextStyles.applyDefault(textView);
            // Applied after the default style, so this pixel size is the last one set on the view.
            textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, this.textSize);
            textView.setTextColor(-10461088);
            textView.setText(String.valueOf(values[index].intValue()));
        }
        return kotlin.Unit.INSTANCE;
    }
}
