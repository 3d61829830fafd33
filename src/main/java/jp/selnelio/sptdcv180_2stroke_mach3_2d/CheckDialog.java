/*
 * Shows a confirmation dialog with text set beforehand and forwards OK and cancel presses to one
 * registered listener. It passes the fragment itself, so the listener can read the fragment's tag
 * to tell apart the requests that share this dialog.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class CheckDialog extends DialogFragment {
    private CheckDialogListener mListener;
    private String message;

    public interface CheckDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * A dialog that Android recreates, e.g. on rotation, has no listener set, so it falls back to
     * the host activity.
     */
    public void setOnClickListener(CheckDialogListener listener){
        this.mListener = listener;
    }

    /**
     * Read only in onCreateDialog, so it has to be set before show for the new text to appear. It
     * is kept across a recreation.
     */
    public void setMessage(String mess){
        this.message = mess;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", this.message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) this.message = savedInstanceState.getString("message");
        if (mListener == null) mListener = (CheckDialogListener) getActivity();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(this.message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The outer fragment, not the DialogInterface, is handed over, so getTag
                        // identifies which show call raised the dialog.
                        mListener.onDialogPositiveClick(CheckDialog.this);
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(CheckDialog.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
