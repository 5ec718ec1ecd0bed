package com.tm.action;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable pair of an action type and its target string (URL, app component or mail address).
 */
public class ActionDescription implements Parcelable {

	/**
	 * represents actions to be performed
	 */
	public enum ActionType {
		OPEN_URL,
		OPEN_APP,
		SEND_MAIL,
		NONE
	}

	public ActionType type = ActionType.NONE;
	/** action target */
	public String value = "";

	public ActionDescription() {
	}

	/**
	 * Fields must be read in the same order writeToParcel writes them: type first, then value.
	 */
	ActionDescription(Parcel source) {
		this.type = (ActionType) source.readValue(ActionType.class.getClassLoader());
		this.value = source.readString();
	}

	public static final Parcelable.Creator<ActionDescription> CREATOR = new Parcelable.Creator<ActionDescription>() {
		@Override
		public ActionDescription createFromParcel(Parcel source) {
			return new ActionDescription(source);
		}

		@Override
		public ActionDescription[] newArray(int size) {
			return new ActionDescription[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.type);
		dest.writeString(this.value);
	}
}
