package com.ixvoza.netperform.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.tm.action.ActionDescription;

/**
 * An event of the core, e.g. a notification to show. The notification fields are only exposed
 * while the type is NOTIFICATION.
 */
public class NetPerformEvent implements Parcelable {

	public static final Parcelable.Creator<NetPerformEvent> CREATOR = new Parcelable.Creator<NetPerformEvent>() {
		@Override
		public NetPerformEvent createFromParcel(Parcel in) {
			return new NetPerformEvent(in);
		}

		@Override
		public NetPerformEvent[] newArray(int size) {
			return new NetPerformEvent[size];
		}
	};

	public enum Type {
		NOTIFICATION,
		QUESTIONNAIRE
	}

	private String notificationTickerText;
	private String notificationTitle;
	private String notificationSummary;
	private String eventContent;
	private Type type;
	private boolean notificationToneEnabled;
	private ActionDescription notificationActionDescription;

	public NetPerformEvent() {
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Nullable
	public String getNotificationTickerText() {
		return type == Type.NOTIFICATION ? notificationTickerText : null;
	}

	public void setNotificationTickerText(String notificationTickerText) {
		this.notificationTickerText = notificationTickerText;
	}

	@Nullable
	public String getNotificationTitle() {
		return type == Type.NOTIFICATION ? notificationTitle : null;
	}

	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	@Nullable
	public String getNotificationSummary() {
		return type == Type.NOTIFICATION ? notificationSummary : null;
	}

	public void setNotificationSummary(String notificationSummary) {
		this.notificationSummary = notificationSummary;
	}

	public String getEventContent() {
		return eventContent;
	}

	public void setEventContent(String eventContent) {
		this.eventContent = eventContent;
	}

	public boolean isNotificationToneEnabled() {
		return type == Type.NOTIFICATION && notificationToneEnabled;
	}

	public void setNotificationToneEnabled(boolean notificationToneEnabled) {
		this.notificationToneEnabled = notificationToneEnabled;
	}

	@Nullable
	public ActionDescription getNotificationActionDescription() {
		return type == Type.NOTIFICATION ? notificationActionDescription : null;
	}

	public void setNotificationActionDescription(ActionDescription actionDescription) {
		this.notificationActionDescription = actionDescription;
	}

	/**
	 * The read order must match writeToParcel exactly.
	 */
	NetPerformEvent(Parcel in) {
		notificationTickerText = in.readString();
		notificationTitle = in.readString();
		notificationSummary = in.readString();
		eventContent = in.readString();
		type = (Type) in.readValue(Type.class.getClassLoader());
		notificationToneEnabled = in.readByte() != 0;
		notificationActionDescription = in.readParcelable(ActionDescription.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(notificationTickerText);
		dest.writeString(notificationTitle);
		dest.writeString(notificationSummary);
		dest.writeString(eventContent);
		dest.writeValue(type);
		dest.writeByte((byte) (notificationToneEnabled ? 1 : 0));
		dest.writeParcelable(notificationActionDescription, flags);
	}
}
