/*
 * Base of every record Bloodhound sends. The constructor stamps the shared session, two renderings
 * of one creation time, a random event id and a default event name, with Bloodhound's event name
 * prefix put in front of it. Subclasses call setEventName after super to rename the event.
 */
package com.velronor.metrics.bloodhound.data.baserecord;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.session.Session;
import com.velronor.metrics.bloodhound.util.Util;

import java.util.Date;
import java.util.UUID;

public class BaseRecord
{
	@SerializedName("session")
	protected Session session;

	@SerializedName("event_client_timestamp")
	private String event_client_timestamp;

	@SerializedName("event_client_timestamp_iso8601")
	private String event_client_timestamp_iso8601;

	@SerializedName("event_id")
	private String event_id;

	@SerializedName("event_name")
	private String event_name;

	/**
	 * Transient, so Gson leaves it out of the JSON output.
	 */
	@SerializedName("event_name_prefix")
	private transient String event_name_prefix;

	public BaseRecord(Bloodhound bloodhound)
	{
		this.session = bloodhound.getSession();

		Date date = new Date();
		this.event_client_timestamp = Util.DATEFORMAT_UTC.format(date);
		this.event_client_timestamp_iso8601 = Util.DATEFORMAT_ISO8601.format(date);

		this.event_id = UUID.randomUUID().toString();

		// This must be assigned before setEventName runs, or the default name would be stored
		// without the prefix.
		this.event_name_prefix = bloodhound.getEventNamePrefix();
		setEventName("bloodhound");
	}


	public void setEventName(final String event_name)
	{
		if(event_name_prefix != null)
			this.event_name = event_name_prefix + event_name;
		else
			this.event_name = event_name;
	}
}
