package com.tm.scheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.tm.monitoring.Monitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable pair of an action type and its target string. Both fields start as NONE and "", so a
 * missing or unreadable source leaves them at these values.
 */
public class NotificationAction implements Parcelable {

	/**
	 * represents actions to be performed
	 */
	public enum ActionType {
		/*
		 * open an URL
		 */
		OPEN_URL("url"),

		/*
		 * open an app
		 */
		OPEN_APP("app"),

		/*
		 * send mail
		 */
		SEND_MAIL("mail"),

		/*
		 * don't perform any action
		 */
		NONE("");

		/*
		 * Constructor to associate enum type with string
		 */
		ActionType(String _label) {
			this.label = _label;
		}

		private String label;

		/**
		 * get the action type for a label, ignoring case
		 *
		 * @param _stringVal
		 * @return associated enum type, returns NONE on unknown or null label
		 */
		public static ActionType fromValue(String _stringVal) {

			if (_stringVal != null) {
				// The match ignores case, so "URL" and "url" both give OPEN_URL. Null or unknown
				// labels give NONE.
				for (ActionType actionType : values()) {
					if (_stringVal.equalsIgnoreCase(actionType.label))
						return actionType;
				}
			}

			return ActionType.NONE;
		}
	}

	public ActionType type = ActionType.NONE;
	/** action target */
	public String action = "";

	/**
	 * Fields must be read in the same order writeToParcel writes them: type first, then action.
	 */
	NotificationAction(Parcel source) {
		this.type = (ActionType) source.readValue(ActionType.class
				.getClassLoader());
		this.action = source.readString();
	}

	NotificationAction(JSONObject _obj) {
		try {
			// A null object keeps both defaults.
			if (_obj == null)
				return;

			this.type = _obj.has("type") ? ActionType.fromValue(_obj
					.getString(("type")))
					: ActionType.NONE;

			this.action = _obj.has("action") ? _obj.getString(("action")) : "";

		} catch (JSONException e_) {
			Monitor.logException(e_);
		}
	}

	public static final Parcelable.Creator<NotificationAction> CREATOR = new Parcelable.Creator<NotificationAction>() {
		@Override
		public NotificationAction createFromParcel(Parcel source) {
			return new NotificationAction(source);
		}

		@Override
		public NotificationAction[] newArray(int size) {
			return new NotificationAction[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor.
		dest.writeValue(this.type);
		dest.writeString(this.action);
	}
}
