/*
 * Parcelable label for one option on a cart item, holding group name, option name, quantity and
 * half; getOptionsText formats the two names for display.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CartItemOptions implements Parcelable {
	public static final Creator<CartItemOptions> CREATOR = new Creator<CartItemOptions>() {
		@Override
		public CartItemOptions createFromParcel(Parcel source) {
			return new CartItemOptions(source);
		}

		@Override
		public CartItemOptions[] newArray(int size) {
			return new CartItemOptions[size];
		}
	};
	private String optionGroupName;
	private String name;
	private long quantity;
	private long half;

	public String getOptionsText() {
		// Gives "Group: Name", e.g. "Size: Large", and returns null when either part is missing.
		return name != null && optionGroupName != null ? optionGroupName + ": " + name : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor; quantity and half travel as longs.
		dest.writeString(this.optionGroupName);
		dest.writeString(this.name);
		dest.writeLong(this.quantity);
		dest.writeLong(this.half);
	}

	public CartItemOptions() {
	}

	protected CartItemOptions(Parcel in) {
		this.optionGroupName = in.readString();
		this.name = in.readString();
		this.quantity = in.readLong();
		this.half = in.readLong();
	}
}
