package messages;

import android.app.Dialog;
import android.widget.TextView;

/** Sets the message line (android.R.id.text1) of the progress dialog's own layout. */
public final class DialogMessages {
    private DialogMessages() {
    }

    public static void setText(Dialog dialog, String message) {
        TextView text = dialog.findViewById(android.R.id.text1);
        if (text != null) {
            text.setText(message);
        }
    }
}
