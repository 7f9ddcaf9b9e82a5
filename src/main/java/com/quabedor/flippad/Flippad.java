package com.quabedor.flippad;

import android.app.Application;

/**
 * Application class named by the manifest.
 */
public class Flippad extends Application {
}
