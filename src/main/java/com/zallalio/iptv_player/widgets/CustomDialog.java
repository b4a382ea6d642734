/*
 * Builds its view and wires both buttons in the constructor; callers add behaviour only through
 * the accept and cancel listeners, which run before the dialog closes. Typed values are read
 * trimmed through getName and getUrl.
 */
package com.zallalio.iptv_player.widgets;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallalio.iptv_player.R;
import com.zallalio.iptv_player.views.ButtonFlat;

/**
 * Asks for a playlist's name and URL. Accept hands them on only when both are filled in; otherwise
 * the dialog stays open and says what is missing.
 */
public class CustomDialog extends Dialog {

    private EditText name, url;
    private ButtonFlat accept, cancel;
    private View.OnClickListener acceptListener, cancelListener;

    public CustomDialog(Context context, String title) {
        super(context, R.style.ThemeTranslucent);
        setContentView(R.layout.custom_dialog);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        // A null or empty title hides the title view instead of leaving a blank line.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        name = (EditText) findViewById(R.id.name);
        url = (EditText) findViewById(R.id.url);
        accept = (ButtonFlat) findViewById(R.id.button_accept);
        cancel = (ButtonFlat) findViewById(R.id.button_cancel);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed, so a field of only spaces counts as empty.
                if (getName().isEmpty() || getUrl().isEmpty()) {
                    (getName().isEmpty() ? name : url).setError(getContext().getString(R.string.fill_fields));
                    return;
                }
                // The listener runs while the dialog is still open; dismiss follows whether or not
                // one is set.
                if (acceptListener != null)
                    acceptListener.onClick(v);
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel always closes, with no check of the fields.
                if (cancelListener != null)
                    cancelListener.onClick(v);
                dismiss();
            }
        });
    }

    public String getName() {
        return name.getText().toString().trim();
    }

    public String getUrl() {
        return url.getText().toString().trim();
    }

    public void setName(String s) {
        name.setText(s);
    }

    public void setUrl(String s) {
        url.setText(s);
    }

    public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
        acceptListener = listener;
    }

    /**
     * Only the cancel button's text and visibility are set here; its click listener is set
     * separately.
     */
    public void addCancelButton(String text) {
        cancel.setText(text);
        cancel.setVisibility(View.VISIBLE);
    }

    public void setOnCancelButtonClickListener(View.OnClickListener listener) {
        cancelListener = listener;
    }
}
