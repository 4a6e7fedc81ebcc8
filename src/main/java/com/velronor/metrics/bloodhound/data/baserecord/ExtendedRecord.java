/*
 * Adds the user, page and channel, read from Bloodhound at construction, to the base record;
 * memory is left unset here for subclasses such as CrashRecord to fill.
 */
package com.velronor.metrics.bloodhound.data.baserecord;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.page.Page;
import com.velronor.metrics.bloodhound.data.user.User;

public class ExtendedRecord extends BaseRecord
{
	@SerializedName("user")
	protected User user;

	@SerializedName("page")
	protected Page page;

	@SerializedName("memory")
	protected Memory memory;

	@SerializedName("channel")
	protected String channel;


	public ExtendedRecord(Bloodhound bloodhound)
	{
		super(bloodhound);
		this.user = bloodhound.getUser();
		this.page = bloodhound.getPage();
		this.channel = bloodhound.getChannel();
	}
}
