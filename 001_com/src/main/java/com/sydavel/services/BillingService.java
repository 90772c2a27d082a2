/*
 * Checks with a remote billing endpoint whether the current account has bought premium, records
 * the outcome through BillingStore and pushes a result code to every client Messenger registered
 * with the bound service. Each start command runs one VerifyTask in the background, and its result
 * is delivered on completion to the clients registered at that moment. Clients join and leave by
 * sending register or unregister messages to the binder from onBind. Both the handler and the task
 * hold the service only weakly and drop their work if it is gone. isPremium reads back the stored
 * record on its own, without contacting the network.
 */
package com.sydavel.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.utils.NativeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiConstants;
import unnamed.BillingStore;
import unnamed.NetworkErrors;

public class BillingService extends Service {

  private final static String TAG = BillingService.class.getName();

  /**
   * Name of the boolean field read from the billing response; it is turned back into a String
   * before the lookup.
   */
  public static final byte[] PREMIUM_KEY = "premium".getBytes();

  /**
   * Codes 1 and 2 are understood by IncomingHandler; 0, 3, 4 and 5 are the result codes sent to
   * clients after a verification.
   */
  private static final int MESSAGE_NOT_PREMIUM = 5;
  private static final int MESSAGE_REFUSED = 4;
  private static final int MESSAGE_APPROVED = 3;
  private static final int MESSAGE_NONE = 0;
  private static final int MESSAGE_REGISTER = 1;
  private static final int MESSAGE_UNREGISTER = 2;

