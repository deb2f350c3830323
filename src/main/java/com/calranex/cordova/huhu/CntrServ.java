/*
 * Counts seconds inside a started Android service. Each start posts a task that reruns every
 * second and increments a static counter. onDestroy nulls the handler, which stops the task from
 * posting itself again. Binding returns a binder that hands the client the service instance, so
 * the client can call count().
 */
package com.calranex.cordova.huhu;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class CntrServ extends Service {
    private static final String TAG="CntrServ";
    /**
     * Static, so the value is shared by all instances, survives a service restart and is never
     * reset by onCreate or onDestroy.
     */
    private static int c=0;
    Handler handler;

    public CntrServ() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"Cntr bind");
        return new CntrBinder();
    }

    @Override
    public void onCreate(){
        Log.d(TAG,"Cntr create");
    }

    @Override
    public void onDestroy(){
        Log.d(TAG,"Cntr destroy");
        if(handler !=null){
            handler=null;
        }
    }

    public int count(){
        return c;
    }


    @Override
    public void onStart(Intent intent, int startid)
    {

        Log.d(TAG,"Cntr start");

        // 每秒计数一次，直到handler被置空
        handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG,"c="+c);
                // Checked on every tick because onDestroy nulls the field. Once it is null the
                // task neither increments nor reposts, so the chain ends after at most one more
                // log line.
                if (handler != null) {
                    c++;
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(r, 1000);
    }

    //必须实现的onBind，ServiceConnection使用其获取service
    public class CntrBinder extends Binder {
        public CntrServ getService() {
            return CntrServ.this;
        }
    }

}
