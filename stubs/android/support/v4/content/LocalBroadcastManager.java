// Stand-in for the support library's LocalBroadcastManager, which no registry serves at the version
// the app uses: in-process broadcasts to receivers registered here, delivered asynchronously on the
// main thread, matched with the framework's IntentFilter.match as the real one does.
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

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler;
    private final List<ReceiverRecord> receivers = new ArrayList<>();

    private static final class ReceiverRecord {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    /** Returns the manager of the given context's application (one per application context). */
    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        synchronized (LOCK) {
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.add(new ReceiverRecord(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            for (int i = receivers.size() - 1; i >= 0; i--) {
                ReceiverRecord record = receivers.get(i);
                if (record.receiver == receiver) {
                    record.dead = true;
                    receivers.remove(i);
                }
            }
        }
    }

    /**
     * Queues the intent for every registered receiver whose filter matches it.
     * Returns true if at least one receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        String action = intent.getAction();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<ReceiverRecord> matches = new ArrayList<>();
        synchronized (receivers) {
            for (ReceiverRecord record : receivers) {
                int match = record.filter.match(action, type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) {
                    matches.add(record);
                }
            }
        }
        if (matches.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiverRecord record : matches) {
                    if (!record.dead) {
                        record.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
