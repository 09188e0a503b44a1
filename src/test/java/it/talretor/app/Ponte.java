package it.talretor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Calls the app's plugins the way its web side does, through the bridge that MainActivity starts. */
final class Ponte implements AutoCloseable {

  private static final String DAL_NATIVO = "window.Capacitor.fromNative(";

  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  private int chiamate;

  /** Posts {callbackId, pluginId, methodName, options} to "androidBridge"; returns the answer, or null while none came. */
  JSONObject chiama(String plugin, String metodo, String opzioni) throws Exception {
    JSONObject messaggio = new JSONObject()
        .put("callbackId", "c" + ++chiamate)
        .put("pluginId", plugin)
        .put("methodName", metodo)
        .put("options", new JSONObject(opzioni));
    ((MessageHandler) web().getJavascriptInterface("androidBridge")).postMessage(messaggio.toString());
    return risposta();
  }

  /** Answers the pending permission prompt as the system does, granting only the given permissions. */
  JSONObject rispondi(String... concessi) throws Exception {
    Intent richiesta = shadowOf(activity).getNextStartedActivityForResult().intent;
    String[] nomi = richiesta.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    List<String> si = Arrays.asList(concessi);
    int[] esiti = new int[nomi.length];
    for (int i = 0; i < nomi.length; i++) {
      if (si.contains(nomi[i])) shadowOf(activity.getApplication()).grantPermissions(nomi[i]);
      esiti[i] = si.contains(nomi[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
    shadowOf(activity).receiveResult(richiesta, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nomi)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, esiti));
    return risposta();
  }

  /** The answer to the last call once the bridge's thread and the main looper are idle, or null. */
  private JSONObject risposta() throws Exception {
    CountDownLatch fatto = new CountDownLatch(1);
    activity.getBridge().execute(fatto::countDown);
    fatto.await(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    String js = web().getLastEvaluatedJavascript();
    if (js == null) return null;
    JSONObject r = new JSONObject(js.substring(DAL_NATIVO.length(), js.length() - 1));
    return r.getString("callbackId").equals("c" + chiamate) ? r : null;
  }

  /** Gives the platform's LocationManager a GPS fix taken at `tempo`, then runs the main looper. */
  static void fix(double lat, double lon, float precisione, long tempo) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(precisione);
    l.setTime(tempo);
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ShadowWebView web() {
    return shadowOf(activity.getBridge().getWebView());
  }

  @Override
  public void close() {
    controller.close();
  }
}
