/*
 * Stand-in for the phone that hosts the app, and the app's start: runs MainActivity under
 * Robolectric with the Radio and OtaDevices of this folder, answers permission requests as the
 * user does (storage allowed; location allowed unless "deny-location" is given), builds each
 * activity that the app starts on top and resumes the one below when the top one finishes, and
 * takes typed commands that do only what a finger does, printing the screen after each:
 *   tap ID | type ID TEXT | item ID N | file PATH | back | wait S | screen
 * Start: mvn -q test-compile exec:java -Dexec.args="[deny-location] DEVICE..." (DEVICE: see OtaDevice).
 */
package com.example.jackhsueh.ble_ota.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.jackhsueh.ble_ota.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

public class Phone {
    public final List<OtaDevice> devices = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Radio radio;
    private boolean denyLocation;
    private ShadowActivity.PermissionsRequest answered;

    public Phone(String... args) {
        for (String arg : args) {
            if (arg.equals("deny-location")) {
                denyLocation = true;
            } else {
                devices.add(new OtaDevice(arg));
            }
        }
        radio = new Radio(devices);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs one typed command and returns the screen after it. */
    public String run(String line) throws Exception {
        String[] words = line.trim().split(" ", 3);
        String note = "";
        switch (words[0]) {
            case "tap": {
                View view = view(words[1]);
                if (view.isEnabled()) {
                    view.performClick();
                } else {
                    note = words[1] + " is disabled\n";
                }
                break;
            }
            case "type":
                ((EditText) view(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "item": {
                View view = view(words[1]);
                int position = Integer.parseInt(words[2]);
                if (view instanceof Spinner) {
                    ((Spinner) view).setSelection(position);
                } else {
                    click((ListView) view, position);
                }
                break;
            }
            case "file":
                pick(new File(words[1]));
                break;
            case "back":
                activity().onBackPressed();
                break;
            case "wait":
                for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                     System.currentTimeMillis() < end; Thread.sleep(20)) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    settle();
                }
                break;
            case "screen":
                break;
            default:
                return "commands: tap ID | type ID TEXT | item ID N | file PATH | back | wait S | screen\n";
        }
        settle();
        return note + screen();
    }

    /** What the current screen shows: its texts and states, the latest toast and dialog. */
    public String screen() {
        if (activity() == null) {
            return "(the app has closed)\n";
        }
        StringBuilder out = new StringBuilder("== " + activity().getClass().getSimpleName() + "\n");
        describe(activity().findViewById(android.R.id.content), out);
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Lets the app's pending work run: the main looper, the radio, permission answers, activities. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        radio.listen(app);
        if (activity() == null) {
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                boolean allow = !(denyLocation && request.requestedPermissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION));
                if (allow) {
                    shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                }
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Only explicit intents are followed here. One with no component is dropped silently,
        // unlike Android, which resolves an implicit intent to a matching activity or throws
        // ActivityNotFoundException when none matches.
        for (Intent started; (started = shadowOf(activity()).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) {
                try {
                    Class<? extends Activity> next = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.peek().pause().stop();
                    stack.push(Robolectric.buildActivity(next, started).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Only the activity on top is checked for finishing, once per settle. An activity lower in
        // the stack that calls finish therefore stays on the stack, unlike Android, which destroys
        // any finishing activity.
        if (activity().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(File source) throws IOException {
        File copy = new File(Environment.getExternalStoragePublicDirectory(""), source.getName());
        copy.getParentFile().mkdirs();
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker lists the storage when it is shown: show it again now that the file is there.
        picker.dismiss();
        picker.show();
        ListView list = (ListView) find(picker.getWindow().getDecorView(), view -> view instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(copy.getName())) {
                click(list, i);
            }
        }
        View select = find(picker.getWindow().getDecorView(), view -> "select".equals(idName(view)));
        if (select.isEnabled()) {
            select.performClick();
        }
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private View view(String idName) {
        View view = find(activity().findViewById(android.R.id.content), candidate -> idName.equals(idName(candidate)));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on this screen");
        }
        return view;
    }

    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String label = idName(view) == null ? "  " : "  " + idName(view) + ": ";
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append(label).append("row ").append(i).append(": ").append(texts(list.getAdapter().getView(i, null, list))).append('\n');
            }
        } else if (view instanceof Spinner) {
            out.append(label).append(((Spinner) view).getSelectedItem()).append('\n');
        } else if (view instanceof TextView) {
            out.append(label).append(((TextView) view).getText().toString().replace("\r\n", " | "));
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
            out.append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        find(view, child -> {
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                out.append(out.length() == 0 ? "" : " ").append(((TextView) child).getText());
            }
            return false;
        });
        return out.toString();
    }

    private static String idName(View view) {
        return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
    }

    public static void main(String[] args) {
        System.setProperty("phone.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session that main runs inside Robolectric: stdin's commands until it ends or the app closes. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            String args = System.getProperty("phone.args");
            Phone phone = new Phone(args.isEmpty() ? new String[0] : args.split("\n"));
            System.out.print(phone.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; phone.activity() != null && (line = in.readLine()) != null; ) {
                try {
                    System.out.print(line.isBlank() ? "" : "> " + line + "\n" + phone.run(line));
                } catch (RuntimeException e) {
                    System.out.println("error: " + e.getMessage());
                }
            }
        }
    }
}
