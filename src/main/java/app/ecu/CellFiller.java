package app.ecu;

import android.widget.TableRow;

import com.pelderex.lib.widgets.MyTextView;
import com.pelderex.vespadiag.ui.ActMain;

/**
 * Adds one cell to the given row showing the value at the given index as a whole number, without
 * the hundredths scaling.
 */
public final class CellFiller implements kotlin.jvm.functions.Function2<Object, Object, Object> {

    public final float textSize;
    public final int padding;
    public final BinFragment owner;
    public final Integer[] values;

    public CellFiller(Integer[] numArr, BinFragment binFragment, int padding, float textSize) {
        this.values = numArr;
        this.owner = binFragment;
        this.padding = padding;
        this.textSize = textSize;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TableRow tableRow = (TableRow) obj;
        // The index must lie within values, or the lookup throws. With an empty array nothing is
        // added.
        int intValue = ((Integer) obj2).intValue();
        Integer[] numArr = this.values;
        if (!(numArr.length == 0)) {
            BinFragment binFragment = this.owner;
            MyTextView textView = new MyTextView((ActMain) binFragment.requireActivity(), null);
            tableRow.addView(textView);
            // -1 is MATCH_PARENT, so the cell fills the row height. 21 is Gravity.CENTER_VERTICAL
            // | RIGHT, and the text size is in pixels.
            textView.getLayoutParams().height = -1;
            textView.setGravity(21);
            textView.setPadding(0, 0, this.padding, 0);
            textView.setSingleLine(true);
            app.text.TextStyles.applyDefault(textView);
            textView.setTextSize(0, this.textSize);
            textView.setTextColor(-10461088);
            textView.setText(String.valueOf(numArr[intValue].intValue()));
        }
        return kotlin.Unit.INSTANCE;
    }
}
