package com.velronor.metrics.bloodhound.data.impression;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velronor.metrics.bloodhound.data.baserecord.ExtendedRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Widgets shown to the user. The record is buffered before its widgets are added, so it holds them
 * by reference and they are serialized as they stand at flush time.
 */
public class ImpressionRecord extends ExtendedRecord {

    @SerializedName("widgets")
    final List<Widget> widgets = new ArrayList<>();

    public ImpressionRecord(Bloodhound bloodhound) {
        super(bloodhound);
        setEventName("impression");
    }

    public Widget addWidget(Widget widget) {
        widgets.add(widget);
        return widget;
    }
}
