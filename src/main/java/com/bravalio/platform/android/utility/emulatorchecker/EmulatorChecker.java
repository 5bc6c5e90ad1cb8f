/*
 * Asks a bound EmulatorCheckService for a CPU type code and passes it to a CheckResult callback as
 * a string. checkEmulator stores the callback and binds. On connection, MyServiceConnection sends
 * the service a message whose replyTo is the messenger over ClientHandler, and queues a one-second
 * CRASH message on the same handler as a fallback. ClientHandler turns the first reply or the
 * fallback into a string, unbinds and clears result, so any later message is ignored.
 */
package com.bravalio.platform.android.utility.emulatorchecker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydUtils;

public class EmulatorChecker {

    /**
     * Codes carried in a reply's arg1; ARM also serves as the what of the fallback message.
     */
    public static final int CRASH = -1;
    public static final int ARM = 0;
    public static final int X86 = 1;
    /**
     * Callback of the check in progress; null once it has been answered.
     */
    private CheckResult result;
    private Messenger sMessenger;
    private Messenger mMessenger;
    private ClientHandler mHandler;


    public EmulatorChecker() {
    }

    private ServiceConnection mServiceConnection = new MyServiceConnection();

    private class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Drops pending messages with what 0, which includes the fallback queued with what
            // ARM, so a reply that also uses what 0 cancels the timeout.
            removeMessages(0);
            if (result == null) {
                // A reply after the timeout: that check was already answered and unbound.
                return;
            }
            // CRASH, which the fallback also carries, yields an empty string, while an unknown
            // code such as 2 yields the text "CRASH".
            if (msg.arg1 == CRASH) {
                result.onReceive("");
            }
            else if (msg.arg1 == ARM) {
                result.onReceive("ARM");
            }
            else if (msg.arg1 == X86) {
                result.onReceive("X86");
            }
            else {
                XinydUtils.logE("Unexpected cpu type:" + msg.arg1);
                result.onReceive("CRASH");
            }
            // Unbinds after each answer, so every checkEmulator call binds the service afresh.
            Constant.activity.unbindService(mServiceConnection);
            result = null;
        }
    }

    private void startCheckService() {
        Intent intent = new Intent(Constant.activity, EmulatorCheckService.class);
        Constant.activity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void checkEmulator(CheckResult result) {

        // ClientHandler takes the looper of the thread that creates it, so building it on the UI
        // thread makes its messages run on the main looper.
        Constant.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler = new ClientHandler();
                mMessenger = new Messenger(mHandler);

            }
        });

        this.result = result;
        startCheckService();
    }

    public interface CheckResult {
        void onReceive(String cpuType);
    }

    static {
        // Loads the native library that implements isEmulator when the class is first initialized.
        System.loadLibrary("emulator_checker");
    }

    native static boolean isEmulator();

    private class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sMessenger = new Messenger(service);
            Message msg = Message.obtain();
            msg.replyTo = mMessenger;
            try {
                sMessenger.send(msg);
                // Fallback: report a crash if the service does not answer within one second
                Message mess = Message.obtain(null, ARM, CRASH, 0);
                mHandler.sendMessageDelayed(mess, 1000);
            } catch (RemoteException e) {
                e.printStackTrace();
                // If sending fails, the crash result is delivered at once instead of after the
                // delay.
                mHandler.sendMessage(Message.obtain(null, ARM, CRASH, 0));
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

}
