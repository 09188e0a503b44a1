package it.talretor.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.FileWriter;
import java.util.List;

/**
 * Registrazione di una corsa libera: avvia, mette in pausa, riprende e ferma
 * il servizio in primo piano, e restituisce durata, distanza, passi e i punti
 * del percorso registrati sul dispositivo.
 *
 * I passi si contano solo con il permesso di riconoscimento dell'attivita'
 * (da Android 10); senza, la registrazione parte comunque e i passi restano
 * non disponibili.
 */
@CapacitorPlugin(
  name = "Corsa",
  permissions = {
    @Permission(alias = "posizione", strings = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
    }),
    @Permission(alias = "passi", strings = {
      Manifest.permission.ACTIVITY_RECOGNITION
    }),
    @Permission(alias = "notifiche", strings = {
      Manifest.permission.POST_NOTIFICATIONS
    })
  }
)
public class CorsaPlugin extends Plugin {

  /** Avvio di una nuova registrazione: chiede i permessi, resetta e parte. */
  @PluginMethod
  public void avvia(PluginCall call) {
    // Location is asked for first. If it is refused, dopoPosizione rejects the call and nothing is
    // reset or started.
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
    // The activity recognition runtime permission exists only from API 29. Whatever the user
    // answers, dopoPassi still runs, so a refusal only turns step counting off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && getPermissionState("passi") != PermissionState.GRANTED) {
      // Anche senza, la registrazione parte, ma senza contare i passi
      requestPermissionForAlias("passi", call, "dopoPassi");
      return;
    }
    dopoPassi(call);
  }

  @PermissionCallback
  private void dopoPassi(PluginCall call) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. The callback goes on to parti
    // whatever the answer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifiche") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifiche", call, "parti");
      return;
    }
    parti(call);
  }

  @PermissionCallback
  private void parti(PluginCall call) {
    SharedPreferences p = CorsaService.prefs(getContext());
    // Se una sessione e' gia' in corso (es. dopo un riavvio dell'app), non si
    // tocca: si ricollega soltanto
    if (!p.getBoolean("attiva", false)) {
      // Registrazione nuova: via il percorso e le preferenze della precedente
      CorsaService.filePunti(getContext()).delete();
      // Both timestamps get the same value, so durataMs starts at zero. For example, 10 s later it
      // returns 0 + (now − ora) = 10000.
      long ora = System.currentTimeMillis();
      // Below API 29 no runtime permission is needed, so steps are counted. A value of -1 marks
      // steps as unavailable, and stato sends it as null.
      boolean contapassi = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
          || getPermissionState("passi") == PermissionState.GRANTED;
      // clear() also drops accumulato_ms, distanza_m, righe, in_pausa and contatore. The first
      // step reading of the new session then only sets the baseline.
      p.edit()
        .clear()
        .putBoolean("attiva", true)
        .putLong("inizio", ora)
        .putLong("ripresa_alle", ora)
        .putInt("passi", contapassi ? 0 : -1)
        .apply();
    }
    // The service is started when reconnecting as well. This rebuilds its notification, and it
    // restarts GPS and the step sensor if the process had died.
    avviaServizio();
    call.resolve(stato(0));
  }

  private void avviaServizio() {
    ContextCompat.startForegroundService(
      getContext(),
      new Intent(getContext(), CorsaService.class)
    );
  }

  @PluginMethod
  public void pausa(PluginCall call) {
    SharedPreferences p = CorsaService.prefs(getContext());
    // This runs only while active and running. A second pause is a no-op and does not overwrite
    // the frozen total.
    if (p.getBoolean("attiva", false) && !p.getBoolean("in_pausa", false)) {
      // Blocco il totale maturato fino alla pausa
      p.edit()
        .putLong("accumulato_ms", CorsaService.durataMs(p))
        .putBoolean("in_pausa", true)
        .apply();
      avviaServizio(); // aggiorna la notifica fissa ("in pausa")
    }
    // "da" lets the caller fetch only file lines it has not read yet. The default of 0 returns the
    // whole path.
    call.resolve(stato(call.getInt("da", 0)));
  }

  @PluginMethod
  public void riprendi(PluginCall call) {
    SharedPreferences p = CorsaService.prefs(getContext());
    if (p.getBoolean("attiva", false) && p.getBoolean("in_pausa", false)) {
      // "-" segna il punto di ripresa: il tracciato si spezza (niente segmento
      // lungo la pausa)
      try (FileWriter w = new FileWriter(CorsaService.filePunti(getContext()), true)) {
        // The "-" marker is a file line too, so righe is also bumped by one. This keeps it equal
        // to the number of lines used for "da" offsets.
        w.write("-\n");
      } catch (Exception ignora) {}
      // Il cronometro riparte da ora e il prossimo punto apre un tratto nuovo
      p.edit()
        .putBoolean("in_pausa", false)
        .putLong("ripresa_alle", System.currentTimeMillis())
        .putBoolean("nuovo_tratto", true)
        .putInt("righe", p.getInt("righe", 0) + 1)
        .apply();
      // A restart turns the notification back to running, with its chronometer.
      avviaServizio();
    }
    call.resolve(stato(call.getInt("da", 0)));
  }

  @PluginMethod
  public void stato(PluginCall call) {
    call.resolve(stato(call.getInt("da", 0)));
  }

  /** Chiude la registrazione e pulisce tutto. */
  @PluginMethod
  public void ferma(PluginCall call) {
    SharedPreferences p = CorsaService.prefs(getContext());
    // The snapshot must be taken before the preferences are cleared and the file deleted.
    // Otherwise the caller would get an empty session.
    JSObject r = stato(0); // foto completa dei dati ancora vivi, da consegnare al JS
    r.put("fine", System.currentTimeMillis());
    getContext().stopService(new Intent(getContext(), CorsaService.class));
    // Once "attiva" is cleared, a restarted service stops itself at once.
    p.edit().clear().apply();
    CorsaService.filePunti(getContext()).delete();
    call.resolve(r);
  }

  /** Scarta la registrazione senza salvare nulla. */
  @PluginMethod
  public void annulla(PluginCall call) {
    getContext().stopService(new Intent(getContext(), CorsaService.class));
    CorsaService.prefs(getContext()).edit().clear().apply();
    CorsaService.filePunti(getContext()).delete();
    // The state returned here is already the empty one.
    call.resolve(stato(0));
  }

  /** Riepilogo di sessione; il percorso dalla riga "da" del file in poi. */
  private JSObject stato(int da) {
    SharedPreferences p = CorsaService.prefs(getContext());
    JSObject r = new JSObject();
    r.put("attiva", p.getBoolean("attiva", false));
    r.put("inPausa", p.getBoolean("in_pausa", false));
    r.put("inizio", p.getLong("inizio", 0));
    r.put("durataMs", CorsaService.durataMs(p));
    r.put("distanzaM", p.getFloat("distanza_m", 0));
    int passi = p.getInt("passi", -1);
    if (passi >= 0) r.put("passi", passi); else r.put("passi", JSObject.NULL);
    r.put("errore", p.getString("errore", ""));
    // "da" counts every file line, including "-" markers. An offset past the end gives an empty
    // list.
    List<double[]> punti = CorsaService.leggiPunti(getContext(), da);
    JSArray lista = new JSArray();
    for (double[] pt : punti) {
      if (pt == null) {
        lista.put(JSObject.NULL); // stacca il tracciato: c'e' stata una pausa
      } else {
        JSArray coppia = new JSArray();
        // JSArray.put(double) declares a checked JSONException, so it needs the catch.
        try {
          coppia.put(pt[0]);
          coppia.put(pt[1]);
        } catch (Exception ignora) {}
        lista.put(coppia);
      }
    }
    r.put("punti", lista);
    r.put("da", da);
    return r;
  }
}
