/*
 * Parcelable campus card record with an id, a name and two long values, numberDigits and
 * pinDigits, all exposed through getters only.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CampusCreditCard implements Parcelable {
	public static final Creator<CampusCreditCard> CREATOR = new Creator<CampusCreditCard>() {
		@Override
		public CampusCreditCard createFromParcel(Parcel source) {
			return new CampusCreditCard(source);
		}

		@Override
		public CampusCreditCard[] newArray(int size) {
			return new CampusCreditCard[size];
		}
	};
	/**
	 * There are no setters or public constructor, so instances here come only from a Parcel
	 * through CREATOR.
	 */
	private long id;
	private String name;
	private long numberDigits;
	private long pinDigits;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getNumberDigits() {
		return numberDigits;
	}

	public long getPinDigits() {
		return pinDigits;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor, which reads the same four values back in
		// sequence.
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeLong(this.numberDigits);
		dest.writeLong(this.pinDigits);
	}

	protected CampusCreditCard(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.numberDigits = in.readLong();
		this.pinDigits = in.readLong();
	}
}
