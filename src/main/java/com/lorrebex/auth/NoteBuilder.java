/*
 * Collects a note's fields through chained setters: each one assigns one field and returns this,
 * as in new NoteBuilder().setTitle("a").setColor(2). Setters store values as given with no checks,
 * so null or any number is accepted, and a repeated call replaces the earlier value. Only some
 * fields have setters. The rest, such as tag, tags, attachments and the coordinates, can be
 * assigned only from code in the same package. A field that is never set keeps its Java default,
 * which is null for references and 0 or 0.0 for numbers.
 */
package com.lorrebex.auth;

import java.util.List;

public final class NoteBuilder{

	String tag;
	CharSequence content;
	long parentId;
	String title;
	String location;
	int color;
	CharSequence label;
	/**
	 * A raw List, so its element type is not checked when it is assigned.
	 */
	List tags;
	int priority;
	CharSequence subtitle;
	long startTime;
	long endTime;
	double distance;
	double heading;
	double bearing;
	double speed;
	double accuracy;
	double longitude;
	double latitude;
	long count;
	long size;
	CharSequence summary;
	long modifiedAt;
	long createdAt;
	List attachments;
	CharSequence hint;
	String body;
	String nodeId;
	long reminderDate;
	long serverModifiedAt;
	int pendingOp;
	int hasTitle;
	
	public final NoteBuilder setTitle(String pTitle)
	{
		title = pTitle;
		return this;
	}
	
	public final NoteBuilder setModifiedAt(long pModifiedAt)
	{
		modifiedAt = pModifiedAt;
		return this;
	}
	
	public final NoteBuilder setStartTime(long pStartTime)
	{
		startTime = pStartTime;
		return this;
	}
	
	public final NoteBuilder setEndTime(long pEndTime)
	{
		endTime = pEndTime;
		return this;
	}
	
	public final NoteBuilder setContent(CharSequence pContent)
	{
		content = pContent;
		return this;
	}
	
	public final NoteBuilder setParentId(long pParentId)
	{
		parentId = pParentId;
		return this;
	}
	
	public final NoteBuilder setPriority(int pPriority)
	{
		priority = pPriority;
		return this;
	}
	
	public final NoteBuilder setLocation(String pLocation)
	{
		location = pLocation;
		return this;
	}
	
	public final NoteBuilder setColor(int pColor)
	{
		color = pColor;
		return this;
	}
	
	public final NoteBuilder setNodeId(String pNodeId)
	{
		nodeId = pNodeId;
		return this;
	}
	
	/**
	 * Writes the createdAt field despite the shorter setter name.
	 */
	public final NoteBuilder setCreated(long pCreated)
	{
		createdAt = pCreated;
		return this;
	}
	
	public final NoteBuilder setReminderDate(long pReminderDate)
	{
		reminderDate = pReminderDate;
		return this;
	}
	
	public final NoteBuilder setServerModifiedAt(long pServerModifiedAt)
	{
		serverModifiedAt = pServerModifiedAt;
		return this;
	}
	
	public final NoteBuilder setPendingOp(int pPendingOp)
	{
		pendingOp = pPendingOp;
		return this;
	}
	
	public final NoteBuilder setHasTitle(int pHasTitle)
	{
		hasTitle = pHasTitle;
		return this;
	}
}
