package com.pelnelor.push.sdk.app;

import com.pelnelor.push.sdk.db.SdkDb;

public class LogTaskIdBean {
	SdkDb mDb;
	public LogTaskIdBean(SdkDb db) {
		mDb = db;
	}
	
	/**
	 * Indexes logs.taskid. The logs table must exist before this runs.
	 */
	public void createTableSql() {
		mDb.execSql("CREATE INDEX IF NOT EXISTS idx_logs_task ON logs(taskid)");
	}
}
