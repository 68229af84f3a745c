/*
 * Drives the CallbackDispatcher singleton with a recording ISdkCallBack and checks when and where
 * calls arrive. Each send only queues work, so nothing reaches the host until the main looper
 * runs. Every call then arrives on the main thread, in sending order, with its context.
 * getInstance returns one shared dispatcher, so the host is cleared after each test.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.rd.xpkuisdk.callback.ISdkCallBack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {
    /** Records each call with the thread it ran on. */
    static class Host implements ISdkCallBack {
        final List<String> calls = new ArrayList<>();

        /**
         * Appends " off main" when not on the main looper and " no context" when context is null,
         * so a bare string shows that both held.
         */
        private void add(Context context, String call) {
            calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main")
                    + (context == null ? " no context" : ""));
        }

        public void getVideoPath(Context context, int type, String path) {
            add(context, "path " + type + " " + path);
        }

        public void getVideoTrimTime(Context context, int type, int in, int out) {
            add(context, "trimTime " + type + " " + in + " " + out);
        }

        public void getVideoTrim(Context context, int type) {
            add(context, "trim " + type);
        }

        public void getPhoto(Context context) {
            add(context, "photo");
        }

        public void getVideo(Context context) {
            add(context, "video");
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();

    @After
    public void clear() {
        // Clears the shared singleton's host so a later test does not see this one's.
        dispatcher.setCallback(null);
    }

    private void sendAll() {
        dispatcher.sendPathType1(context, "/a1.mp4");
        dispatcher.sendPathType2(context, "/a2.mp4");
        dispatcher.sendPathType5(context, "/a5.mp4");
        dispatcher.sendTrimTimeType5(context, 1200, 3400);
        dispatcher.sendTrimType(context, 7);
        dispatcher.sendPhoto(context);
        dispatcher.sendVideo(context);
    }

    @Test
    public void sendersReachHostOnMainLooperAfterReturning() throws Exception {
        Host host = new Host();
        dispatcher.setCallback(host);
        sendAll();
        // Sent from a second thread, and join makes sure it was queued before the checks run.
        Thread recorder = new Thread(() -> dispatcher.sendPathType3(context, "/a3.mp4"));
        recorder.start();
        recorder.join();
        // Nothing has arrived yet, so even the calls made on the main thread were posted rather
        // than run inside the send.
        assertEquals(0, host.calls.size());
        shadowOf(Looper.getMainLooper()).idle();
        // The type-3 path comes last because it was queued after the seven sends from sendAll.
        assertEquals(List.of("path 1 /a1.mp4", "path 2 /a2.mp4", "path 5 /a5.mp4",
                "trimTime 5 1200 3400", "trim 7", "photo", "video", "path 3 /a3.mp4"), host.calls);
    }

    @Test
    public void withoutHostNothingIsDelivered() {
        // Sent with no host set, then the queue is drained.
        sendAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Messages queued for a host that is gone by delivery are dropped too.
        Host host = new Host();
        dispatcher.setCallback(host);
        sendAll();
        dispatcher.setCallback(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Setting the host again and idling shows that nothing was kept back for a later host.
        dispatcher.setCallback(host);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, host.calls.size());
    }
}
