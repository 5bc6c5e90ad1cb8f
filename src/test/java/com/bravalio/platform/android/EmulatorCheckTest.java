/*
 * Tests EmulatorChecker.checkEmulator, which binds EmulatorCheckService, messages it, and passes
 * the cpu code from the reply to its callback as a string. bindServiceTo makes Robolectric answer
 * the bind with a chosen binder: either the real service's, or a Messenger from serviceAnswering.
 * This drives each reply case: the machine's own cpu, no reply, an unknown code, and a reply after
 * the timeout.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bravalio.platform.android.utility.emulatorchecker.EmulatorCheckService;
import com.bravalio.platform.android.utility.emulatorchecker.EmulatorChecker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class EmulatorCheckTest extends AppHarness {

    @Before
    public void start() {
        startApp();
    }

    /** The host's part: binding the service answers with this binder. */
    private void bindServiceTo(IBinder binder) {
        Intent intent = new Intent(activity, EmulatorCheckService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(activity, EmulatorCheckService.class), binder);
    }

    /**
     * Runs the posted tasks, then moves the main looper's clock on by one second so a timeout in
     * the checker can fire. The answer stays null if the callback never ran.
     */
    private String check() {
        String[] answer = new String[1];
        new EmulatorChecker().checkEmulator(cpuType -> answer[0] = cpuType);
        pump();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
        return answer[0];
    }

    /** A service that answers every message with this cpu code after delayMs, or not at all when null. */
    private static IBinder serviceAnswering(Integer code, long delayMs) {
        return new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // With a null code the message is never answered, so the checker can only end by
                // its timeout.
                if (code == null) {
                    return;
                }
                Messenger replyTo = msg.replyTo;
                // The reply goes to the checker's messenger only after delayMs of looper time, so
                // idleFor decides whether it arrives before or after the timeout.
                postDelayed(() -> {
                    Message reply = Message.obtain();
                    reply.arg1 = code;
                    try {
                        replyTo.send(reply);
                    } catch (RemoteException e) {
                        throw new AssertionError(e);
                    }
                }, delayMs);
            }
        }).getBinder();
    }

    @Test
    public void checkEmulatorAnswersThisMachinesCpu() {
        EmulatorCheckService service = Robolectric.setupService(EmulatorCheckService.class);
        bindServiceTo(service.onBind(new Intent(activity, EmulatorCheckService.class)));
        // The expected answer follows the JVM's os.arch: x86 variants, amd64 and i386 through i686
        // give "X86", and anything else gives "ARM".
        boolean x86 = System.getProperty("os.arch").matches("x86.*|amd64|i[3-6]86");
        assertEquals(x86 ? "X86" : "ARM", check());
    }

    @Test
    public void serviceThatDoesNotAnswerGivesAnEmptyAnswer() {
        bindServiceTo(serviceAnswering(null, 0));
        // When no reply comes within the second, the callback must get an empty string.
        assertEquals("", check());
    }

    @Test
    public void unexpectedCodeAnswersCrash() {
        bindServiceTo(serviceAnswering(7, 0));
        // A cpu code that matches neither known value must be reported as "CRASH".
        assertEquals("CRASH", check());
    }

    @Test
    public void replyAfterTheTimeoutIsNotAnsweredAgain() {
        // The reply comes 2 s in, and 3 s of looper time are run. The callback must have run
        // exactly once, with "", and the late ARM reply must add no second answer.
        bindServiceTo(serviceAnswering(EmulatorChecker.ARM, 2000));
        List<String> answers = new ArrayList<>();
        new EmulatorChecker().checkEmulator(answers::add);
        pump();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(3));
        assertEquals(List.of(""), answers);
    }
}
