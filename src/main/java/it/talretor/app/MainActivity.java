package it.talretor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Punto d'ingresso dell'app: registra i plugin propri prima che il bridge si
 * avvii.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which starts the bridge.
    registerPlugin(PosizionePlugin.class);
    registerPlugin(CorsaPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
