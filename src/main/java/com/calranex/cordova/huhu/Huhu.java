/*
 * A Cordova plugin: execute maps each JavaScript action name to a helper. The helpers query the
 * package manager, launch, install or uninstall apps through activity results, show a toast,
 * format the current time, and start, stop or read the CntrServ counter. The intent field records
 * whether this plugin started the service. count binds through servConn, polls until
 * onServiceConnected fills cntrServ, then unbinds. Outcomes go back to JavaScript as the string
 * codes "1", "2" and "3".
 */
package com.calranex.cordova.huhu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Huhu extends CordovaPlugin {
    public static final String TAG="Huhu";
    /**
     * Non-null only between a start call and the matching stop call. start, stop and count all
     * branch on it.
     */
    private Intent intent = null;
    /**
     * String result codes sent to callbacks: "3" means success, "2" means the arguments could not
     * be read as JSON, "1" means the package or file was not found.
     */
    final String SUCCESS="3";
    final String JSONERROR="2";
    final String NOTEXIST="1";
    ServiceConnection servConn;
    CntrServ cntrServ;
    Context ctx;

    
    public Huhu(){
        super();
        // Created once per plugin. onServiceConnected stores the service reference that count
        // polls for. onServiceDisconnected only logs and leaves cntrServ as it was.
        servConn= new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName cn,IBinder br) {     //回掉获取biding
                Log.d(TAG,"service connected");
                //获取到service的binding后，该类可以直接获取service
                cntrServ=((CntrServ.CntrBinder)br).getService();
            }
            @Override
            public void onServiceDisconnected(ComponentName cn) {
                Log.d(TAG,"service disconnect");
            }
        };
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova,webView);
        // The application context is used to start, stop and bind the service and to show toasts,
        // so these calls are not tied to the activity.
        ctx=cordova.getActivity().getApplicationContext();
    }
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ok=true;
        // If the activity is finishing, no helper runs and true is still returned, so Cordova
        // treats the action as handled even though no callback fires.
        if (!cordova.getActivity().isFinishing()) {
            Log.d(TAG, action);
            if (action.equals("toast1")) {
                toast(args.getString(0), callbackContext);
                ok = true;
            } else if (action.equals("cal")) {
                callbackContext.success(cal());
                ok = true;
            } else if (action.equals("start")) {
                start();
                ok = true;
            } else if (action.equals("stop")) {
                stop();
                ok = true;
            } else if (action.equals("count")) {
                callbackContext.success(count());
                ok = true;
            } else if (action.equals("open")) {
                open(args, callbackContext);
                ok = true;
            } else if (action.equals("install")) {
                install(args, callbackContext);
                ok = true;
            }else if (action.equals("unInstall")) {
                unInstall(args, callbackContext);
                ok = true;
            }else if(action.equals("isInstall")){
                isInstall(args,callbackContext);
                ok=true;
            }else if(action.equals("checkAll")){
                checkAll(args,callbackContext);
                ok=true;
            }else if(action.equals("getVersion")){
                getVersion(args,callbackContext);
                ok=true;
            }else{
                // Returning false tells Cordova the action name is unknown.
                ok=false;
            }
        }
        return ok;
    }

    // 获取已安装应用的版本
    public void getVersion(JSONArray args,CallbackContext callbackContext){
        // 获得apk的版本号等信息；
        try{
            // The first argument is a plain package-name string. The installed versionName is sent
            // on success, "1" if the package is missing.
            String apk_pn=args.getString(0);
            PackageInfo pinfo=cordova.getActivity().getPackageManager().getPackageInfo(apk_pn, 0);
            callbackContext.success(pinfo.versionName);
        }catch (JSONException jse){
            jse.printStackTrace();
            System.out.println(jse);
            callbackContext.error(JSONERROR);
        }catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
            System.out.println(nnfe);
            System.out.println("the app not exist");
            callbackContext.error(NOTEXIST);
        }
        return;
    }

    // 检查所有已安装应用
    public void checkAll(JSONArray args,CallbackContext callbackContext){
        System.out.println("checkAll function");
        try{
            // args[0] holds the count as a string, and args[1] through args[count] hold package
            // names. Example: count "2", with the first package installed at version 1.0 and the
            // second missing, gives "1+1.0_0". A count of 0 sends an empty string.
            int appnum=Integer.parseInt(args.getString(0));
            StringBuffer sb=new StringBuffer();
            for(int i=1;i<=appnum;i++){
                try{
                    PackageInfo pinfo=cordova.getActivity().getPackageManager().getPackageInfo(args.getString(i), 0);
                    sb.append("1+"+pinfo.versionName);
                }catch (PackageManager.NameNotFoundException nnfe){
                    sb.append("0");
                }
                // The underscore goes only between entries, never after the last one.
                if(i!=appnum)
                    sb.append("_");
            }
            callbackContext.success(sb.toString());

        }catch (JSONException jse){
            jse.printStackTrace();
            System.out.println(jse);
            callbackContext.error(JSONERROR);
        }
        return;
    }

    // 检查单个应用
    public void isInstall(JSONArray args,CallbackContext callbackContext) {
        System.out.println("isInstall function");
        PackageInfo packageInfo=null;
        try {

            // Here the argument is an object whose apk_package_name field names the package.
            JSONObject jsonObj = args.getJSONObject(0);
            String apk_pn = (String) jsonObj.get("apk_package_name");
            packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(apk_pn, 0);
        }catch (JSONException jse){
            jse.printStackTrace();
            System.out.println(jse);
            callbackContext.error(JSONERROR);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            System.out.println(e);
        }
        // A not-found exception is caught above and leaves packageInfo null, so it is reported
        // here as "1".
        if(packageInfo==null){
            System.out.println("the app not exist");
            callbackContext.error(NOTEXIST);
        }else{
            System.out.println("the app exist");
            callbackContext.success(SUCCESS);
        }
        return;
    }

    public void open(JSONArray args, CallbackContext callbackContext){
        System.out.println("Open function");
        // A launcher MAIN intent is aimed at the explicit package and class given by the caller.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        try{
            JSONObject jsonObj = args.getJSONObject(0);
            String apk_pn = (String) jsonObj.get("apk_package_name");
            String apk_cn=(String)jsonObj.get("apk_class_name");
            // The ids arrive as strings and are passed to the app as int extras. A homeworkId of
            // "-1" means the extra is left out.
            String userId=(String)jsonObj.get("userId");
            String expId=(String) jsonObj.get("expId");
            String homeworkId=(String) jsonObj.get("homeworkId");
            // Called so that a missing package throws NameNotFoundException and reports "1" before
            // any launch is tried.
            PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(apk_pn, 0);
            ComponentName cn=new ComponentName(apk_pn, apk_cn);
            intent.setComponent(cn);
            intent.putExtra("expId",Integer.parseInt(expId));
            intent.putExtra("userId", Integer.parseInt(userId));
            if(!"-1".equals(homeworkId)){
                intent.putExtra("homeworkId", Integer.parseInt(homeworkId));
            }
            // The anonymous plugin receives the activity result with request code 200. It sends
            // "3" whatever resultCode the launched activity returned.
            cordova.startActivityForResult(new CordovaPlugin() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent intent){
                    callbackContext.success(SUCCESS);
                    System.out.println("huidiao");
                }
            }, intent, 200);
        }catch (JSONException jse) {
            jse.printStackTrace();
            System.out.println(jse);
            callbackContext.error(JSONERROR);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            System.out.println(e);
            callbackContext.error(NOTEXIST);
        }
    }

    public void install(JSONArray args,CallbackContext callbackContext){
        System.out.println("install function");
        try{
            // apkAddr is appended straight onto the external storage path, so it must start with a
            // separator. For example, "/Download/a.apk" becomes the storage root followed by
            // /Download/a.apk.
            String apkAddr=(String) args.getJSONObject(0).get("apkAddr");
            File storageDir=Environment.getExternalStorageDirectory();
            apkAddr=storageDir.getPath()+apkAddr;
            File apkFile=new File(apkAddr);
            try{
                // The canonical-path check rejects addresses that leave external storage through
                // ".." or links, and reports "1".
                if(!isWithin(storageDir, apkFile)){
                    callbackContext.error(NOTEXIST);
                    return;
                }
            }catch (IOException ioe){
                ioe.printStackTrace();
                System.out.println(ioe);
                callbackContext.error(NOTEXIST);
                return;
            }
            Intent intent=new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is added only when the full path contains "sxb".
            if(apkAddr.contains("sxb"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A file URI with the APK MIME type asks the system to open the package installer for
            // that file.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            cordova.startActivityForResult(new CordovaPlugin() {
                @Override
                public void onActivityResult(int requestCode,int resultCode,Intent intent){
                    callbackContext.success(SUCCESS);
                    System.out.println("huidiao");
                }
            },intent,200);
        }catch (JSONException jse){
            jse.printStackTrace();
            System.out.println(jse);
            callbackContext.error(JSONERROR);
        }
    }

    /**
     * Both paths are resolved canonically, and the file must start with the base plus one
     * separator. With base /sdcard, /sdcard/a.apk matches, but /sdcard2/a.apk and /sdcard itself
     * do not. A resolution failure throws IOException, which install reports as "1".
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath=base.getCanonicalPath();
        String path=file.getCanonicalPath();
        String prefix=basePath.endsWith(File.separator)?basePath:basePath+File.separator;
        return path.startsWith(prefix);
    }

    public void unInstall(JSONArray args,CallbackContext callbackContext){
        System.out.println("uninstall function");
        try{
            String apk_pn=(String) args.getJSONObject(0).get("apk_package_name");
            // Looked up only so that a package that is not installed reports "1" instead of
            // opening the uninstall screen.
            PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(apk_pn, 0);
            Uri packageURI=Uri.parse("package:"+apk_pn);
            // ACTION_DELETE with a package: URI asks the system to uninstall that app. When the
            // screen returns, "3" is sent whether or not the app was removed.
            Intent uninstallIntent=new Intent(Intent.ACTION_DELETE, packageURI);
            cordova.startActivityForResult(new CordovaPlugin() {
                @Override
                public void onActivityResult(int requestCode,int resultCode,Intent intent){
                    callbackContext.success(SUCCESS);
                    System.out.println("huidiao");
                }
            },uninstallIntent,200);
        }catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(JSONERROR);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            System.out.println(e);
            callbackContext.error(NOTEXIST);
        }

    }

    public void toast(final String word,CallbackContext callbackContext){
        System.out.println("toast function"+word);
        // A Toast must be shown on the UI thread, so the work is posted there. Success is sent at
        // once, without waiting for the toast to appear.
        Runnable runnable = new Runnable() {
            public void run() {
                Toast toast  = Toast.makeText(ctx, word, Toast.LENGTH_LONG);
                toast.show();

            }
        };
        cordova.getActivity().runOnUiThread(runnable);
        callbackContext.success();
    }


    //获取年月日时分秒
    public String cal() {
        Calendar cal= Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1. March gives 3.
        String s=String.format(Locale.getDefault(),"%d year %d mounth %d data %d hour %d minute %d second",
                cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
        Log.d(TAG,s);
        return s;
    }

    public void start(){
        // The guard makes repeated start calls no-ops until stop clears the intent.
        if(intent==null) {
            Log.d(TAG,"start...1");
            intent = new Intent(cordova.getActivity(), CntrServ.class);
            ctx.startService(intent);
            Log.d(TAG,"start...2");
        }
    }

    public void stop(){
        if(intent != null) {
            Log.d(TAG,"stop...5");
            ctx.stopService(intent);
            // Cleared so that start can launch the service again and count reports that it is not
            // running.
            intent = null;
            Log.d(TAG,"stop...6");
        }
    }

    public String count(){

        if(intent!=null) {
            // Binding completes asynchronously through servConn, so the loop below waits for
            // cntrServ to be set.
            ctx.bindService(intent, servConn, Context.BIND_AUTO_CREATE);
            // 等待服务连接，最多尝试5次
            for(int i=0;cntrServ==null;i++) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(i>3)break;
            }
            String c;
            if(cntrServ!=null) {
                c = String.format(Locale.getDefault(), "%d", cntrServ.count());
            }else{
                c = "cntrServ is null";
            }
            Log.d(TAG, "c="+c);
            // Each count call binds and unbinds on its own. cntrServ is not cleared here, so later
            // calls reuse the stored reference without waiting.
            ctx.unbindService(servConn);
            return c;
        }
        else{
            return "pls start cntrServ first.";
        }
    }

}
