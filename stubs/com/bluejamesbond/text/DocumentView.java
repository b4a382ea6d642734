// Replacement for the DocumentView library, which no registry serves: a text view whose lines can
// be justified, through the platform's justification mode.
package com.bluejamesbond.text;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class DocumentView extends TextView {

    private final DocumentLayoutParams params = new DocumentLayoutParams();

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DocumentLayoutParams getDocumentLayoutParams() {
        return params;
    }

    public class DocumentLayoutParams {
        // Named in full: inside a View, TextAlignment is the platform's annotation.
        public void setTextAlignment(com.bluejamesbond.text.style.TextAlignment alignment) {
            if (Build.VERSION.SDK_INT >= 26) {
                setJustificationMode(alignment == com.bluejamesbond.text.style.TextAlignment.JUSTIFIED
                        ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
            }
        }
    }
}
