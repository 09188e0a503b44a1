package it.talretor.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Condivisione di posizione: salva url e token nelle preferenze dell'app e
 * avvia il servizio in primo piano che li legge da li'. Il token non passa da
 * un intent.
 */
@CapacitorPlugin(
  name = "Posizione",
  permissions = {
    @Permission(alias = "posizione", strings = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
    }),
    @Permission(alias = "notifiche", strings = {
      Manifest.permission.POST_NOTIFICATIONS
    })
  }
)
public class PosizionePlugin extends Plugin {

  @PluginMethod
  public void avvia(PluginCall call) {
    String url = call.getString("url");
    String token = call.getString("token");
    if (url == null || token == null) {
      call.reject("Servono url e token");
      return;
    }

    // url and token are saved before the permission check. They stay stored even if the call is
    // then rejected.
    PosizioneService.prefs(getContext())
      .edit()
      .putString("url", url)
      .putString("token", token)
      .apply();

    if (getPermissionState("posizione") != PermissionState.GRANTED) {
      requestPermissionForAlias("posizione", call, "dopoPosizione");
      return;
    }
    dopoPosizione(call);
  }

  @PermissionCallback
  private void dopoPosizione(PluginCall call) {
    if (getPermissionState("posizione") != PermissionState.GRANTED) {
      call.reject("Permesso della posizione negato", "NEGATO");
      return;
    }
    // La notifica fissa si vede solo col permesso concesso. Anche senza il
    // servizio parte comunque: chiederla non deve poter spegnere la condivisione.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifiche") != PermissionState.GRANTED) {
      // dopoNotifiche calls parti whatever the answer, so a refusal never stops sharing.
      requestPermissionForAlias("notifiche", call, "dopoNotifiche");
      return;
    }
    parti(call);
  }

  @PermissionCallback
  private void dopoNotifiche(PluginCall call) {
    parti(call);
  }

  private void parti(PluginCall call) {
    ContextCompat.startForegroundService(
      getContext(),
      new Intent(getContext(), PosizioneService.class)
    );
    call.resolve(stato());
  }

  /** Ferma la condivisione e cancella il token. */
  @PluginMethod
  public void ferma(PluginCall call) {
    // Via il token; url resta nelle preferenze
    PosizioneService.prefs(getContext())
      .edit()
      .remove("token")
      .putBoolean("attivo", false)
      .apply();
    getContext().stopService(new Intent(getContext(), PosizioneService.class));
    call.resolve(stato());
  }

  /** A che punto siamo. */
  @PluginMethod
  public void stato(PluginCall call) {
    call.resolve(stato());
  }

  private JSObject stato() {
    SharedPreferences p = PosizioneService.prefs(getContext());
    JSObject r = new JSObject();
    // Both the flag and a token are required. After ferma it is false at once, because the token
    // has been removed.
    r.put("attivo", p.getBoolean("attivo", false) && p.getString("token", null) != null);
    r.put("ultimoInvio", p.getLong("ultimo_invio", 0));
    r.put("precisione", p.getInt("precisione", 0));
    r.put("errore", p.getString("errore", ""));
    r.put("permesso", getPermissionState("posizione") == PermissionState.GRANTED);
    // Fine location is checked on its own, since the alias can be granted with only coarse
    // location.
    r.put(
      "precisa",
      ContextCompat.checkSelfPermission(
        getContext(),
        Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED
    );
    return r;
  }
}
