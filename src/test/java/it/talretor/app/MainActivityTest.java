/*
 * Checks that MainActivity starts a Capacitor bridge holding the Posizione and Corsa plugins and
 * loading the bundled page, and that every generated R id resolves to the resource its field
 * names.
 */
package it.talretor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void avviaIlBridgeConEntrambiIPlugin() throws Exception {
    try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
      assertNotNull(c.get().getBridge().getPlugin("Posizione"));
      assertNotNull(c.get().getBridge().getPlugin("Corsa"));
      assertEquals("http://localhost", shadowOf(c.get().getBridge().getWebView()).getLastLoadedUrl());
      // open throws when the page is not packaged, failing the test.
      c.get().getAssets().open("public/index.html").close();
    }
  }

  @Test
  public void ogniIdDiRNominaLaSuaRisorsa() throws Exception {
    Resources risorse = RuntimeEnvironment.getApplication().getResources();
    for (Class<?> tipo : R.class.getDeclaredClasses()) {
      for (Field campo : tipo.getDeclaredFields()) {
        // R fields are static, so no instance is needed.
        int id = campo.getInt(null);
        assertEquals("it.talretor.app", risorse.getResourcePackageName(id));
        assertEquals(tipo.getSimpleName(), risorse.getResourceTypeName(id));
        // Entry names may hold dots where R fields have underscores, e.g. an entry Theme.App
        // becomes field Theme_App.
        assertEquals(campo.getName(), risorse.getResourceEntryName(id).replace('.', '_'));
      }
    }
  }
}
