package it.talretor.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void avviaIlBridgeConEntrambiIPlugin() {
    try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
      assertNotNull(c.get().getBridge().getPlugin("Posizione"));
      assertNotNull(c.get().getBridge().getPlugin("Corsa"));
    }
  }
}
