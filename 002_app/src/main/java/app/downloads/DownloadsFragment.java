/*
 * Shows the download queue in a searchable list and talks to DownloadService through a pair of
 * Messengers. onCreate starts the service, and onActivityCreated builds the adapter, subscribes
 * QueueObserver to GuideViewModel.channels and binds the service. On connection the fragment
 * registers its replyMessenger; onDestroy unregisters and unbinds through unbindDownloadService.
 * Replies reach ReplyHandler, which either unbinds or updates the progress of the row whose hash
 * matches. The bound flag and serviceMessenger are the shared state that decide whether messages
 * can be sent and whether unbinding is still due.
 */
package app.downloads;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eldabex.AppUtils;
import app.library.QueueRepository;
import app.library.TimedItem;
import app.viewmodel.GuideViewModel;
import app.ui.list.RecyclerListFragment;

import com.sydavel.android.R;
import com.sydavel.downloader.DownloadService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class DownloadsFragment extends RecyclerListFragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, DownloadQueueAdapter.QueueActionListener, PopupMenu.OnMenuItemClickListener {
    public static final String TAG = DownloadsFragment.class.getName();

    /**
     * Created in onActivityCreated; QueueObserver fills it and ReplyHandler reads its items and
     * recyclerView, so both rely on it being set first.
     */
    public DownloadQueueAdapter queueAdapter;
    /**
     * Set in onAttach only when the context is an Activity, and cleared in onDestroy after
     * unbinding; unbindDownloadService needs it to call unbindService.
     */
    public Activity activity;
    public SearchView searchView;
    /**
     * Last filter text sent to the adapter, null while the search box is empty; onQueryTextChange
     * compares against it to skip repeated filtering.
     */
    public String query;

    public boolean darkMode;
    /**
     * Adapter position that the delete action in onMenuItemClick acts on; it must hold the row of
     * the open popup before a menu click arrives.
     */
    public int menuPosition;

    /**
     * True from onServiceConnected until unbindDownloadService has called unbindService, so
     * unbinding happens at most once per binding.
     */
    public boolean bound;
    /**
     * Sent as replyTo with every message so the service can answer; its handler holds the fragment
     * only weakly.
     */
    public final Messenger replyMessenger = new Messenger(new ReplyHandler(this));
    /**
     * Null until connected and again after onServiceDisconnected; each later send checks it for
     * null first.
     */
    public Messenger serviceMessenger = null;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // bound is set before the registration send so that unbindDownloadService, called on
            // failure, actually unbinds.
            bound = true;
            serviceMessenger = new Messenger(iBinder);

            try {
                // 1: register as a client of the service
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // Registering failed, so drop the connection again
                unbindDownloadService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays in place, so bound is kept and unbindDownloadService still
            // unbinds; onServiceConnected runs again if the service restarts.
            serviceMessenger = null;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs first because every following line uses list.
        ensureList();

        queueAdapter = new DownloadQueueAdapter(activity, list, this, darkMode);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.setAdapter(queueAdapter);

        GuideViewModel model = new ViewModelProvider(this).get(GuideViewModel.class);
        // Each change of channels reaches QueueObserver, which replaces the adapter items and
        // filter source; the observer follows the view lifecycle, so it stops when the view is
        // destroyed.
        model.channels.observe(getViewLifecycleOwner(), new QueueObserver(this));

        // Binding needs the Activity from onAttach; BIND_AUTO_CREATE creates the service if it is
        // not running, and the binding is released in onDestroy.
        if (activity != null) {
            Intent intent = new Intent(activity, DownloadService.class);
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity)
            activity = ((Activity) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context != null)
            darkMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.sydavel.android.preferences.display.darkmode", false);

        // Starting the service as well as binding it keeps the service running after this fragment
        // unbinds.
        Intent intent = new Intent(activity, DownloadService.class);
        activity.startService(intent);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.action_search);
        searchView = ((SearchView) item.getActionView());
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setSuggestionsAdapter(null);
        searchView.setSearchableInfo(null);
    }

    @Override
    public void onDestroy() {
        // Unbinding comes before activity is cleared, because unbindDownloadService needs activity
        // to call unbindService.
        unbindDownloadService();
        activity = null;

        super.onDestroy();
    }

    /**
     * Unregisters replyMessenger, then unbinds. Called from onDestroy, after a failed registration
     * and when the service sends message 2. A failed send is ignored so unbinding still happens;
     * if activity is already null, nothing is unbound and bound stays true.
     */
    public final void unbindDownloadService() {
        if (!bound) return;
        try {
            // 2: unregister from the service
            final Message msg = Message.obtain(null, 2);
            msg.replyTo = replyMessenger;
            if (serviceMessenger != null)
                serviceMessenger.send(msg);
        } catch (RemoteException ignored) {
        }

        if (activity != null) {
            activity.unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyIcon(R.drawable.ic_other_cloud);
        setEmptyText(R.string.empty_queue);
    }

    @Override
    public boolean onClose() {
        // Clearing the text resets the box, and filter(null) is the same call onQueryTextChange
        // makes for an empty query, so the adapter gets no filter text.
        if (!TextUtils.isEmpty(searchView.getQuery()))
            searchView.setQuery(null, true);

        queueAdapter.getFilter().filter(null);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Empty text becomes null so an empty box and a cleared box compare equal. Example: with
        // "a" stored, clearing the box stores null and filters with null; a second empty change
        // then returns early because both are null.
        query = TextUtils.isEmpty(query) ? null : query;
        if (this.query == null && query == null)
            return true;

        if (this.query != null && this.query.equals(query))
            return true;

        this.query = query;
        queueAdapter.getFilter().filter(this.query);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled; filtering already happens as the text
        // changes.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.delete) {
            TimedItem item = queueAdapter.getItem(menuPosition);
            if (item != null) {
                // 3: remove the item from the service's queue
                final Message msg = Message.obtain(null, 3, menuPosition, item.getId());
                msg.replyTo = replyMessenger;
                try {
                    if (serviceMessenger != null)
                        serviceMessenger.send(msg);
                } catch (RemoteException ignored) {
                }

                // The repository removal runs whether or not the service is connected or the send
                // succeeded.
                QueueRepository.getInstance().removeFromQueue(item.getId());
            }

            return true;
        }

        return false;
    }

    /**
     * Handles the service's replies on the Looper of the thread that created the fragment; the
     * WeakReference lets a destroyed fragment be collected, after which replies are dropped.
     */
    public static class ReplyHandler extends Handler {
        public final WeakReference<DownloadsFragment> fragmentRef;

        public ReplyHandler(@NonNull DownloadsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            final DownloadsFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            switch (msg.what) {
                // Message 2 from the service makes the fragment unbind.
                case 2:
                    fragment.unbindDownloadService();
                    break;
                case 9:
                    // Download progress: update the row of the matching item
                    final HashMap<String, String> queryMap = AppUtils.parseQuery((String) msg.obj);
                    DownloadQueueAdapter adapter = fragment.queueAdapter;
                    Objects.requireNonNull(adapter);
                    String hash = queryMap.get("hash");
                    List items = adapter.items;
                    if (items != null) {
                        // Takes the index of the first item with the same hash; with no match,
                        // position stays -1 and no row is touched. A row off screen has no view
                        // holder, so its update is skipped.
                        int position = -1;
                        Iterator iterator = items.iterator();
                        while (iterator.hasNext()) {
                            TimedItem item = (TimedItem) iterator.next();
                            if (item.getHash().equals(hash)) {
                                position = adapter.items.indexOf(item);
                                break;
                            }
                        }

                        RecyclerView.ViewHolder holder = position < 0 ? null : adapter.recyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            View itemView = holder.itemView;
                            String progress = queryMap.get("progress");
                            ProgressBar progressBar = itemView.findViewById(R.id.progressbar);
                            TextView progressText = itemView.findViewById(R.id.progress);
                            if (progressText != null && progressBar != null) {
                                // progress must be an integer string: the bar takes it as a number
                                // and the text adds a percent sign, so "42" shows as 42%.
                                progressBar.setProgress(Integer.valueOf(progress));
                                progressText.setText(String.format("%s%%", progress));
                            }
                        }
                    }
                    break;
                default:
                    // Any other code goes to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }
}
