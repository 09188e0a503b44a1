package it.talretor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registrazione libera di una corsa in un servizio in primo piano, con
 * notifica fissa e cronometro. Se il processo viene ucciso il servizio riparte
 * (START_STICKY); la durata e' sempre calcolata dai tempi salvati nelle
 * preferenze.
 *
 * Precisione del tracciato: ogni punto deve avere un'accuratezza dichiarata
 * entro soglia, deve spostarsi oltre il rumore e non essere un salto a
 * velocita' impossibile. I punti accettati finiscono nel file del percorso e
 * la loro distanza si somma al totale.
 *
 * Passi: dal contapassi del telefono si somma la differenza fra una lettura e
 * la precedente, tranne durante la pausa o se il contatore e' tornato
 * indietro. Senza sensore i passi restano non disponibili (-1).
 */
public class CorsaService extends Service implements SensorEventListener {

  /**
   * The plugin opens this same preferences file and the same points file. Both classes depend on
   * these names and keys.
   */
  static final String PREFS = "gii_corsa";
  static final String FILE_PUNTI = "corsa_punti.txt";
  /**
   * The same ID on every startForeground call replaces the existing notification instead of adding
   * a second one.
   */
  static final int ID_NOTIFICA = 4202;
  static final String CANALE = "corsa";

  // precisione attesa del fix: oltre i 30 m il punto e' rumore
  static final float PRECISIONE_MAX_M = 30f;
  // tratto minimo da accumulare: sotto e' rumore
  static final float SPOSTAMENTO_MIN_M = 5f;
  // velocita' impossibile: 12 m/s = 43 km/h
  static final float VELOCITA_MAX_MS = 12f;

