package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Application;

/**
 * The application base. It sets up no push service; AndromoApplication does the app's start work.
 */
public class AirBopApplication extends Application {
}