  /**
   * Reply Messengers of registered clients, added and removed by IncomingHandler and read and
   * pruned by VerifyTask.onPostExecute.
   */
  final ArrayList<Messenger> clients = new ArrayList<>();
  final Messenger messenger = new Messenger(new IncomingHandler(this));

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start command launches a fresh verification; START_NOT_STICKY means the service is not
    // recreated for this work if the process is killed.
    new VerifyTask(this).execute();

    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }

  /**
   * True only when the stored user equals the current account, state, expiry and creation time are
   * all present and numeric where needed, expiry is not past and not before creation, and state
   * equals the approved string. Example: created 1000, expires 5000, now 3000 passes; at now 6000
   * it fails.
   */
  public static boolean isPremium(Context context) {
    BillingStore.prepare();
    final ContentResolver cr = context.getContentResolver();
    final String account = BillingStore.getUser(cr);

    if (account == null || !account.equals(App.getAccountName()))
      return false;

    final String state = BillingStore.getState(cr);
    final String expires = BillingStore.getExpiresAt(cr);
    final String created_at = BillingStore.getCreatedAt(cr);

    if (state == null || expires == null || created_at == null)
      return false;

    try {
      final long now = System.currentTimeMillis();
      // A non-numeric stored value throws NumberFormatException, which is caught below and treated
      // as not premium.
      final long _expires = Long.valueOf(expires);

      if (_expires < now)
        return false;

      final long _created_at = Long.valueOf(created_at);

      if (_expires < _created_at)
        return false;

      return state.equals(context.getString(R.string.billing_approved));
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Handles register and unregister requests from clients and passes any other code to the default
   * Handler behaviour.
   */
  static final class IncomingHandler extends Handler {

    private final WeakReference<BillingService> serviceRef;

    IncomingHandler(BillingService service) {
      serviceRef = new WeakReference<>(service);
    }

    @Override
    public final void handleMessage(Message msg) {
      final BillingService service = serviceRef.get();

      if (service == null)
        return;

      switch (msg.what) {
        case MESSAGE_REGISTER:
          // A replyTo registered twice is stored twice and then receives each result twice, while
          // one unregister removes only one of the copies.
          service.clients.add(msg.replyTo);
          break;

        case MESSAGE_UNREGISTER:
          service.clients.remove(msg.replyTo);
          break;

        default:
          super.handleMessage(msg);
      }
    }
  }

  /**
   * Runs verifyPurchase off the main thread, then reports its code to clients only if the native
   * signature and account checks pass at completion.
   */
  static final class VerifyTask extends AsyncTask<Void, Void, Integer> {

    private final WeakReference<BillingService> serviceRef;

    VerifyTask(BillingService service) {
      serviceRef = new WeakReference<>(service);
    }

    @Override
    protected final Integer doInBackground(Void... voids) {
      return verifyPurchase();
    }

    @Override
    protected final void onPostExecute(Integer result) {
      super.onPostExecute(result);

      final BillingService service = serviceRef.get();

      if (service == null)
        return;

      BillingStore.prepare();
      final boolean signLoaded = NativeUtils.safeBoolean(NativeUtils.safeInt());
      boolean signVerified = false;
      boolean accountProvided = false;

      if (signLoaded) {
        // The runtime signature must match the one reported by the native library
        final String runtimeSign = String.valueOf(NativeUtils.safeLong());
        final String nativeSign = NativeUtils.safeString();

        signVerified = runtimeSign.equals(nativeSign);

        if (signVerified) {
          final String account = BillingStore.getUser(service.getContentResolver());
          accountProvided = account != null && account.equals(App.getAccountName());
        }
      }

      // When any check fails, clients get MESSAGE_NOT_PREMIUM even if the server approved the
      // purchase.
      if (signLoaded && signVerified && accountProvided) {
        // Walking backwards lets a dead client at index i be removed without shifting the entries
        // still to be visited.
        for (int i = service.clients.size() - 1; i >= 0; i--) {
          try {
            final Messenger messenger = service.clients.get(i);
            final Message msg = Message.obtain(null, result, 0, 0);
            msg.obj = null;
            messenger.send(msg);
          } catch (RemoteException e) {
            service.clients.remove(i);
          }
        }
      } else {
        for (int i = service.clients.size() - 1; i >= 0; i--) {
          try {
            final Messenger messenger = service.clients.get(i);
            final Message msg = Message.obtain(null, MESSAGE_NOT_PREMIUM, 0, 0);
            msg.obj = null;
            messenger.send(msg);
          } catch (RemoteException e) {
            service.clients.remove(i);
          }
        }
      }
    }

    /**
     * Yields MESSAGE_APPROVED after storing a fresh record, MESSAGE_REFUSED after clearing the
     * record, or MESSAGE_NONE when nothing could be checked or the request or JSON failed.
     */
    private Integer verifyPurchase() {
      BillingStore.prepare();

      final BillingService service = serviceRef.get();
      final String account = App.getAccountName();

      // A collected service or a null account returns MESSAGE_NONE with no request and no change
      // to the store.
      if (service != null && account != null) {
        final ContentResolver contentResolver = service.getContentResolver();

        try {
          final HashMap<String, String> values = new HashMap<>();
          final NetworkErrors networkErrors = new NetworkErrors();
          final Map<String, String> params = new HashMap<>();
          params.put("signature", String.valueOf(NativeUtils.safeLong()));
          params.put("account", App.getAccountName());
          final String response = networkErrors.request(service,
              unnamed.ApiConstants.getUrl(unnamed.ApiConstants.BILLING), params);
          final JSONObject object = new JSONObject(response);
          // A missing or non-boolean field throws JSONException, so the result is MESSAGE_NONE and
          // the stored record is left unchanged.
          final boolean purchased = object.getBoolean(new String(PREMIUM_KEY));

          if (purchased && NativeUtils.safeBoolean(NativeUtils.safeInt())) {
            values.put("user", account);
            values.put("created_at", String.valueOf(System.currentTimeMillis()));
            // Expiry is set 31449600000 ms (364 days) after the current time.
            values.put("expires_at", String.valueOf(System.currentTimeMillis() + 31449600000L));
            values.put("state", service.getString(R.string.billing_approved));
            BillingStore.save(contentResolver, values);

            return MESSAGE_APPROVED;
          }

          // A refusal, or a failed native check, overwrites all four stored fields with null, so
          // isPremium then returns false.
          values.put("user", null);
          values.put("created_at", null);
          values.put("expires_at", null);
          values.put("state", null);
          BillingStore.save(contentResolver, values);

          return MESSAGE_REFUSED;
        } catch (NetworkErrors.RequestException e) {
          // request failed, report no result
        } catch (JSONException e) {
          // malformed response, report no result
        }
      }

      return MESSAGE_NONE;
    }
  }
}
