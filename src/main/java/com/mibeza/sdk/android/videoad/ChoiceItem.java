package com.mibeza.sdk.android.videoad;

/**
 * One answer of a survey question, or its skip.
 */
public class ChoiceItem {

    public enum ChoiceType {
        Yes("Yes", null),
        No("No", null),
        Maybe("Maybe", null),
        Skip("Skip", ThemeResources.ImageKey.IconSkip);

        private final String label;
        private final ThemeResources.ImageKey iconKey;

        ChoiceType(String label, ThemeResources.ImageKey iconKey) {
            this.label = label;
            this.iconKey = iconKey;
        }

        public String getLabel() {
            return label;
        }

        public ThemeResources.ImageKey getIconKey() {
            return iconKey;
        }
    }

    private final ChoiceType type;
    private final String label;
    private final ThemeResources.ImageKey iconKey;

    /**
     * @param label null takes the type's default label
     * @param iconKey null takes the type's icon
     */
    public ChoiceItem(ChoiceType type, String label, ThemeResources.ImageKey iconKey) {
        this.type = type;
        this.label = label;
        this.iconKey = iconKey;
    }

    public static String getDefaultLabel(ChoiceType type) {
        return type.getLabel();
    }

    /** Every answer can be chosen; the skip is a button of its own. */
    public boolean isSelectable() {
        return type != ChoiceType.Skip;
    }

    public String getLabel() {
        return label != null ? label : getDefaultLabel(type);
    }

    public ThemeResources.ImageKey getIconKey() {
        return iconKey;
    }

    public ChoiceType getType() {
        return type;
    }
}
