package com.draravik.apiv2;

import java.io.Serializable;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message a mosque sent to its followers.
 */
public class PushMessage implements Serializable
{
	public String content;
	public Date sentAt;

	/** content, and sent_at as an ISO 8601 date and time. */
	public static PushMessage createFromJson(JSONObject json) throws JSONException
	{
		PushMessage message = new PushMessage();
		message.content = json.getString("content");
		message.sentAt = new DateTime(json.getString("sent_at")).toDate();
		return message;
	}
}
