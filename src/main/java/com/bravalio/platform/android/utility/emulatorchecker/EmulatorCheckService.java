package com.bravalio.platform.android.utility.emulatorchecker;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Answers each message on its replyTo with arg1 EmulatorChecker.X86 when the native check finds an
 * x86 CPU, else EmulatorChecker.ARM.
 */
public class EmulatorCheckService extends Service {
    private final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message reply = Message.obtain();
            reply.arg1 = EmulatorChecker.isEmulator() ? EmulatorChecker.X86 : EmulatorChecker.ARM;
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
