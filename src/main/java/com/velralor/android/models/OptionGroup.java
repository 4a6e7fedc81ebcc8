/*
 * A group of options with a selection restriction. isRadioButton is true only when the restriction
 * is both single and must, and both methods need a non-null restriction.
 */
package com.velralor.android.models;

import java.util.List;

public class OptionGroup {
    public String id;
    public String name;
    public boolean repeatSelections;
    public boolean halfSizes;
    public Restriction restriction;
    public List<Option> options;

    public boolean isRadioButton() {
        return restriction.isSingle() && restriction.isMust();
    }

    public boolean isLimited() {
        return restriction.isLimited();
    }
}
