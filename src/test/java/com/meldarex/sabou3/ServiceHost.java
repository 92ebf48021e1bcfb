package com.meldarex.sabou3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The host runner: plays Android's part for the app's services under Robolectric, as adb push and
 * am startservice would, and no more. The test command does not run it; start it with
 *   mvn -B -q test -Dtest=ServiceHost -Dsteps=example/steps.txt
 * Each line of the steps file is one step:
 *   set NAME VALUE                   later lines have ${NAME} replaced by VALUE
 *   put LOCAL_FILE NAME              copies a local file into the app's files folder as NAME
 *   start SERVICE ACTION [EXTRA...]  starts the app's service; an extra is NAME=VALUE (a string)
 *                                    or NAME:boolean=, NAME:long=, NAME:int=VALUE; an int may be
 *                                    @array/NAME, a resource of the app
 * After each start it runs every service that the code started, in order, until none is left,
 * and prints every local broadcast. Tests use it as their host too.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost extends ExternalResource {

    /**
     * Row layout: an action prefix, then names; each prefix + name becomes an action in the
     * filter. The last row has an empty prefix because its constants are whole actions.
     */
    private static final String[][] BROADCASTS = {
            {"com.example.sabou3.AudioCache.broadcast.", "DOWNLOADED", "DELETED", "DOWNLOADING",
                    "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR", "SAVED", "LOADED", "CANCELLED"},
            {"com.example.sabou3.FileDownloader.broadcast.", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "CANCELLED", "ERROR"},
            {"com.example.sabou3.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
            {"com.example.sabou3.AudioCacheSaver.broadcast.", "SAVED", "CANCELLED", "ERROR"},
            {"com.example.sabou3.AudioCacheUpdater.broadcast.", "SAVED", "CANCELLED", "ERROR"},
            {"", PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                    PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                    PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                    PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                    PlaylistManager.BROADCAST_ERROR}};

    final Application app = RuntimeEnvironment.getApplication();
    /** every local broadcast, in the order it was received */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per class name, as Android keeps one instance per service; insertion order
     * sets the order of destruction.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final PausedExecutorService executor = new PausedExecutorService();
    private boolean print;
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                StringBuilder line = new StringBuilder("BROADCAST ").append(intent.getAction());
                Bundle extras = intent.getExtras();
                // getExtras is null when there are no extras; sorting keys keeps the printout
                // stable.
                for (String key : extras!=null ? new TreeSet<>(extras.keySet()) : new TreeSet<String>()) {
                    line.append("\n    ").append(key).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        }
    };

    public ServiceHost() {
        // AsyncTasks queue on this paused executor and run only in idle().
        ShadowPausedAsyncTask.overrideExecutor(executor);
        IntentFilter filter = new IntentFilter();
        // Lets broadcasts carrying the default category match; intents with no category match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String[] group : BROADCASTS) {
            for (int i = 1; i < group.length; i++) filter.addAction(group[0] + group[i]);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Override
    protected void after() {
        // Destroys the services still running, then stops listening.
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The last broadcast with this action, or null */
    Intent last(String action) {
        // Searches from the end so the most recent match wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        return null;
    }

    /** The running instance of a service, or null */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller != null ? serviceClass.cast(controller.get()) : null;
    }

    /** Starts the service the intent names, as a caller's startService does, and runs what follows */
    void start(Intent intent) {
        app.startService(intent);
        drain();
    }

    /** Runs background work, the main looper and every service that was started, until none is left */
    void drain() {
        // A started service may start others, so this loops until the start queue is empty.
        for (Intent next; ; ) {
            idle();
            // A service that stopped itself is destroyed, as Android does
            services.values().removeIf(controller -> {
                boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
                if (stopped) controller.destroy();
                return stopped;
            });
            // Takes the next queued startService call off the queue.
            if ((next = shadowOf(app).getNextStartedService()) == null) return;
            ServiceController<? extends Service> controller = services.get(next.getComponent().getClassName());
            // Only the first start of a class creates it; later starts reuse it, so onCreate runs
            // once.
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                services.put(next.getComponent().getClassName(), controller);
            }
            // startId rises across all services and is never reused.
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    private void idle() {
        // Repeats while the executor ran tasks, since their results are posted to loopers. Loopers
        // of dead threads are skipped.
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    @Test
    public void run() throws Exception {
        // Only the steps runner prints; tests stay quiet.
        print = true;
        Map<String, String> settings = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            // Substitution runs before splitting, so a value containing spaces becomes several
            // words.
            for (Map.Entry<String, String> setting : settings.entrySet()) {
                line = line.replace("${" + setting.getKey() + "}", setting.getValue());
            }
            String[] words = line.trim().split("\\s+");
            // A blank line trims and splits to a single empty word.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("STEP " + line.trim());
            if (words[0].equals("set")) {
                // A set line with fewer than three words throws ArrayIndexOutOfBoundsException.
                settings.put(words[1], words[2]);
            } else if (words[0].equals("put")) {
                Files.copy(Paths.get(words[1]), new File(app.getFilesDir(), words[2]).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } else if (words[0].equals("start")) {
                // The service name is relative to the app's package.
                Intent intent = new Intent(words[2]).setClassName(app, "com.meldarex.sabou3." + words[1]);
                for (int i = 3; i < words.length; i++) putExtra(intent, words[i]);
                start(intent);
            } else {
                throw new IllegalArgumentException("Unknown step: " + line);
            }
        }
        // JUnit does not apply this class as a rule to itself, so cleanup is called here.
        after();
    }

    private void putExtra(Intent intent, String extra) {
        // A limit of 2 keeps any further '=' in the value; an extra with no '=' throws.
        String[] nameAndValue = extra.split("=", 2);
        String[] nameAndType = nameAndValue[0].split(":");
        String name = nameAndType[0];
        String value = nameAndValue[1];
        // With no type given, the extra is a string.
        switch (nameAndType.length > 1 ? nameAndType[1] : "string") {
            // Anything but "true", in any case, gives false.
            case "boolean": intent.putExtra(name, Boolean.parseBoolean(value)); break;
            case "long": intent.putExtra(name, Long.parseLong(value)); break;
            // substring(7) drops "@array/"; an unknown array name gives id 0.
            case "int": intent.putExtra(name, value.startsWith("@array/")
                    ? app.getResources().getIdentifier(value.substring(7), "array", app.getPackageName())
                    : Integer.parseInt(value)); break;
            default: intent.putExtra(name, value);
        }
    }
}
