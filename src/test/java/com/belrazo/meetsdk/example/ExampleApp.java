package com.belrazo.meetsdk.example;

import android.app.Application;

/**
 * The example app's Application: the SDK is initialized with it (see {@link ExampleActivity}).
 */
public class ExampleApp extends Application {
}
