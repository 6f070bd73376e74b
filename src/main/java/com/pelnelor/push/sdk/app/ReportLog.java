package com.pelnelor.push.sdk.app;

/**
 * One queued report log as LogBean reads it back.
 */
public class ReportLog
{
	public final long		id;
	public final String		taskID;
	public final String		content;
	public final boolean	newLog;
	
	public ReportLog(long id, String taskID, String content, boolean newLog)
	{
		this.id = id;
		this.taskID = taskID;
		this.content = content;
		this.newLog = newLog;
	}
}
