/*
 * Stand-in for the support library's LocalBroadcastManager: broadcasts that stay inside the app.
 * A sent intent goes to every registered receiver whose filter matches it; onReceive runs later
 * on the main thread, so services may send from their worker threads.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static final String TAG = "LocalBroadcastManager";

    private static final Object lock = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        // Set on unregister, so a broadcast already posted skips this receiver
        volatile boolean removed;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * One manager per application; a new application (as in a new test) gets a new one.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();

        synchronized (lock) {
            if (instance == null || instance.appContext != appContext) {
                instance = new LocalBroadcastManager(appContext);
            }

            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);

                if (registration.receiver == receiver) {
                    registration.removed = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Returns true when at least one receiver matched; the deliveries are posted to the main
     * looper in registration order.
     */
    public boolean sendBroadcast(final Intent intent) {
        String action = intent.getAction();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> targets = new ArrayList<>();

        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(action, type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), TAG) >= 0) {
                    targets.add(registration);
                }
            }
        }

        if (targets.isEmpty()) {
            return false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : targets) {
                    if (!registration.removed) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });

        return true;
    }
}
