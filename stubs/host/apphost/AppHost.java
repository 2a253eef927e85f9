/*
 * The host glue: the app runs in Robolectric, and this does the host's part, what the Android
 * system and the person at the screen would do. It starts the activities and services the app
 * asks for (the launcher activity that the manifest names first), closes finished activities and
 * resumes the one below, runs the main thread, and reads the screen (views, dialogs, toasts,
 * notifications, intents for other apps) and acts on it (type, click, menu, back, long press,
 * pickers). A process start clears the app's static state, as a new process has it.
 * AppHostConsole drives it from a console; the tests drive it from code.
 */
package apphost;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    public static final String PACKAGE = "ru.zenrenix.tmtaxicaller.id0811";
    private static final long TIMEOUT_MS = 30000;

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApplication = shadowOf(mApplication);
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<String, Service> mServices = new HashMap<String, Service>();
    private final List<Intent> mExternalIntents = new ArrayList<Intent>();
    private final Set<Notification> mNotificationsSeen = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
    private final StringBuilder mEvents = new StringBuilder();
    private int mToastsSeen = 0;
    private int mServiceStarts = 0;

    /** A new process of the app, started from the launcher activity that the manifest names. */
    public static AppHost launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE));
    }

    /** A new process of the app, started with the given intent. */
    public static AppHost launch(Intent intent) {
        resetProcess();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppHost host = new AppHost();
        host.open(intent);
        host.pump();
        return host;
    }

    /**
     * The user closes the app and starts it again: a new process of the app starts from its
     * launcher activity in this host; the app's data (its preferences) stays.
     */
    public void restart() {
        mStack.clear();
        mServices.clear();
        resetProcess();
        open(mApplication.getPackageManager().getLaunchIntentForPackage(PACKAGE));
        pump();
    }

    /** Points the app's settings at the server stand-in, as typed on the test settings screen. */
    public static void setServer(String address, int port) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_address", address).putString("server_port", String.valueOf(port)).commit();
    }

    /**
     * The end of the app's process: the threads running the app's code end. Each is ended while
     * it sleeps, where it holds nothing; threads that are busy (a request under way) are waited
     * for, up to a few seconds, and what they hand to the main thread runs.
     */
    @SuppressWarnings("deprecation")
    public static void endProcess() {
        long deadline = System.currentTimeMillis() + 5000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < deadline) {
            busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] stack = thread.getValue();
                if (thread.getKey() == Thread.currentThread() || !Arrays.stream(stack).anyMatch(
                        frame -> frame.getClassName().startsWith(PACKAGE + "."))) continue;
                if (stack.length > 0 && stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().equals("sleep")) {
                    thread.getKey().setUncaughtExceptionHandler((ended, death) -> { });
                    thread.getKey().stop();
                } else {
                    busy = true;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A new process: the old one ends, with its notifications and its requests for the device's
     * position, and the app's static fields are as a new process has them; each class's static
     * initializer runs again on a fresh copy of the class, whose values the fields take, final
     * maps and lists included.
     */
    @SuppressWarnings("unchecked")
    static void resetProcess() {
        endProcess();
        Application application = RuntimeEnvironment.getApplication();
        ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener listener : shadowOf(locations).getLocationUpdateListeners()) locations.removeUpdates(listener);
        ClassLoader loader = AppHost.class.getClassLoader();
        try {
            String folder = PACKAGE.replace('.', '/');
            for (String name : new File(loader.getResource(folder + "/BuildConfig.class").toURI()).getParentFile().list()) {
                if (!name.endsWith(".class") || name.startsWith("R.") || name.startsWith("R$")) continue;
                String className = PACKAGE + "." + name.substring(0, name.length() - 6);
                Class<?> fresh = null;
                for (Field field : Class.forName(className, true, loader).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (Modifier.isFinal(modifiers) && !(value instanceof Map || value instanceof Collection)) continue;
                    if (fresh == null)
                        try (InputStream in = loader.getResourceAsStream(folder + "/" + name)) {
                            fresh = new FreshLoader(loader).define(className, in.readAllBytes());
                        }
                    Field freshField = fresh.getDeclaredField(field.getName());
                    freshField.setAccessible(true);
                    Object freshValue = freshField.get(null);
                    if (value instanceof Map && Modifier.isFinal(modifiers)) {
                        ((Map<?, ?>) value).clear();
                        ((Map<Object, Object>) value).putAll((Map<?, ?>) freshValue);
                    } else if (value instanceof Collection && Modifier.isFinal(modifiers)) {
                        ((Collection<?>) value).clear();
                        ((Collection<Object>) value).addAll((Collection<?>) freshValue);
                    } else {
                        field.set(null, freshValue);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class FreshLoader extends ClassLoader {
        FreshLoader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    // ---------------------------------------------------------------- the system's part

    /** Runs the main thread and starts, closes and resumes what the app asked for, until all is done. */
    public void pump() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (!step()) return;
        }
    }

    private boolean step() {
        Intent activityIntent = mShadowApplication.getNextStartedActivity();
        if (activityIntent != null) {
            open(activityIntent);
            return true;
        }
        Intent serviceIntent = mShadowApplication.getNextStartedService();
        if (serviceIntent != null) {
            startService(serviceIntent);
            return true;
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            if (controller.get().isFinishing()) {
                boolean top = i == mStack.size() - 1;
                if (top) controller.pause().stop();
                controller.destroy();
                mStack.remove(i);
                if (top && !mStack.isEmpty()) mStack.get(mStack.size() - 1).restart().resume();
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(PACKAGE)) {
            mExternalIntents.add(intent);
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null && text.contains("STACK_TRACE="))
                throw new IllegalStateException("the app crashed; its crash report:\n" + text);
            mEvents.append("opens another app: ").append(describe(intent)).append('\n');
            return;
        }
        try {
            ActivityController<? extends Activity> previous = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            if (previous != null) previous.pause();
            mStack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(component.getClassName()), intent).setup());
            if (previous != null) previous.stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = mServices.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(name, service);
        }
        service.onStartCommand(intent, 0, ++mServiceStarts);
    }

    /** Lets time pass (the main thread's and the real one) until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for " + what + "; the screen:\n" + screen());
            sleep(50);
        }
    }

    /** Waits until the screen, or what happened since the last look, shows the text. */
    public void waitForText(final String text) {
        final StringBuilder seen = new StringBuilder();
        waitFor("\"" + text + "\"", () -> seen.append(screen()).indexOf(text) >= 0);
    }

    /** Lets the given real time pass, running the app meanwhile. */
    public void sleep(long milliseconds) {
        long end = System.currentTimeMillis() + milliseconds;
        do {
            pump();
            try {
                Thread.sleep(Math.min(20, Math.max(0, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The device's position, as its GPS reports it. */
    public void location(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        pump();
    }

    // ---------------------------------------------------------------- what is on the screen

    public Activity activity() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    public List<Intent> externalIntents() {
        return mExternalIntents;
    }

    /** The dialog showing over the top activity, or null. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && ownerOf(dialog.getContext()) == activity()) return dialog;
        }
        return null;
    }

    private static Context ownerOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    /**
     * The shown view with this id name (the app's, then the platform's), or else with this text or
     * hint; "key#2" is the second such view from the top.
     */
    public View find(String key) {
        int hash = key.lastIndexOf('#');
        int index = hash > 0 && key.substring(hash + 1).matches("\\d+") ? Integer.parseInt(key.substring(hash + 1)) - 1 : 0;
        String name = index > 0 || key.endsWith("#1") ? key.substring(0, hash) : key;
        View root = root();
        for (int match = 0; match < 3; match++) {
            List<View> found = new ArrayList<View>();
            collect(root, name, match, found);
            if (found.size() > index) return found.get(index);
        }
        throw new AssertionError("no view '" + key + "' on the screen:\n" + screen());
    }

    /** Shown views matching by id name (match 0), by the whole text or hint (1) or by a part of it (2). */
    private void collect(View view, String key, int match, List<View> found) {
        if (!view.isShown()) return;
        List<CharSequence> values = new ArrayList<CharSequence>();
        if (match == 0) {
            if (view.getId() > 0) values.add(idName(view));
        } else {
            if (view instanceof TextView) {
                values.add(((TextView) view).getText());
                values.add(((TextView) view).getHint());
            }
            values.add(view.getContentDescription());
        }
        for (CharSequence value : values)
            if (value != null && (match == 2 ? value.toString().contains(key) : value.toString().trim().equals(key))) {
                found.add(view);
                break;
            }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), key, match, found);
    }

    public String text(String key) {
        return ((TextView) find(key)).getText().toString();
    }

    /** What the screen shows, one view a line, then what happened since the last look. */
    public String screen() {
        pump();
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        if (activity == null) return "(the app has no screen open)\n" + events();
        out.append("== ").append(activity.getClass().getSimpleName()).append(" «").append(activity.getTitle()).append("»\n");
        if (dialog() != null) out.append("-- dialog\n");
        describe(root(), out, true);
        return out.append(events()).toString();
    }

    private String events() {
        List<Toast> toasts = mShadowApplication.getShownToasts();
        for (; mToastsSeen < toasts.size(); mToastsSeen++)
            mEvents.append("toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(mToastsSeen)), "text")).append('\n');
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (mNotificationsSeen.add(notification))
                mEvents.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                        .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        String events = mEvents.toString();
        mEvents.setLength(0);
        return events;
    }

    private void describe(View view, StringBuilder out, boolean attached) {
        if (attached ? !view.isShown() : view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 && view.getResources() != null ? idName(view) : "";
        if (view instanceof MapView) {
            MapController map = ((MapView) view).getMapController();
            out.append(String.format(Locale.US, "map %s: centre %.5f, %.5f, zoom %.0f", id, map.getMapCenter().getLat(),
                    map.getMapCenter().getLon(), map.getZoomCurrent()));
            for (Overlay overlay : map.getOverlayManager().getOverlays())
                for (OverlayItem item : overlay.getOverlayItems())
                    out.append(String.format(Locale.US, "; mark at %.5f, %.5f", item.getGeoPoint().getLat(), item.getGeoPoint().getLon()));
            out.append('\n');
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            out.append("list ").append(id).append(':');
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder item = new StringBuilder();
                describe(adapter.getView(i, null, (ViewGroup) view), item, false);
                out.append("\n   ").append(i + 1).append(") ").append(item.toString().trim().replace("\n", " | "));
            }
            out.append('\n');
            return;
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(view.getClass().getSimpleName()).append(' ').append(id).append(": \"").append(text.getText()).append('"');
            if (view instanceof EditText && text.getHint() != null) out.append(" (hint \"").append(text.getHint()).append("\")");
            if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            if (text.getError() != null) out.append(" ERROR \"").append(text.getError()).append('"');
            if (!view.isEnabled()) out.append(" (disabled)");
            out.append('\n');
        } else if (view instanceof TabHost) {
            StringBuilder current = new StringBuilder();
            describe(shadowOf((TabHost) view).getCurrentTabSpec() == null ? new View(view.getContext())
                    : shadowOf(shadowOf((TabHost) view).getCurrentTabSpec()).getIndicatorAsView(), current, false);
            out.append("tabs ").append(id).append(", current: ").append(current.toString().trim()).append('\n');
        } else if (view instanceof ImageView && !id.isEmpty()) {
            out.append("image ").append(id).append('\n');
        } else if (view instanceof DatePicker) {
            DatePicker date = (DatePicker) view;
            out.append(String.format(Locale.US, "date %s: %04d-%02d-%02d%n", id, date.getYear(), date.getMonth() + 1, date.getDayOfMonth()));
            return;
        } else if (view instanceof TimePicker) {
            TimePicker time = (TimePicker) view;
            out.append(String.format(Locale.US, "time %s: %02d:%02d%n", id, time.getHour(), time.getMinute()));
            return;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out, attached);
    }

    private static String idName(View view) {
        return idName(view, view.getId());
    }

    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) out.append(' ').append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                out.append(", ").append(key.replace("android.intent.extra.", "")).append('=')
                        .append(value instanceof String[] ? String.join(",", (String[]) value) : value);
            }
        return out.toString();
    }

    // ---------------------------------------------------------------- the person's part

    public void type(String key, String text) {
        EditText edit = (EditText) find(key);
        if (!edit.isEnabled()) throw new AssertionError("'" + key + "' does not take input");
        edit.requestFocus();
        edit.getText().clear();
        for (char c : text.toCharArray()) edit.getText().append(c);
        pump();
    }

    /**
     * A tap on the view, which goes to it or its nearest clickable parent; on a list item that
     * does not take taps itself, the list's item click; on a tab, the tab's selection.
     */
    public void click(String key) {
        for (View view = find(key); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            ViewParent parent = view.getParent();
            if (view.isClickable()) {
                view.performClick();
            } else if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else if (parent instanceof TabHost) {
                // Robolectric's TabHost keeps the tab indicators itself and does not wire their taps
                for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(shadowOf((TabHost) parent), "tabSpecs"))
                    if (shadowOf(spec).getIndicatorAsView() == view) ((TabHost) parent).setCurrentTabByTag(spec.getTag());
            } else {
                continue;
            }
            pump();
            return;
        }
        throw new AssertionError("'" + key + "' takes no taps");
    }

    /** The top activity's options menu: the items' titles, or the item with this id name or title chosen. */
    public List<String> menu(String key) {
        Activity activity = activity();
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            titles.add(item.getTitle().toString());
            if (key != null && item.isVisible()
                    && (key.equals(item.getTitle().toString()) || key.equals(idName(activity.getWindow().getDecorView(), item.getItemId())))) {
                menu.performIdentifierAction(item.getItemId(), 0);
                pump();
                return titles;
            }
        }
        if (key != null) throw new AssertionError("no menu item '" + key + "' in " + titles);
        return titles;
    }

    private static String idName(View anyView, int id) {
        try {
            return anyView.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The action bar's home (up) button. */
    public void up() {
        activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        pump();
    }

    /** The screen turns: the system recreates the top activity, with its fragments and dialogs. */
    public void rotate() {
        mStack.get(mStack.size() - 1).recreate();
        pump();
    }

    /** The back button: cancels a dialog that can be cancelled, else goes to the activity. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else activity().onBackPressed();
        pump();
    }

    /** A long press at a point of the view, in pixels from its top left corner. */
    public void longPress(String key, float x, float y) {
        View view = find(key);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        pump();
    }

    /** Sets a date picker to "yyyy-mm-dd" or a time picker to "hh:mm". */
    public void pick(String key, String value) {
        View view = find(key);
        String[] parts = value.split("[-:]");
        if (view instanceof DatePicker)
            ((DatePicker) view).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        else {
            ((TimePicker) view).setHour(Integer.parseInt(parts[0]));
            ((TimePicker) view).setMinute(Integer.parseInt(parts[1]));
        }
        pump();
    }

    // ---------------------------------------------------------------- the console

    static final String HELP = "Commands: show | type <view> <text> | click <view> | menu [<item>] | up | back"
            + " | longpress <view> <x> <y> | pick <view> <yyyy-mm-dd or hh:mm> | location <latitude> <longitude>"
            + " | rotate | wait <seconds> | restart | quit\n"
            + "A view is named by its id (as in the layouts) or by the text or hint it shows; name#2 is the second one.\n"
            + "location: the device's GPS reports that position. restart: the app is closed and started again, its data kept.";

    /**
     * Reads commands, acts on them and prints the screen after each, until quit or the input
     * ends; the app goes on running while the console waits.
     */
    public void console(final BufferedReader in, PrintStream out) throws Exception {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null;) lines.add(line);
            } catch (IOException e) {
                // the input ended
            }
            lines.add("quit");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        out.println(HELP);
        sleep(2000);
        out.print(screen());
        while (true) {
            String line = lines.poll();
            if (line == null) {
                sleep(100);
                continue;
            }
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                case "quit":
                    return;
                case "show":
                case "":
                    break;
                case "type":
                    int space = rest.indexOf(' ');
                    type(space < 0 ? rest : rest.substring(0, space), space < 0 ? "" : rest.substring(space + 1));
                    break;
                case "click":
                    click(rest);
                    break;
                case "menu":
                    List<String> titles = menu(rest.isEmpty() ? null : rest);
                    if (rest.isEmpty()) out.println("menu: " + String.join(" | ", titles));
                    break;
                case "up":
                    up();
                    break;
                case "back":
                    back();
                    break;
                case "longpress":
                    String[] args = rest.split("\\s+");
                    longPress(args[0], Float.parseFloat(args[1]), Float.parseFloat(args[2]));
                    break;
                case "pick":
                    String[] pickArgs = rest.split("\\s+");
                    pick(pickArgs[0], pickArgs[1]);
                    break;
                case "location":
                    String[] point = rest.split("\\s+");
                    location(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
                    break;
                case "rotate":
                    rotate();
                    break;
                case "restart":
                    restart();
                    break;
                case "wait":
                    sleep((long) (Double.parseDouble(rest) * 1000));
                    break;
                default:
                    out.println(HELP);
                    continue;
                }
                sleep(500);
            } catch (RuntimeException | AssertionError e) {
                out.println("! " + e.getMessage());
            }
            out.print(screen());
        }
    }
}
