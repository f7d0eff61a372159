/*
 * Wraps an AlertDialog behind a builder: iOSDialogBuilder collects the title, subtitle, the single
 * button's label and listener, cancelability and whether that label is bold. build() creates the
 * AlertDialog immediately on Jalderex_Lib.curr_activity, so the dialog belongs to whichever
 * activity is current at build time. show() styles the button only after the dialog is shown,
 * because the AlertDialog creates its buttons when it is first shown.
 */
package jalderex.com.jalderex_module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;

import jalderex.com.Jalderex_Lib;

/**
 * A dialog with a title, a subtitle and one button, shown on Jalderex_Lib.curr_activity.
 */
public class Jalderex_Dialog {

    public interface iOSDialogClickListener {
        void onClick(iOSDialog dialog);
    }

    public static class iOSDialog {
        /**
         * Created once in the constructor; show and dismiss both act on this one dialog.
         */
        private final AlertDialog dialog;
        private final boolean is_bold_positive_label;

        private iOSDialog(final iOSDialogBuilder builder) {
            is_bold_positive_label = builder.is_bold_positive_label;
            dialog = new AlertDialog.Builder(Jalderex_Lib.curr_activity)
                    .setTitle(builder.title)
                    .setMessage(builder.subtitle)
                    .setCancelable(builder.is_cancelable)
                    .setPositiveButton(builder.positive_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // The builder is captured, so its listener is read when the button is
                            // tapped; the title, subtitle and label are fixed at build time.
                            if (builder.positive_listener != null)
                                builder.positive_listener.onClick(iOSDialog.this);
                        }
                    })
                    .create();
        }

        /**
         * Can be called again after dismiss, and the bold typeface is applied again on each call.
         */
        public void show() {
            dialog.show();
            if (is_bold_positive_label)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Jalderex_Lib.UI.getFont(), Typeface.BOLD);
        }

        public void dismiss() {
            dialog.dismiss();
        }
    }

    public static class iOSDialogBuilder {
        private String title;
        private String subtitle;
        private String positive_label;
        /**
         * By default the label is plain and the back key can cancel the dialog.
         */
        private boolean is_bold_positive_label = false;
        private boolean is_cancelable = true;
        private iOSDialogClickListener positive_listener;

        public iOSDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public iOSDialogBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public iOSDialogBuilder setBoldPositiveLabel(boolean is_bold) {
            this.is_bold_positive_label = is_bold;
            return this;
        }

        public iOSDialogBuilder setCancelable(boolean is_cancelable) {
            this.is_cancelable = is_cancelable;
            return this;
        }

        /**
         * The label and the listener are set together, so the dialog has only one button.
         */
        public iOSDialogBuilder setPositiveListener(String label, iOSDialogClickListener listener) {
            this.positive_label = label;
            this.positive_listener = listener;
            return this;
        }

        public iOSDialog build() {
            return new iOSDialog(this);
        }
    }
}
