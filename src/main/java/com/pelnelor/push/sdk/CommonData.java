package com.pelnelor.push.sdk;

import android.content.Context;

import com.pelnelor.push.sdk.app.AppBean;
import com.pelnelor.push.sdk.app.LogBean;
import com.pelnelor.push.sdk.app.LogTaskIdBean;
import com.pelnelor.push.sdk.db.DeviceBean;
import com.pelnelor.push.sdk.db.SdkBean;
import com.pelnelor.push.sdk.db.SdkDb;

/**
 * The SDK's state in this process: its database with the tables that the service uses, and the
 * beans read from it. init builds it once per open database; before that every getter gives null.
 */
public class CommonData {

    private static SdkDb s_db;
    private static AppBean s_app_info;
    private static DeviceBean s_device_info;
    private static LogBean s_log;

    public static synchronized void init(Context ctx){
        SdkDb db = SdkDb.create(ctx);
        if(db == s_db) return;

        AppBean.createTableSql(db);
        DeviceBean deviceInfo = new DeviceBean(db);
        deviceInfo.createTableSql();
        SdkBean.createTableSql(db);
        LogBean log = new LogBean(db);
        log.createTableSql();
        new LogTaskIdBean(db).createTableSql();

        AppBean appInfo = new AppBean();
        appInfo.load4Db(db);

        s_app_info = appInfo;
        s_device_info = deviceInfo;
        s_log = log;
        s_db = db;
    }

    public static AppBean getAppInfo(){
        return s_app_info;
    }

    public static SdkDb getAppDb(){
        return s_db;
    }

    public static DeviceBean getDeviceInfo(){
        return s_device_info;
    }

    public static LogBean getLog(){
        return s_log;
    }
}
