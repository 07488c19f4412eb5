package com.mibeza.sdk.android.videoad;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers of one survey question, with an optional skip, and the theme they are drawn in.
 */
public class ChoiceGroup {

    private final ThemeResources resources;
    private final List<ChoiceItem> choices;
    private final ChoiceItem skip;

    /**
     * @param skip the skip choice, or null for none
     */
    public ChoiceGroup(ThemeResources resources, List<ChoiceItem> choices, ChoiceItem skip) {
        this.resources = resources;
        this.choices = choices;
        this.skip = skip;
    }

    public ThemeResources getThemeResources() {
        return resources;
    }

    /** The answers, without the skip. */
    public List<ChoiceItem> getChoices() {
        return choices;
    }

    /** The answers and the skip. */
    public List<ChoiceItem> getAllChoices() {
        List<ChoiceItem> all = new ArrayList<ChoiceItem>(choices);
        if (skip != null) all.add(skip);
        return all;
    }

    public boolean hasSkip() {
        return skip != null;
    }
}
