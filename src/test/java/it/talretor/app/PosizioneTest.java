/*
 * Drives the Posizione plugin through Ponte, sending to a ServerPosizioni on a free loopback port
 * that knows only the token famiglia, and builds PosizioneService from the intent the plugin
 * started. Tests check what the server stored, what stato reports, the stored preferences, and
 * whether the service started or stopped. The reading helper advances the main looper, hands a
 * reading to the platform, then waits up to 10 seconds for an empty task on the service's rete
 * executor, read by reflection.
 */
package it.talretor.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Looper;

import it.talretor.server.ServerPosizioni;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PosizioneTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private ServerPosizioni server;
  private Ponte ponte;
  private ServiceController<PosizioneService> servizio;

  @Before
  public void prepara() throws Exception {
    // Port 0 picks a free port.
    server = new ServerPosizioni(0, "famiglia");
    ponte = new Ponte();
  }

  @After
  public void chiudi() {
    ponte.close();
    server.ferma();
  }

  /** Avvia with every permission granted, then the service the plugin started. */
  private JSONObject avvia(String url, String token) throws Exception {
    // Only location and notifications are granted, as this plugin prompts for nothing else.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS);
    JSONObject r = ponte.chiama("Posizione", "avvia", new JSONObject().put("url", url).put("token", token).toString());
    servizio = Robolectric.buildService(PosizioneService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    return r;
  }

  /** A fix given to the platform once the minimum update interval has passed; waits for its send. */
  private void fix(double lat, double lon, float precisione) throws Exception {
    // At 16 seconds per reading, the four readings of inviaSoloSeSpostataOPiuPrecisa span 48 s,
    // all within a minute.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    Ponte.fix(lat, lon, precisione, System.currentTimeMillis());
    ((ExecutorService) ReflectionHelpers.getField(servizio.get(), "rete")).submit(() -> {}).get(10, TimeUnit.SECONDS);
  }

  private JSONObject stato() throws Exception {
    return ponte.chiama("Posizione", "stato", "{}").getJSONObject("data");
  }

  @Test
  public void avviaChiedeIPermessiEAvviaIlServizio() throws Exception {
    // Two prompts, location then notifications; the call resolves on the second answer.
    JSONObject r = ponte.chiama("Posizione", "avvia", new JSONObject().put("url", server.url()).put("token", "famiglia").toString());
    assertNull(r);
    assertNull(ponte.rispondi(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION));
    r = ponte.rispondi(POST_NOTIFICATIONS);
    assertTrue(r.getBoolean("success"));
    assertTrue(r.getJSONObject("data").getBoolean("permesso"));
    assertTrue(r.getJSONObject("data").getBoolean("precisa"));
    assertEquals(PosizioneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals("famiglia", PosizioneService.prefs(app).getString("token", null));
  }

  @Test
  public void unaPosizioneArrivaAlServerEStatoLaMostra() throws Exception {
    // The battery level is set before the start so the sent body reports 80.
    shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    avvia(server.url(), "famiglia");
    assertEquals("Posizione condivisa con la famiglia", shadowOf(servizio.get()).getLastForegroundNotification()
        .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    fix(45.4642, 9.19, 12.4f);

    assertEquals(1, server.posizioni("famiglia").size());
    JSONObject inviata = new JSONObject(server.posizioni("famiglia").get(0));
    assertEquals(45.4642, inviata.getDouble("lat"), 1e-9);
    assertEquals(9.19, inviata.getDouble("lon"), 1e-9);
    // getInt truncates, so 12 matches the 12.4 m accuracy whether sent whole or as is.
    assertEquals(12, inviata.getInt("precisione"));
    assertEquals(80, inviata.getInt("batteria"));
    JSONObject s = stato();
    assertTrue(s.getBoolean("attivo"));
    assertTrue(s.getLong("ultimoInvio") > 0);
    assertEquals(12, s.getInt("precisione"));
    // An empty errore means the last send succeeded.
    assertEquals("", s.getString("errore"));
  }

  @Test
  public void fermaDimenticaIlToken() throws Exception {
    avvia(server.url(), "famiglia");
    JSONObject r = ponte.chiama("Posizione", "ferma", "{}").getJSONObject("data");
    assertFalse(r.getBoolean("attivo"));
    // ferma removes the stored token and stops the service.
    assertNull(PosizioneService.prefs(app).getString("token", null));
    assertEquals(PosizioneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void avviaSenzaUrlOTokenERifiutata() throws Exception {
    // A missing url or token rejects the call at once, before any prompt, so no service starts.
    assertFalse(ponte.chiama("Posizione", "avvia", "{\"url\": \"http://localhost/\"}").getBoolean("success"));
    assertFalse(ponte.chiama("Posizione", "avvia", "{\"token\": \"famiglia\"}").getBoolean("success"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void posizioneNegataRifiutaConNEGATO() throws Exception {
    ponte.chiama("Posizione", "avvia", new JSONObject().put("url", server.url()).put("token", "famiglia").toString());
    JSONObject r = ponte.rispondi();
    assertFalse(r.getBoolean("success"));
    assertEquals("NEGATO", r.getJSONObject("error").getString("code"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void inviaSoloSeSpostataOPiuPrecisa() throws Exception {
    avvia(server.url(), "famiglia");
    fix(45.4642, 9.19, 12f);
    fix(45.4643, 9.19, 8f); // 11 m away, accuracy not halved, within the minute
    assertEquals(1, server.posizioni("famiglia").size());
    // Halving is judged against the last sent reading, 12 m, not the skipped 8 m one: 5 is under
    // 12/2 = 6 but over 8/2 = 4.
    fix(45.4643, 9.19, 5f); // accuracy halved
    fix(45.4650, 9.19, 5f); // 78 m away
    assertEquals(3, server.posizioni("famiglia").size());
  }

  @Test
  public void registraGliErroriDellInvio() throws Exception {
    // Only /posizione is served, so a send to /altro gets 404, reported as server 404.
    avvia(server.url().replace("/posizione", "/altro"), "famiglia");
    fix(45.4642, 9.19, 12f);
    assertEquals("server 404", stato().getString("errore"));

    // A server made with no token and stopped at once leaves a loopback url nothing listens on.
    ServerPosizioni spento = new ServerPosizioni(0);
    spento.ferma();
    // The changed url takes effect on the next send, so the service reads it from the preferences
    // for each send.
    PosizioneService.prefs(app).edit().putString("url", spento.url()).apply();
    fix(45.4652, 9.19, 12f);
    assertEquals("rete", stato().getString("errore"));

    // An unknown token gets 401, reported as scollegato: the service forgets the token, turns
    // inactive and stops itself.
    PosizioneService.prefs(app).edit().putString("url", server.url()).putString("token", "estraneo").apply();
    fix(45.4662, 9.19, 12f);
    JSONObject s = stato();
    assertEquals("scollegato", s.getString("errore"));
    assertFalse(s.getBoolean("attivo"));
    assertNull(PosizioneService.prefs(app).getString("token", null));
    assertTrue(shadowOf(servizio.get()).isStoppedBySelf());
  }

  @Test
  public void riparteDaSoloDalleImpostazioni() throws Exception {
    // The preferences hold a url and token as a previous session would leave them, before any
    // permission is granted.
    PosizioneService.prefs(app).edit().putString("url", server.url()).putString("token", "famiglia").apply();
    PosizioneService senzaPermesso = Robolectric.buildService(PosizioneService.class).create().get();
    // A null intent is what the system passes when restarting a sticky service; lacking
    // permission, the service records errore permesso, stops itself and asks not to be restarted.
    assertEquals(Service.START_NOT_STICKY, senzaPermesso.onStartCommand(null, 0, 1));
    assertEquals("permesso", PosizioneService.prefs(app).getString("errore", null));
    assertTrue(shadowOf(senzaPermesso).isStoppedBySelf());

    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    PosizioneService riavviato = Robolectric.buildService(PosizioneService.class).create().get();
    // With permission granted the same restart resumes sharing and asks to be restarted if killed.
    assertEquals(Service.START_STICKY, riavviato.onStartCommand(null, 0, 1));
    assertTrue(stato().getBoolean("attivo"));
  }
}
