/*
 * Forwards SDK events to the host's ISdkCallBack on the main thread. Each send method may be
 * called from any thread. It packs its arguments into a Message for a Handler bound to the main
 * Looper, and handleMessage unpacks it and calls the matching callback method. All of them share
 * the one callback set through setCallback on the instance from getInstance. A send method drops
 * the event when no callback is set, and delivery checks again, so an event sent before
 * setCallback is lost rather than queued.
 */
package com.rd.xpkuisdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rd.xpkuisdk.callback.ISdkCallBack;

public class CallbackDispatcher {
    private static CallbackDispatcher instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards; it is
     * package-private, so only SDK classes reach the dispatcher.
     */
    static CallbackDispatcher getInstance() {
        if (null == instance) {
            instance = new CallbackDispatcher();
        }
        return instance;
    }

    /**
     * Carries the Context and file path in Message.obj for the path events, because a Message has
     * only two int slots besides obj.
     */
    private class PathMessage{
        public PathMessage(Context context, String path) {
            this.context = context;
            this.path = path;
        }

        Context context;
        String path;
    }

    /**
     * Message.what codes. A constant's value is not the type number it delivers: MSG_PATH_TYPE3 is
     * 1 but reaches getVideoPath with type 3, and MSG_PATH_TYPE2 is 9 but delivers type 2.
     */
    private final int MSG_PATH_TYPE3=1;
    private final int MSG_PATH_TYPE1=2;
    private final int MSG_TRIM_TIME_TYPE4=3;
    private final int MSG_TRIM_TYPE=4;
    private final int MSG_PHOTO_TYPE=5;
    private final int MSG_VIDEO_TYPE=6;
    private final int MSG_PATH_TYPE4=7;
    private final int MSG_PATH_TYPE5=8;
    private final int MSG_PATH_TYPE2=9;
    private final int MSG_TRIM_TIME_TYPE5=10;
    /**
     * The host's callback, set by XpkSdk.init; a new one replaces the old.
     */
    private Object callback;

    /**
     * Passing null makes every later send a no-op, and messages already queued are dropped when
     * they are handled, because delivery checks the callback again.
     */
    void setCallback(ISdkCallBack callback) {
        this.callback = callback;
    }

    void sendPathType1(Context context, String path) {
        if(null!=callback) {
            // obtainMessage takes a pooled Message already targeted at the handler, and
            // sendToTarget only enqueues it, so the host's getVideoPath runs later on the main
            // thread, not before this method returns.
            Message msg= handler.obtainMessage(MSG_PATH_TYPE1);
            msg.obj=new PathMessage(context, path);
            msg.sendToTarget();
        }
    }

    void sendPathType2(Context context, String path) {
        if(null!=callback) {
            Message msg= handler.obtainMessage(MSG_PATH_TYPE2);
            msg.obj=new PathMessage(context, path);
            msg.sendToTarget();
        }
    }

    void sendPathType3(Context context, String path) {
        if(null!=callback) {
            Message msg= handler.obtainMessage(MSG_PATH_TYPE3);
            msg.obj=new PathMessage(context, path);
            msg.sendToTarget();
        }
    }

    void sendPathType5(Context context, String path) {
        if(null!=callback) {
            Message msg= handler.obtainMessage(MSG_PATH_TYPE5);
            msg.obj=new PathMessage(context, path);
            msg.sendToTarget();
        }
    }

    /**
     * The in and out points travel unchanged in arg1 and arg2, with the Context in obj, and arrive
     * as getVideoTrimTime(context, 5, in, out).
     */
    void sendTrimTimeType5(Context context, int in, int out) {
        if(null!=callback) {
            Message msg= handler.obtainMessage(MSG_TRIM_TIME_TYPE5);
            msg.obj=context;
            msg.arg1=in;
            msg.arg2=out;
            msg.sendToTarget();
        }
    }

    /**
     * The trim type rides in arg1 and is handed to getVideoTrim as is.
     */
    void sendTrimType(Context context, int type) {
        if(null!=callback) {
            Message msg= handler.obtainMessage(MSG_TRIM_TYPE);
            msg.obj=context;
            msg.arg1=type;
            msg.sendToTarget();
        }
    }

    /**
     * Only the Context is sent; the handler calls getPhoto with it.
     */
    void sendPhoto(Context context) {
        if(null!=callback) {
            Message msg= handler.obtainMessage(MSG_PHOTO_TYPE);
            msg.obj=context;
            msg.sendToTarget();
        }
    }

    void sendVideo(Context context) {
        if(null!=callback) {
            Message msg= handler.obtainMessage(MSG_VIDEO_TYPE);
            msg.obj=context;
            msg.sendToTarget();
        }
    }


