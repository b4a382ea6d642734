// Replacement for the DocumentView library's alignment choice.
package com.bluejamesbond.text.style;

public enum TextAlignment {
    JUSTIFIED
}
