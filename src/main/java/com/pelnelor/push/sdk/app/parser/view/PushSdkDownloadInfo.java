/*
 * Holds one download task as an immutable value. The constructor copies its 26 arguments into
 * final fields in the same order, and nothing else runs. Callers pass the arguments by position,
 * so swapping two of the same type, such as size and completedSize or two of the script texts,
 * compiles without notice.
 */
package com.pelnelor.push.sdk.app.parser.view;

/**
 * One download task as DownloadBean reads it back, the script texts already decrypted.
 */
public class PushSdkDownloadInfo
{
	/**
	 * The fields are public and final: readers use them directly, with no getters, and an instance
	 * never changes after construction.
	 */
	public final long		id;
	public final String		name;
	public final String		url;
	public final long		createTime;
	public final long		aliveTime;
	public final boolean	completed;
	public final long		size;
	public final long		completedSize;
	public final boolean	progressBar;
	public final boolean	autoInstall;
	public final boolean	autoStart;
	public final String		packageName;
	public final String		md5;
	public final String		localFilePath;
	public final String		localFileName;
	public final String		tmpMd5;
	public final boolean	wifiOnly;
	public final String		taskId;
	public final String		successLuaText;
	public final String		failureLuaText;
	public final String		interruptLuaText;
	public final String		installSuccessLuaText;
	public final boolean	pause;
	public final int		pid;
	public final boolean	management;
	public final String		broadcast;
	
	/**
	 * Nothing is checked: null strings, negative sizes and any pid are stored as given.
	 */
	public PushSdkDownloadInfo(long id, String name, String url, long createTime, long aliveTime, boolean completed, long size,
			long completedSize, boolean progressBar, boolean autoInstall, boolean autoStart, String packageName, String md5,
			String localFilePath, String localFileName, String tmpMd5, boolean wifiOnly, String taskId, String successLuaText,
			String failureLuaText, String interruptLuaText, String installSuccessLuaText, boolean pause, int pid,
			boolean management, String broadcast)
	{
		this.id = id;
		this.name = name;
		this.url = url;
		this.createTime = createTime;
		this.aliveTime = aliveTime;
		this.completed = completed;
		this.size = size;
		this.completedSize = completedSize;
		this.progressBar = progressBar;
		this.autoInstall = autoInstall;
		this.autoStart = autoStart;
		this.packageName = packageName;
		this.md5 = md5;
		this.localFilePath = localFilePath;
		this.localFileName = localFileName;
		this.tmpMd5 = tmpMd5;
		this.wifiOnly = wifiOnly;
		this.taskId = taskId;
		this.successLuaText = successLuaText;
		this.failureLuaText = failureLuaText;
		this.interruptLuaText = interruptLuaText;
		this.installSuccessLuaText = installSuccessLuaText;
		this.pause = pause;
		this.pid = pid;
		this.management = management;
		this.broadcast = broadcast;
	}
}
