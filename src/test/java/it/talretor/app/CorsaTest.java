/*
 * Drives the Corsa plugin through Ponte as the web page would, then builds CorsaService from the
 * intent the plugin started and feeds it simulated GPS readings and step-counter events. Results
 * come back as the JSON of the plugin's methods and as the foreground notification's title. Each
 * test gets a new Ponte, and avvia must run before chiamaERiavvia or titolo, which use the service
 * it builds.
 */
package it.talretor.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CorsaTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private Ponte ponte;
  private ServiceController<CorsaService> servizio;
  /**
   * Timestamp of the latest simulated reading: it starts at wall-clock time and each reading adds
   * its gap, so readings 2 then 10 seconds apart carry ora+2000 and ora+12000 ms.
   */
  private long ora = System.currentTimeMillis();

  @Before
  public void prepara() {
    ponte = new Ponte();
  }

  @After
  public void chiudi() {
    ponte.close();
  }

  /**
   * Unwraps the answer's data, so use it only once permissions are granted: while a prompt is
   * pending ponte.chiama returns null and this throws.
   */
  private JSONObject chiama(String metodo, String opzioni) throws Exception {
    return ponte.chiama("Corsa", metodo, opzioni).getJSONObject("data");
  }

  /** Avvia with every permission granted, then the service the plugin started. */
  private JSONObject avvia() throws Exception {
    // Granting all four permissions first lets avvia resolve at once, with no prompt to answer.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACTIVITY_RECOGNITION, POST_NOTIFICATIONS);
    JSONObject r = chiama("avvia", "{}");
    // Robolectric only records the plugin's start request, so the service is built from that
    // intent and given onCreate and a first onStartCommand with start id 1.
    servizio = Robolectric.buildService(CorsaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    return r;
  }

  /** Pausa and riprendi start the service again, which refreshes its notification. */
  private JSONObject chiamaERiavvia(String metodo) throws Exception {
    JSONObject r = chiama(metodo, "{}");
    // withIntent hands over the intent that pausa or riprendi started, so the next onStartCommand,
    // start id 2, runs with it.
    servizio.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    return r;
  }

  /** A fix given to the platform `secondi` after the previous one. */
  private void fix(double lat, double lon, float precisione, int secondi) {
    // Advancing the looper first keeps the device clock as far ahead as the reading's timestamp.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondi));
    Ponte.fix(lat, lon, precisione, ora += secondi * 1000L);
  }

  private String titolo() {
    return shadowOf(servizio.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  @Test
  public void avviaChiedeIPermessiEAvviaUnaSessione() throws Exception {
    // With nothing granted, avvia prompts three times in turn: the two location permissions, then
    // activity recognition, then notifications; only the last answer resolves the call, so the
    // earlier ones return null.
    assertNull(ponte.chiama("Corsa", "avvia", "{}"));
    assertNull(ponte.rispondi(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION));
    assertNull(ponte.rispondi(ACTIVITY_RECOGNITION));
    JSONObject r = ponte.rispondi(POST_NOTIFICATIONS).getJSONObject("data");
    assertTrue(r.getBoolean("attiva"));
    assertFalse(r.getBoolean("inPausa"));
    assertEquals(0, r.getInt("passi"));
    assertEquals(0, r.getJSONArray("punti").length());

    servizio = Robolectric.buildService(CorsaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    assertEquals("Corsa in corso", titolo());
    assertTrue(shadowOf(servizio.get()).getLastForegroundNotification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
  }

  @Test
  public void iFixDiventanoPuntiEDistanza() throws Exception {
    avvia();
    fix(45.4600, 9.19, 5f, 2);
    fix(45.4605, 9.19, 5f, 10);
    JSONObject s = chiama("stato", "{}");
    // 0.0005 degrees of latitude is about 55.6 m, as one degree spans about 111.2 km; the first
    // reading adds no distance.
    assertEquals(55.6, s.getDouble("distanzaM"), 0.5);
    JSONArray punti = s.getJSONArray("punti");
    assertEquals(2, punti.length());
    assertEquals(45.4605, punti.getJSONArray(1).getDouble(0), 1e-6);
    assertEquals(9.19, punti.getJSONArray(1).getDouble(1), 1e-6);
  }

  @Test
  public void iFixFuoriSogliaSonoScartati() throws Exception {
    avvia();
    fix(45.4600, 9.19, 5f, 2);
    fix(45.4620, 9.19, 5f, 10); // 222 m in 10 s
    fix(45.4605, 9.19, 31f, 10); // accuracy over 30 m
    fix(45.46002, 9.19, 5f, 10); // 2 m away
    assertEquals(1, chiama("stato", "{}").getJSONArray("punti").length());
    fix(45.4602, 9.19, 5f, 10);
    // Distance runs from the one kept point at 45.4600: 0.0002 degrees is about 22.2 m, so the
    // rejected readings did not move the reference.
    assertEquals(22.2, chiama("stato", "{}").getDouble("distanzaM"), 0.5);
  }

  @Test
  public void pausaFermaIlCronometroERiprendiApreUnTratto() throws Exception {
    avvia();
    fix(45.4600, 9.19, 5f, 2);
    JSONObject inPausa = chiamaERiavvia("pausa");
    assertTrue(inPausa.getBoolean("inPausa"));
    assertEquals("Corsa in pausa", titolo());
    fix(45.4605, 9.19, 5f, 10); // ignored while paused
    // The looper moved on 10 seconds, yet the duration still equals the one reported when pausing.
    assertEquals(inPausa.getLong("durataMs"), chiama("stato", "{}").getLong("durataMs"));

    assertFalse(chiamaERiavvia("riprendi").getBoolean("inPausa"));
    assertEquals("Corsa in corso", titolo());
    fix(45.4700, 9.19, 5f, 10);
    JSONObject s = chiama("stato", "{}");
    // The null marks the break between the stretches before and after the pause; the reading taken
    // while paused is absent.
    assertEquals("[[45.46,9.19],null,[45.47,9.19]]", s.getJSONArray("punti").toString());
    // The two points are about 1.1 km apart, yet no distance is added across the break.
    assertEquals(0, s.getDouble("distanzaM"), 0);
    assertTrue(s.getLong("durataMs") >= inPausa.getLong("durataMs"));
  }

  @Test
  public void statoDaRestituisceSoloLeRigheSeguenti() throws Exception {
    avvia();
    fix(45.4600, 9.19, 5f, 2);
    fix(45.4605, 9.19, 5f, 10);
    fix(45.4610, 9.19, 5f, 10);
    // da 2 skips rows 0 and 1, so only the third point comes back, and the reply echoes da.
    JSONObject s = chiama("stato", "{\"da\": 2}");
    assertEquals(2, s.getInt("da"));
    assertEquals("[[45.461,9.19]]", s.getJSONArray("punti").toString());
  }

  @Test
  public void fermaRestituisceLaSessioneEPulisce() throws Exception {
    avvia();
    fix(45.4600, 9.19, 5f, 2);
    // ferma replies with the finished session as it stood, still marked attiva and now with an end
    // time; afterwards stato is empty and the service has been stopped.
    JSONObject r = chiama("ferma", "{}");
    assertTrue(r.getBoolean("attiva"));
    assertTrue(r.getLong("fine") >= r.getLong("inizio"));
    assertEquals(1, r.getJSONArray("punti").length());

    JSONObject s = chiama("stato", "{}");
    assertFalse(s.getBoolean("attiva"));
    assertEquals(0, s.getJSONArray("punti").length());
    assertEquals(CorsaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void annullaRestituisceLoStatoVuoto() throws Exception {
    avvia();
    fix(45.4600, 9.19, 5f, 2);
    JSONObject r = chiama("annulla", "{}");
    assertFalse(r.getBoolean("attiva"));
    assertEquals(0, r.getLong("inizio"));
    assertEquals(0, r.getJSONArray("punti").length());
    assertFalse(CorsaService.filePunti(app).exists());
  }

  @Test
  public void avviaMentreAttivaSiRicollegaSenzaAzzerare() throws Exception {
    long inizio = avvia().getLong("inizio");
    fix(45.4600, 9.19, 5f, 2);
    JSONObject r = chiama("avvia", "{}");
    assertEquals(inizio, r.getLong("inizio"));
    assertEquals(1, r.getJSONArray("punti").length());
  }

  @Test
  public void posizioneNegataRifiutaConNEGATO() throws Exception {
    // rispondi with no names denies the location prompt, so the call fails with NEGATO, no service
    // starts and the stored attiva flag stays false.
    ponte.chiama("Corsa", "avvia", "{}");
    JSONObject r = ponte.rispondi();
    assertEquals("NEGATO", r.getJSONObject("error").getString("code"));
    assertNull(shadowOf(app).getNextStartedService());
    assertFalse(CorsaService.prefs(app).getBoolean("attiva", false));
  }

  @Test
  public void senzaPermessoDeiPassiRegistraConPassiNull() throws Exception {
    ponte.chiama("Corsa", "avvia", "{}");
    ponte.rispondi(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    ponte.rispondi();
    JSONObject r = ponte.rispondi(POST_NOTIFICATIONS).getJSONObject("data");
    assertTrue(r.getBoolean("attiva"));
    assertTrue(r.isNull("passi"));
  }

  @Test
  public void iPassiSommanoLeDifferenzeFraLetture() throws Exception {
    avvia(); // no step counter on this device
    assertTrue(chiama("stato", "{}").isNull("passi"));
    // annulla and destroy clear the first session and service, so the second avvia starts fresh
    // with a step counter registered.
    chiama("annulla", "{}");
    servizio.destroy();

    SensorManager sensori = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    Sensor contapassi = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    shadowOf(sensori).addSensor(contapassi);
    avvia();
    for (float contatore : new float[] {1000, 1010}) {
      shadowOf(sensori).sendSensorEventToListeners(SensorEventBuilder.newBuilder(contapassi, new float[] {contatore}).build());
    }
    chiamaERiavvia("pausa");
    shadowOf(sensori).sendSensorEventToListeners(SensorEventBuilder.newBuilder(contapassi, new float[] {1030}).build());
    chiamaERiavvia("riprendi");
    for (float contatore : new float[] {1035, 5, 8}) { // the counter went back: a reboot
      shadowOf(sensori).sendSensorEventToListeners(SensorEventBuilder.newBuilder(contapassi, new float[] {contatore}).build());
    }
    // 18 = 10 for 1000 to 1010, nothing for 1030 during the pause, 5 for 1030 to 1035, nothing for
    // the drop to 5, then 3 for 5 to 8: the first reading only sets the base, each later one
    // counts its rise over the previous, and a paused or lower reading just becomes the new base.
    assertEquals(18, chiama("stato", "{}").getInt("passi"));
  }
}
