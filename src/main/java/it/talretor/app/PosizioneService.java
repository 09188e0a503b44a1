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
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Servizio in primo piano per la condivisione posizione (Android).
 *
 * Campionamento GPS ad alta precisione e invio al server solo in
 * movimento, con precisione nettamente migliore o a intervalli regolari.
 * Gira anche a schermo spento.
 *
 * La configurazione (server, token) resta in SharedPreferences così il
 * servizio può ripartire da solo (START_STICKY) senza l'app aperta.
 */
public class PosizioneService extends Service {

    static final String PREFS = "gii_posizione";
    static final String CANALE = "posizione";
    static final int ID_NOTIFICA = 4201;

    static final long INTERVALLO_MS = 60_000;
    static final long INTERVALLO_MIN_MS = 15_000;
    static final float SPOSTAMENTO_MIN_M = 25f;

    private FusedLocationProviderClient client;
    private final ExecutorService rete = Executors.newSingleThreadExecutor();

    private Location inviata; // ultima posizione accettata al server
    private long ultimoInvio;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences p = prefs(this);

        // Senza configurazione salvata (mai abilitata, oppure scollegata)
        // non c'è nulla da fare.
        if (p.getString("token", null) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Servizio in primo piano: serve l'avviso fisso nella tendina (Android)
        avviaInPrimoPiano();

        // Registers only once; later start commands just refresh the notification and the state.
        if (client == null) {
            client = LocationServices.getFusedLocationProviderClient(this);

            LocationRequest richiesta =
                new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVALLO_MS)
                    .setMinUpdateIntervalMillis(INTERVALLO_MIN_MS)
                    .setWaitForAccurateLocation(true) // scarta il primo fix grossolano
                    .build();

            try {
                // The callback runs on the main looper, so inviata and ultimoInvio are only
                // touched from the main thread.
                client.requestLocationUpdates(richiesta, callback, Looper.getMainLooper());
            } catch (SecurityException e) {
                // Permesso mancante o revocato mentre girava
                p.edit().putString("errore", "permesso").putBoolean("attivo", false).apply();
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Each successful start clears the previous error.
        p.edit().putBoolean("attivo", true).remove("errore").apply();
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Mostra la notifica fissa (richiesta dal servizio in primo piano). */
    private void avviaInPrimoPiano() {
        NotificationManager man = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canale = new NotificationChannel(
                CANALE, "Posizione condivisa", NotificationManager.IMPORTANCE_LOW);
            canale.setDescription(
                "Avviso fisso mentre gii life condivide la posizione con la famiglia");
            man.createNotificationChannel(canale);
        }

        Intent apri = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code.
        PendingIntent pi = PendingIntent.getActivity(
            this, 0, apri, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(this, CANALE)
            .setSmallIcon(R.drawable.ic_stat_gii)
            .setColor(0xFF5585B5)
            .setContentTitle("Posizione condivisa con la famiglia")
            .setContentText("gii life invia la tua posizione alla tua famiglia.")
            .setOngoing(true)
            .setContentIntent(pi)
            .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q onward the location type is passed so the service can receive location while
            // in the foreground.
            startForeground(ID_NOTIFICA, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(ID_NOTIFICA, n);
        }
    }

    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult risultato) {
            Location l = risultato.getLastLocation();
            if (l != null) gestisci(l);
        }
    };

    /** Decide se la posizione vale l'invio. */
    private void gestisci(Location l) {
        long ora = System.currentTimeMillis();
        // The first fix always counts as moved; after that, moved means at least 50 m from the
        // last accepted position.
        boolean spostato = inviata == null || inviata.distanceTo(l) >= 50f;
        // Precision must at least halve: if the last sent had 40 m accuracy, the new one must be
        // under 20 m.
        boolean migliore = inviata != null && l.getAccuracy() < inviata.getAccuracy() / 2f;

        // Inviamo se: si è mossa, migliora netto, o si raggiunge l'intervallo
        // regolare di insistenza anche se ferma.
        if (!spostato && !migliore && ora - ultimoInvio < INTERVALLO_MS - 5000) return;

        // Updated before the send result is known, so a failed send is not repeated until the next
        // trigger.
        inviata = l;
        ultimoInvio = ora;
        // The single thread keeps sends in order, one at a time, off the main looper.
        rete.execute(() -> invia(l));
    }

    /** Invia la posizione al server in un thread secondario. */
    private void invia(Location l) {
        SharedPreferences p = prefs(this);
        String url = p.getString("url", null);
        String token = p.getString("token", null);
        if (url == null || token == null) return;

        HttpURLConnection c = null;
        try {
            JSONObject dati = new JSONObject();
            dati.put("lat", l.getLatitude());
            dati.put("lon", l.getLongitude());
            dati.put("precisione", Math.round(l.getAccuracy()));
            int batteria = batteria();
            if (batteria >= 0) dati.put("batteria", batteria);

            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + token);

            try (OutputStream o = c.getOutputStream()) {
                o.write(dati.toString().getBytes(StandardCharsets.UTF_8));
            }

            int codice = c.getResponseCode();
            SharedPreferences.Editor e = p.edit();
            // Removing the token means a sticky restart stops immediately at the token check in
            // onStartCommand.
            if (codice == 401) {
                // Scollegato da profilo: fermati e dimentica la configurazione
                e.remove("token").putBoolean("attivo", false)
                 .putString("errore", "scollegato").apply();
                stopSelf();
            } else {
                e.putLong("ultimo_invio", System.currentTimeMillis())
                 .putInt("precisione", Math.round(l.getAccuracy()))
                 .putString("errore", codice < 300 ? "" : "server " + codice)
                 .apply();
            }
        } catch (Exception e) {
            // Rete assente o server giù: segniamo l'errore e riproveremo
            // all'invio successivo.
            p.edit().putString("errore", "rete").apply();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Livello batteria 0–100 (-1 se non disponibile). */
    private int batteria() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        return bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    @Override
    public void onDestroy() {
        // Stops new fixes first so nothing new is queued; shutdown still lets sends already queued
        // finish.
        if (client != null) client.removeLocationUpdates(callback);
        prefs(this).edit().putBoolean("attivo", false).apply();
        rete.shutdown();
        super.onDestroy();
    }
}
