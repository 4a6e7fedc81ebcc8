/*
 * A named widget whose content entries accumulate impression counts; addContent merges a new entry
 * into an existing match found by find, or appends it.
 */
package com.velronor.metrics.bloodhound.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Widget {
    @SerializedName("name")
    public String name;
    @SerializedName("content")
    List<WidgetContent> content;

    public Widget(String name) {
        this.name = name;
    }

    public WidgetContent addContent(WidgetContent newContent) {
        if (content == null) {
            content = new ArrayList<>();
        }

        WidgetContent existingContent = find(newContent);
        if (existingContent == null) {
            content.add(newContent);
            existingContent = newContent;
        }

        // The count goes on the stored entry, so repeated adds of matching content bump one entry
        // rather than adding duplicates.
        existingContent.impressionCount++;

        return newContent;
    }

    public void clearContent() {
        if (content != null) {
            content.clear();
        }
        // Nulling the list leaves content out of the JSON until addContent recreates it.
        content = null;
    }

    public WidgetContent find(WidgetContent newContent) {
        if (content != null) {
            for (WidgetContent oldContent : content) {
                if (oldContent.equals(newContent)) {
                    return oldContent;
                }
            }
        }

        return null;
    }
}
