package com.mibeza.sdk.android.videoad;

/**
 * A button of a bar given by its label and icon.
 */
public class ButtonEntry {

    public final String label;
    public final ThemeResources.ImageKey iconKey;

    public ButtonEntry(String label, ThemeResources.ImageKey iconKey) {
        this.label = label;
        this.iconKey = iconKey;
    }
}