  private final LocationCallback callback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult risultato) {
      // One result can hold several fixes in a batch. Each one goes through the filters in order.
      for (Location l : risultato.getLocations()) gestisci(l);
    }
  };
  private FusedLocationProviderClient client;
  private SensorManager sensori;
  /**
   * This is kept in memory only. After the process is recreated, the first fix starts a new
   * reference and adds no distance.
   */
  private Location ultimo;

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static File filePunti(Context c) {
    return new File(c.getFilesDir(), FILE_PUNTI);
  }

  /** Durata = accumulato ai blocchi delle pause + (se attiva) tempo dall'ultima
   *  ripresa. */
  static long durataMs(SharedPreferences p) {
    long accumulato = p.getLong("accumulato_ms", 0);
    if (p.getBoolean("attiva", false) && !p.getBoolean("in_pausa", false)) {
      // If ripresa_alle is missing, the default "now" adds 0. For example, accumulato 60000 with a
      // resume 30 s ago gives 90000.
      accumulato += System.currentTimeMillis()
        - p.getLong("ripresa_alle", System.currentTimeMillis());
    }
    return accumulato;
  }

  /** Legge i punti del file dalla riga "da" in poi; la riga "-" restituisce
   *  null (stacca il tracciato). */
  static List<double[]> leggiPunti(Context c, int da) {
    List<double[]> punti = new ArrayList<>();
    File f = filePunti(c);
    if (!f.exists()) return punti;
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      String riga;
      int i = 0;
      while ((riga = r.readLine()) != null) {
        // Skipped lines include markers and malformed lines, matching how righe is counted.
        if (i++ < da) continue;
        if (riga.equals("-")) {
          punti.add(null); // pausa: il tracciato si stacca
          continue;
        }
        String[] parti = riga.split(",");
        // Lines without exactly two fields are skipped. A number that fails to parse ends the
        // read, and the points read so far are returned.
        if (parti.length == 2) {
          punti.add(new double[] {
            Double.parseDouble(parti[0]),
            Double.parseDouble(parti[1])
          });
        }
      }
    } catch (Exception ignora) {}
    return punti;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences p = prefs(this);
    // senza una registrazione attiva il servizio si ferma subito
    if (!p.getBoolean("attiva", false)) {
      stopSelf();
      // With no active session the system should not recreate the service, for example after ferma
      // or annulla.
      return START_NOT_STICKY;
    }

    // This runs on every start, since startForegroundService requires startForeground soon after.
    // pausa and riprendi rely on this to refresh the notification text.
    avviaInPrimoPiano();

    // GPS: la richiesta si registra una sola volta per istanza
    if (client == null) {
      client = LocationServices.getFusedLocationProviderClient(this);
      LocationRequest richiesta = new LocationRequest.Builder(
          Priority.PRIORITY_HIGH_ACCURACY,
          2000
        )
        .setMinUpdateIntervalMillis(1000)
        .build();
      try {
        client.requestLocationUpdates(richiesta, callback, Looper.getMainLooper());
      } catch (SecurityException e) {
        // The error is stored for stato to report. The service keeps running without location
        // updates.
        p.edit().putString("errore", "permesso").apply();
      }
    }

    // passi: senza contapassi restano non disponibili
    if (sensori == null) {
      sensori = (SensorManager) getSystemService(SENSOR_SERVICE);
      // TYPE_STEP_COUNTER is cumulative since boot, so only differences between readings are used.
      Sensor step = sensori == null
        ? null
        : sensori.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
      boolean ok = step != null
        && sensori.registerListener(this, step, SensorManager.SENSOR_DELAY_NORMAL);
      // Steps are set to -1 even when the permission was granted, if there is no sensor or it
      // cannot be registered.
      if (!ok) p.edit().putInt("passi", -1).apply();
    }

    return START_STICKY; // se il sistema ci uccide, riparte
  }

  private void avviaInPrimoPiano() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel canale = new NotificationChannel(
        CANALE, "Corsa libera", NotificationManager.IMPORTANCE_LOW
      );
      canale.setDescription("Avviso fisso mentre gii life registra la corsa");
      nm.createNotificationChannel(canale);
    }

    SharedPreferences p = prefs(this);
    boolean pausa = p.getBoolean("in_pausa", false);
    Intent apri = new Intent(this, MainActivity.class);
    PendingIntent pi = PendingIntent.getActivity(
      this, 0, apri, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );

    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANALE)
      .setSmallIcon(R.drawable.ic_stat_gii)
      .setColor(0xFF16A34A)
      .setContentTitle(pausa ? "Corsa in pausa" : "Corsa in corso")
      .setContentText("Tocca per aprire gii life e fermare la corsa.")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(pi);

    if (!pausa) {
      // cronometro nativo che si autoaggiorna (zero eventi dall'app)
      b.setUsesChronometer(true)
        .setWhen(System.currentTimeMillis() - durataMs(p))
        .setShowWhen(true);
    }

    Notification n = b.build();
    // From API 29 the foreground service type has to be passed here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(ID_NOTIFICA, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(ID_NOTIFICA, n);
    }
  }

  private void gestisci(Location l) {
    SharedPreferences p = prefs(this);
    // This check comes before ultimo is updated, so a position from the pause never becomes the
    // reference point.
    if (p.getBoolean("in_pausa", false)) return; // in pausa i punti si ignorano

    // fix senza accuratezza o troppo impreciso: niente tracciato ne' metri
    if (!l.hasAccuracy() || l.getAccuracy() > PRECISIONE_MAX_M) return;

    // dopo una pausa la posizione di ripresa non e' continua col vecchio: si
    // riparte a contare senza collegare il tratto
    if (p.getBoolean("nuovo_tratto", false)) {
      ultimo = null;
      p.edit().remove("nuovo_tratto").apply();
    }

    if (ultimo != null) {
      float metri = ultimo.distanceTo(l);
      // The floor of 1 s avoids dividing by zero or by a tiny interval. For example, 15 m in 0.5 s
      // counts as 15 m/s, which is above 12 and rejected.
      float secondi = Math.max((l.getTime() - ultimo.getTime()) / 1000f, 1f);
      // sotto soglia e' rumore di fondo; oltre e' una velocita' impossibile
      if (metri < SPOSTAMENTO_MIN_M || metri / secondi > VELOCITA_MAX_MS) return;
      p.edit().putFloat("distanza_m", p.getFloat("distanza_m", 0f) + metri).apply();
    }
    ultimo = l;

    // tracciato a piena precisione, una riga per punto
    try (FileWriter w = new FileWriter(filePunti(this), true)) {
      w.write(String.format(Locale.US, "%.6f,%.6f\n", l.getLatitude(), l.getLongitude()));
    } catch (Exception ignora) {}
    p.edit()
      .putInt("righe", p.getInt("righe", 0) + 1)
      .putString("ultimo", String.format(Locale.US, "%.6f,%.6f", l.getLatitude(), l.getLongitude()))
      .apply();
  }

  @Override
  public void onSensorChanged(SensorEvent e) {
    SharedPreferences p = prefs(this);
    long valore = (long) e.values[0];
    // A value of -1 means there has been no reading yet in this session. The first reading only
    // sets the baseline.
    long precedente = p.getLong("contatore", -1L);
    // The counter is stored even while paused, so steps taken during a pause are never added
    // later.
    SharedPreferences.Editor ed = p.edit().putLong("contatore", valore);
    // A counter that went backwards, for example after a reboot, adds nothing and only resets the
    // baseline. Steps marked -1 stay -1.
    if (precedente >= 0 && valore >= precedente
        && !p.getBoolean("in_pausa", false) && p.getInt("passi", 0) >= 0) {
      ed.putInt("passi", p.getInt("passi", 0) + (int) (valore - precedente));
    }
    ed.apply();
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  @Override
  public void onDestroy() {
    if (client != null) client.removeLocationUpdates(callback);
    if (sensori != null) sensori.unregisterListener(this);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
