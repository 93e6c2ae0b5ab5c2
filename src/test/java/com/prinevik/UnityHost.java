/*
 * Launches the app's entry activity under Robolectric and drives it line by line, turning each
 * line into either a reflective String call or a faked screen result. After each line the main
 * looper is drained, so posted work such as the unpaid store's cancel answer lands before the next
 * line is read. The sign-in and billing tests reuse launch, call and sent, while run is the entry
 * point for a file of calls and prints only the messages that are new since the previous line.
 */
package com.prinevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does Unity's part and no more. Android launches the app from its manifest, then each
 * line of the file named by -Dcalls is one call: "Method arg ..." calls that public method by name
 * with String arguments, as Unity does; "result key=value ..." answers the screen last started for
 * a result with RESULT_OK and those extras, a bare "result" backs out of it. What reached the game
 * is printed, one message a line.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher component names the activity class; asSubclass throws ClassCastException if
        // that class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, which is why a freshly
        // launched activity is already resumed.
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    static void call(Activity activity, String line) throws Exception {
        // For example, "BuyProduct gem account profile" gives the method BuyProduct and the args
        // gem, account and profile; a blank line would give an empty name, which is why run skips
        // blank lines.
        String[] words = line.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (words[0].equals("result")) {
            ShadowActivity shadow = shadowOf(activity);
            // The entry that is returned is removed, so each result line answers one started
            // screen, oldest first; the call fails when no screen is waiting.
            Intent screen = shadow.getNextStartedActivityForResult().intent;
            Intent data = args.length == 0 ? null : new Intent();
            for (String arg : args) {
                // The limit of 2 keeps any further "=" inside the value; an argument with no "="
                // leaves no pair[1] and throws.
                String[] pair = arg.split("=", 2);
                data.putExtra(pair[0], pair[1]);
            }
            shadow.receiveResult(screen, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        } else {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            // Only a public method with exactly that many String parameters is found, so overloads
            // taking other types cannot be reached this way.
            activity.getClass().getMethod(words[0], types).invoke(activity, (Object[]) args);
        }
        // Runs work posted to the main thread, such as the unpaid store's cancel answer, before
        // anything reads sent().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message that reached the game, as "gameObject.method message". */
    static List<String> sent() {
        // Within one test this list only grows, so callers compare it whole or index into it.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).toList();
    }

    @Test
    public void run() throws Exception {
        Activity activity = launch();
        int printed = 0;
        // Paths.get fails when -Dcalls is not set.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            call(activity, line);
            List<String> messages = sent();
            // printed carries over between lines, so each line prints only the messages it added.
            for (; printed < messages.size(); printed++) {
                System.out.println(messages.get(printed));
            }
        }
    }
}