    /**
     * Bound to the main Looper, so every callback method runs on the UI thread whichever thread
     * called the send method.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each what code is mapped to one callback method plus a fixed type number. For
            // example, sendPathType5 posts what 8, and this switch turns it into
            // getVideoPath(context, 5, path). An unknown code falls through without a call.
            switch (msg.what) {
                case MSG_PATH_TYPE4:
                    if(null!=callback) {
                        PathMessage data=(PathMessage)msg.obj;
                        if(callback instanceof ISdkCallBack) {
                            ((ISdkCallBack) callback).getVideoPath(data.context, 4, data.path);
                        }
                        else if(callback instanceof com.rd.xpkuisdk.callback.ISdkCallBack){
                            ((com.rd.xpkuisdk.callback.ISdkCallBack) callback).getVideoPath(data.context, 4, data.path);
                        }
                    }
                    break;
                // This case reads Message.obj as a PathMessage; the trim, photo and video cases
                // below instead cast obj to a Context.
                case MSG_PATH_TYPE1:
                    if(null!=callback) {
                        PathMessage data=(PathMessage)msg.obj;
                        if(callback instanceof ISdkCallBack) {
                            ((ISdkCallBack) callback).getVideoPath(data.context, 1, data.path);
                        }
                        else if(callback instanceof com.rd.xpkuisdk.callback.ISdkCallBack){
                            ((com.rd.xpkuisdk.callback.ISdkCallBack) callback).getVideoPath(data.context, 1, data.path);
                        }
                    }
                    break;
                case MSG_PATH_TYPE2:
                    if(null!=callback) {
                        PathMessage data=(PathMessage)msg.obj;
                        if(callback instanceof ISdkCallBack) {
                            ((ISdkCallBack) callback).getVideoPath(data.context, 2, data.path);
                        }
                        else if(callback instanceof com.rd.xpkuisdk.callback.ISdkCallBack){
                            ((com.rd.xpkuisdk.callback.ISdkCallBack) callback).getVideoPath(data.context, 2, data.path);
                        }
                    }
                    break;
                case MSG_PATH_TYPE5:
                    if(null!=callback) {
                        PathMessage data=(PathMessage)msg.obj;
                        if(callback instanceof ISdkCallBack) {
                            ((ISdkCallBack) callback).getVideoPath(data.context, 5, data.path);
                        }
                        else if(callback instanceof com.rd.xpkuisdk.callback.ISdkCallBack){
                            ((com.rd.xpkuisdk.callback.ISdkCallBack) callback).getVideoPath(data.context, 5, data.path);
                        }
                    }
                    break;
                case MSG_PATH_TYPE3:
                    if(null!=callback) {
                        PathMessage data=(PathMessage)msg.obj;
                        if(callback instanceof ISdkCallBack) {
                            ((ISdkCallBack) callback).getVideoPath(data.context, 3, data.path);
                        }
                        else if(callback instanceof com.rd.xpkuisdk.callback.ISdkCallBack){
                            ((com.rd.xpkuisdk.callback.ISdkCallBack) callback).getVideoPath(data.context, 3, data.path);
                        }
                    }
                    break;
                // In and out are read back from arg1 and arg2 and passed after the fixed type 4.
                case MSG_TRIM_TIME_TYPE4:
                    if(null!=callback) {
                        if(callback instanceof ISdkCallBack) {
                            ((ISdkCallBack) callback).getVideoTrimTime((Context)msg.obj,4,msg.arg1,msg.arg2);
                        }
                        else if(callback instanceof com.rd.xpkuisdk.callback.ISdkCallBack){
                            ((com.rd.xpkuisdk.callback.ISdkCallBack) callback).getVideoTrimTime((Context)msg.obj,4,msg.arg1,msg.arg2);
                        }
                    }
                    break;
                case MSG_TRIM_TIME_TYPE5:
                    if(null!=callback) {
                        if(callback instanceof ISdkCallBack) {
                            ((ISdkCallBack) callback).getVideoTrimTime((Context)msg.obj,5,msg.arg1,msg.arg2);
                        }
                        else if(callback instanceof com.rd.xpkuisdk.callback.ISdkCallBack){
                            ((com.rd.xpkuisdk.callback.ISdkCallBack) callback).getVideoTrimTime((Context)msg.obj,5,msg.arg1,msg.arg2);
                        }
                    }
                    break;
                // arg1 carries the trim type exactly as sendTrimType received it.
                case MSG_TRIM_TYPE:
                    if(null!=callback) {
                        if(callback instanceof ISdkCallBack) {
                            ((ISdkCallBack) callback).getVideoTrim((Context)msg.obj,msg.arg1);
                        }
                        else if(callback instanceof com.rd.xpkuisdk.callback.ISdkCallBack){
                            ((com.rd.xpkuisdk.callback.ISdkCallBack) callback). getVideoTrim((Context)msg.obj,msg.arg1);
                        }
                    }
                    break;
                case MSG_PHOTO_TYPE:
                    if(null!=callback) {
                        if(callback instanceof ISdkCallBack) {
                            ((ISdkCallBack) callback).getPhoto((Context)msg.obj);
                        }
                        else if(callback instanceof com.rd.xpkuisdk.callback.ISdkCallBack){
                            ((com.rd.xpkuisdk.callback.ISdkCallBack) callback).getPhoto((Context)msg.obj);
                        }
                    }
                    break;
                case MSG_VIDEO_TYPE:
                    if(null!=callback) {
                        if(callback instanceof ISdkCallBack) {
                            ((ISdkCallBack) callback).getVideo((Context)msg.obj);
                        }
                        else if(callback instanceof com.rd.xpkuisdk.callback.ISdkCallBack){
                            ((com.rd.xpkuisdk.callback.ISdkCallBack) callback). getVideo((Context)msg.obj);
                        }
                    }
                    break;
            }
            // Drops the message's reference to the Context and path once it is handled, so the
            // recycled pooled Message does not keep them alive.
            msg.obj = null;
        }
    };

}
