/*
 * Wraps an Event in an ExtendedRecord. The record's own type is always "event", while the type
 * argument goes into the nested Event along with the widget and content.
 */
package com.velronor.metrics.bloodhound.data.event;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velronor.metrics.bloodhound.data.WidgetContent;
import com.velronor.metrics.bloodhound.data.baserecord.ExtendedRecord;

public class EventRecord extends ExtendedRecord
{
	@SerializedName("type")
	String type;

	@SerializedName("event")
	Event event;

	public EventRecord(Bloodhound bloodhound, String type, Widget sourceWidget, WidgetContent content)
	{
		super(bloodhound);
		this.type = "event";
		setEventName("bloodhound");
		event = new Event(type, sourceWidget, content);
	}
}
