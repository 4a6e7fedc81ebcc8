/*
 * Describes a user interaction: a random id, the type string and, when a source widget is given, a
 * widgets list holding the content first and then a copy of the widget with its content cleared.
 */
package com.velronor.metrics.bloodhound.data.event;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velronor.metrics.bloodhound.data.WidgetContent;
import com.velronor.metrics.bloodhound.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Event
{
	@SerializedName("id")
	final String id;

	@SerializedName("type")
	final String type;

	@SerializedName("widgets")
	final List<Object> widgets;

	public Event(String type, Widget sourceWidget, WidgetContent content)
	{
		id = UUID.randomUUID().toString();
		this.type = type;

		if(sourceWidget != null)
		{
			// Creates a new copy of the widget, removes the content, then adds it back
			sourceWidget = Util.cloneThroughJson(sourceWidget);

			sourceWidget.clearContent();

			widgets = new ArrayList<Object>();
			if(content != null)
			{
				widgets.add(content);
			}
			widgets.add(sourceWidget);
		}
		else
		{
			// With no source widget the list stays null, and any content passed in is dropped.
			widgets = null;
		}
	}
}
