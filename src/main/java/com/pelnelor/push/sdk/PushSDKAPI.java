/*
 * Gives apps a static entry point to the push service. Most calls build an Intent for SdkService
 * that carries an integer "action" code and any arguments, then start the service, which does the
 * actual work. Receiver registration only records a class in static fields, and the next start
 * call forwards its name once, guarded by a change flag. getDid reads the stored device id and, on
 * first use, derives one by hashing the wifi and bluetooth MACs with phone identifiers, then saves
 * it.
 */
package com.pelnelor.push.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import base.tina.external.encrypt.TinaCrypt;
import base.tina.external.io.IoUtil;

import com.pelnelor.push.sdk.app.AbstractMsgReceiver;
import com.pelnelor.push.sdk.app.AppBean;
import com.pelnelor.push.sdk.db.DeviceBean;
import com.pelnelor.push.sdk.inf.IMsgReceiver;
import com.pelnelor.push.sdk.tools.PushSdkUtil;

import java.util.Random;

public class PushSDKAPI {

    /**
     * The integer "action" extra selects the request; login, tag submission and uid fetch differ
     * only in this code.
     */
    static final void login(Context context){
        Intent intent = new Intent(context, SdkService.class);
        intent.putExtra("action", 9);
        context.startService(intent);
    }

    static final void sumbitTags(Context context){
        Intent intent = new Intent(context, SdkService.class);
        intent.putExtra("action", 12);
        context.startService(intent);
    }

    static final void getUid2(Context ctx){
        Intent intent = new Intent(ctx, SdkService.class);
        intent.putExtra("action", 17);
        ctx.startService(intent);
    }

    /**
     * Nothing is read here; the path is only passed on to the service as an extra.
     */
    public static final void uploadLogWithHttp(Context ctx, String filePath){
        Intent intent = new Intent(ctx, SdkService.class);
        intent.putExtra("action", 19);
        intent.putExtra("filePath", filePath);
        ctx.startService(intent);
    }

    static final void log(Context ctx, String log){
        Intent intent = new Intent(ctx, SdkService.class);
        intent.putExtra("action", 21);
        intent.putExtra("logMsg", log);
        ctx.startService(intent);
    }

    /**
     * A null class, or the one already registered, is ignored so the flag is not set needlessly;
     * the change reaches the service only on the next start call.
     */
    public static final void registerReceiver(Class<? extends AbstractMsgReceiver> clzz){
        if(clzz == null) return;
        if(s_call_back_class == clzz) return;
        s_call_back_class = clzz;
        bCallBackChange = true;
    }
    /**
     * Sets the change flag, so the next start sends no receiver class; with no class, that intent
     * carries no action extra at all.
     */
    public static final void unRegisterReceiver(){
        s_call_back_class = null;
        bCallBackChange = true;
    }

    /**
     * Both fields are static, so registration state is shared across the whole process.
     */
    private static Class<? extends IMsgReceiver> s_call_back_class;
    private static boolean bCallBackChange = false;

    /**
     * CommonData is initialised first because stop and getDid read from it. Example: register then
     * start sends action 10 with the class name and clears the flag, and a second start sends
     * action 11.
     */
    public static final void start(Context ctx){
        CommonData.init(ctx);
        Intent intent = new Intent(ctx, SdkService.class);
        if(bCallBackChange){
            if(s_call_back_class != null) {
                intent.putExtra("action", 10);
                intent.putExtra("class_call_back", s_call_back_class.getName());
            }
            bCallBackChange = false;
        }else{
            intent.putExtra("action", 11);
        }
        ctx.startService(intent);
    }
    /**
     * Clears the receiver both in memory and in the stored app record; the service is stopped
     * last.
     */
    public static final void stop(Context ctx){
        unRegisterReceiver();
        AppBean appinfo = CommonData.getAppInfo();
        if(appinfo != null){
            appinfo.setReceiverClass(null);
            appinfo.save2Db(CommonData.getAppDb());
        }
        Intent intent = new Intent(ctx, SdkService.class);
        ctx.stopService(intent);
    }

    public static final void setTags(Context ctx, String[] tags, String charset){
        Intent intent = new Intent(ctx, SdkService.class);
        intent.putExtra("action", 13);
        intent.putExtra("tags", tags);
        intent.putExtra("tags_charset", charset);
        ctx.startService(intent);
    }

    private static final void delTags(String tag, String charset){

    }
    private static final boolean isEnabled(Context context){
        return false;
    }
    private static final void setDebug(boolean debug){

    }
    public static final void setTuid(Context ctx, String tuid){
        Intent intent = new Intent(ctx, SdkService.class);
        intent.putExtra("action", 18);
        intent.putExtra("tuid", tuid);
        ctx.startService(intent);
    }

    /**
     * Returns null when CommonData has no device record. It reloads from the database before
     * checking, and a generated id is persisted, so later calls return the same value.
     */
    public static final String getDid(Context ctx){
        DeviceBean di = CommonData.getDeviceInfo();
        if(di == null) return null;
        di.load4Db();
        String did = di.getDid();
        if(TextUtils.isEmpty(did)){
            did = createDid(ctx);
            di.setDid(did);
            di.save2Db();
        }
        return did;
    }

    /**
     * May block the calling thread for about ten seconds when no wifi MAC appears.
     */
    private static final String createDid(Context ctx){
        Random r = new Random();
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        // The wifi MAC may not be available right away; retry up to 10 times, one second apart
        String wifi_mac_s = PushSdkUtil.initWifiMac(wifiManager);
        int retry = 0;
        while(wifi_mac_s == null){
            if(retry++ >= 10) break;
            SystemClock.sleep(1000);
            wifi_mac_s = PushSdkUtil.getWifiMac(wifiManager);
        }
        // Without a MAC, a fixed base plus r.nextInt() % 4 is used; Java's remainder keeps the
        // sign, so the offset lies between -3 and 3.
        long wifi_mac = 85630143408287L + (r.nextInt() % 0x04);
        if(wifi_mac_s != null){
            // Colons are stripped so the MAC parses as one hex number, e.g. 00:11:22:33:44:55
            // becomes 0x001122334455.
            wifi_mac_s = wifi_mac_s.replaceAll(":", "");
            wifi_mac = Long.parseLong(wifi_mac_s, 16);
        }

        // Same fallback as wifi, but % 3 gives an offset from -2 to 2.
        long bluetooth_mac = 261594956635395L + (r.nextInt()%0x03);
        String bluetooth_mac_s = PushSdkUtil.getBluetoothMac();
        if(bluetooth_mac_s != null){
            bluetooth_mac_s = bluetooth_mac_s.replaceAll(":", "");
            bluetooth_mac = Long.parseLong(bluetooth_mac_s, 16);
        }

        TelephonyManager tm=(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing IMSI or IMEI becomes an empty string, so the concatenation below still works.
        String imsi=tm.getSubscriberId()==null?"":tm.getSubscriberId();
        String imei=tm.getDeviceId()==null?"":tm.getDeviceId();

        StringBuilder sb = new StringBuilder();
        // The longs are appended in decimal, and the whole string is then read as hex before
        // SHA-256; the digest is returned as hex.
        sb.append(wifi_mac).append(bluetooth_mac).append(imsi).append(imei);
        TinaCrypt crypt = new TinaCrypt();
        byte[] bytes = IoUtil.hex2bin(sb.toString());
        return IoUtil.bin2Hex(crypt.sha256(bytes));
    }
}
