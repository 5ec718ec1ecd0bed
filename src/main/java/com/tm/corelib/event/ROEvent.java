/*
 * Holds one event that either shows a notification or carries a questionnaire, and can be passed
 * between components as a Parcelable. The type field gates every reader: each notification getter
 * returns an empty string, false or null unless the type is NOTIFICATION, while the setters store
 * values whatever the type. The Parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.tm.corelib.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.tm.monitoring.Monitor;
import com.tm.scheduler.NotificationAction;

import org.json.JSONObject;

public class ROEvent implements Parcelable
{

	/**
	 * Rebuilds events from a Parcel through the Parcel constructor; the two helper methods only
	 * delegate to it.
	 */
	public static final Parcelable.Creator<ROEvent> CREATOR = new Parcelable.Creator<ROEvent>()
	{
		public ROEvent parcelToEvent(Parcel in)
		{
			return new ROEvent(in);
		}

		public ROEvent[] newEventArray(int size)
		{
			return new ROEvent[size];
		}

		@Override
		public ROEvent createFromParcel(Parcel in)
		{
			return parcelToEvent(in);
		}

		@Override
		public ROEvent[] newArray(int size)
		{
			return newEventArray(size);
		}
	};

	public static enum ROEventType
	{
		NOTIFICATION,
		QUESTIONNAIRE
	}

	private String				notificationTickerText;
	private String				notificationTitle;
	private String				notificationSummary;
	private String				eventContent;
	private ROEventType			type;
	private boolean				notificationToneEnabled;

	private NotificationAction notificationActionDescription;

	public ROEvent()
	{
	}

	public ROEventType getType()
	{
		return type;
	}

	public void setType(ROEventType type)
	{
		this.type = type;
	}

	public String getNotificationTickerText()
	{
		return type == ROEventType.NOTIFICATION ? this.notificationTickerText : "";
	}

	public void setNotificationTickerText(String notificationTickerText)
	{
		this.notificationTickerText = notificationTickerText;
	}

	public String getNotificationTitle()
	{
		return type == ROEventType.NOTIFICATION ? this.notificationTitle : "";
	}

	public void setNotificationTitle(String notificationTitle)
	{
		this.notificationTitle = notificationTitle;
	}

	public String getNotificationSummary()
	{
		return type == ROEventType.NOTIFICATION ? this.notificationSummary : "";
	}

	public void setNotificationSummary(String notificationSummary)
	{
		this.notificationSummary = notificationSummary;
	}

	public String getEventContent()
	{
		return type == ROEventType.NOTIFICATION ? this.eventContent : "";
	}

	public void setEventContent(String eventContent)
	{
		this.eventContent = eventContent;
	}

	public boolean isNotificationToneEnabled()
	{
		return type == ROEventType.NOTIFICATION && this.notificationToneEnabled;
	}

	public void setNotificationToneEnabled(boolean notificationToneEnabled)
	{
		this.notificationToneEnabled = notificationToneEnabled;
	}

    @Nullable
    public NotificationAction getNotificationActionDescription()
    {
        if (type == ROEventType.NOTIFICATION)
        {
            return this.notificationActionDescription;
        }
        else
        {
            return null;
        }
    }

    public void setNotificationActionDescription(NotificationAction pAction)
    {
        this.notificationActionDescription = pAction;
    }

	/**
	 * Does nothing unless questionnaire upload is enabled in the monitor config, the type is
	 * QUESTIONNAIRE and the content is a JSON object with a qnn key. The content is read from the
	 * field because getEventContent returns an empty string for non-notification types. The
	 * content's bytes are Base64-encoded with NO_WRAP, so no line break lands inside the braces:
	 * {"qnn":1} becomes QuestionaireTickets{eyJxbm4iOjF9}.
	 */
	public void sendEventToServer()
	{  if(Monitor.getConfig().isQuestionnaireUploadEnabled()) {
		if(getType() == ROEventType.QUESTIONNAIRE && isQuestionnaire(this.eventContent))
			Monitor.getInstance().addServerEntry(new StringBuilder("QuestionaireTickets{").append(new String (Base64.encode(eventContent.getBytes(),Base64.NO_WRAP))).append("}"));
	}
	}

	/**
	 * Any parse failure, including null content or text that is not a JSON object, is swallowed
	 * and reported as false.
	 */
	private boolean isQuestionnaire(String possibleQuestionnaireString) {
		try {
			JSONObject _json = new JSONObject(possibleQuestionnaireString);
			return _json != null && _json.has("qnn");
		}
		catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side without
	 * the other shifts every later value.
	 */
	public ROEvent(Parcel in)
	{
		notificationTickerText = in.readString();
		notificationTitle = in.readString();
		notificationSummary = in.readString();
		eventContent = in.readString();
        // The enum travels through readValue and writeValue as a serializable value, so a null
        // type also survives the round trip.
        type = (ROEventType) in.readValue(ROEventType.class.getClassLoader());
        // The boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        notificationToneEnabled = in.readByte() != 0;

        notificationActionDescription = in.readParcelable(NotificationAction.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(notificationTickerText);
		dest.writeString(notificationTitle);
		dest.writeString(notificationSummary);
		dest.writeString(eventContent);
        dest.writeValue(type);
        dest.writeByte((byte) (notificationToneEnabled ? 1 : 0));
        dest.writeParcelable(notificationActionDescription, flags);
	}
}
