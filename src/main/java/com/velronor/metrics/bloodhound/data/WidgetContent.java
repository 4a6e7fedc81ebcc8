/*
 * One serializable content item inside a widget, carrying position, type, name, data and an
 * impression count.
 */
package com.velronor.metrics.bloodhound.data;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class WidgetContent {
    @SerializedName("position")
    Integer position;

    @SerializedName("typePosition")
    Integer typePosition = 0;

    @SerializedName("type")
    String type;

    @SerializedName("data")
    Map<String, String> data;

    @SerializedName("name")
    String name;

    @SerializedName("impressionCount")
    public int impressionCount = 0;

    public WidgetContent() {
    }

    public WidgetContent(String type, String name, Integer position, Map<String, String> data) {
        this.type = type;
        this.name = name;
        this.position = position;
        this.data = data;
    }

    public WidgetContent(String name) {
        this(null, name, null, null);
    }

    /**
     * Overloads rather than overrides Object.equals: content matches when it is this same object,
     * or when both name and type are non-null here and equal the other's. A name-only entry, whose
     * type is null, therefore matches only itself.
     */
    public boolean equals(WidgetContent content) {
        if (content != null) {
            if (super.equals(content)) {
                return true;
            } else if (name != null && name.equals(content.name)) {
                if (type != null && type.equals(content.type)) {
                    return true;
                }
            }
        }

        return false;
    }
}
