/*
 * Shows a small input dialog and hands what the user typed back to a target fragment through that
 * fragment's onActivityResult, using the request code given with setTargetFragment. Callers
 * configure it with the chained setters before it is shown, because onCreateView reads title,
 * description, hideInput and voucherEnabled when it builds the views. OK sends the text under
 * resultKey with RESULT_OK, and a cancel sends RESULT_CANCELED with no data. The voucher button
 * replaces this dialog with a second instance that shows plain input and answers the same target
 * and request code under KEY_VOUCHER_CODE instead of KEY_PIN.
 */
package fi.lanrovia.hbx.api.client.tv.view.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.lanrovia.hbx.api.client.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PinDialogFragment extends DialogFragment {

    /**
     * Extra keys of the result Intent; the receiver tells a PIN from a voucher code by which key
     * holds the value.
     */
    public static final String KEY_PIN = "pin";
    public static final String KEY_VOUCHER_CODE = "voucherCode";

    private TextView titleView;
    private TextView subtitleView;

    private Button okButton;
    private Button voucherButton;
    private EditText inputField;

    /**
     * Empty defaults so the text views get text even when no setter was called.
     */
    private String title = "";
    private String description = "";

    private boolean hideInput = true;
    private boolean voucherEnabled = false;

    /**
     * Key the OK button stores the input under; only the voucher flow switches it to
     * KEY_VOUCHER_CODE.
     */
    private String resultKey = KEY_PIN;

    public PinDialogFragment() {
    }

    public PinDialogFragment enableVoucher(boolean voucherEnabled) {
        this.voucherEnabled = voucherEnabled;
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Requires a target fragment set with setTargetFragment before the dialog is shown.
        Fragment fragment = getTargetFragment();
        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Drops the platform title bar, since the layout carries its own title and
                // subtitle views; the feature has to be requested before the dialog gets content,
                // which is why it happens here and not in onCreateView.
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_pin_dialog, container, false);
        okButton = (Button) layout.findViewById(R.id.pin_dialog_button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is sent as typed, including an empty string when nothing was entered.
                String pin = inputField.getText().toString();
                Intent intent = new Intent();
                intent.putExtra(resultKey, pin);

                Fragment fragment = getTargetFragment();
                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        });

        voucherButton = (Button) layout.findViewById(R.id.pin_dialog_button_voucher);
        voucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This dialog is dismissed first, so the voucher dialog takes its place under the
                // same tag.
                dismiss();

                PinDialogFragment dialogFragment = new PinDialogFragment();
                // Same description, a voucher title, visible input and no voucher button, so the
                // chain stops after one step.
                dialogFragment.setTitle(getString(R.string.title_voucher_dialog))
                              .setDescription(description)
                              .setHideInput(false)
                              .enableVoucher(false);

                ((PinDialogFragment) dialogFragment).resultKey = KEY_VOUCHER_CODE;
                // Passes on this dialog's target and request code so the voucher result reaches
                // the same receiver.
                dialogFragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());

                // Uses the parent fragment's manager when nested, otherwise the activity's; if
                // neither is found the voucher dialog is not shown.
                FragmentManager fragmentManager = null;
                Fragment fragment = getParentFragment();
                if (fragment != null) {
                    fragmentManager = fragment.getFragmentManager();
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        fragmentManager = activity.getFragmentManager();
                    }
                }
                if (fragmentManager != null) {
                    dialogFragment.show(fragmentManager, getTag());
                }
            }
        });

        inputField = (EditText) layout.findViewById(R.id.pin_dialog_input);
        titleView = (TextView) layout.findViewById(R.id.pin_dialog_title);
        subtitleView = (TextView) layout.findViewById(R.id.pin_dialog_title_sub);
        titleView.setText(title);
        subtitleView.setText(description);

        // With hideInput the result is TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, which is
        // masked text; otherwise OR-ing the same class again leaves plain TYPE_CLASS_TEXT.
        int inputType = hideInput ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT;
        inputType |= InputType.TYPE_CLASS_TEXT;
        inputField.setInputType(inputType);

        voucherButton.setVisibility(voucherEnabled ? View.VISIBLE : View.GONE);

        return layout;
    }

    public PinDialogFragment setDescription(String description) {
        this.description = description;
        return this;
    }

    public PinDialogFragment setHideInput(boolean hideInput) {
        this.hideInput = hideInput;
        return this;
    }

    public PinDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }
}
