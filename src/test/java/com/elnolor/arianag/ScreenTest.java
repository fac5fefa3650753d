/*
 * Base for screen tests: before each test it starts the media host, launches the app's activity
 * through AppHost and keeps the controller and activity for subclasses; after each test it stops
 * whatever media host is still held.
 */
package com.elnolor.arianag;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import mediahost.MediaHost;

/**
 * A test of the launched screen, with the stand-in media host that the sample playlist names.
 */
public abstract class ScreenTest
{
  protected MediaHost mediaHost;
  protected AppHost host;
  protected ActivityController<Audio485337> controller;
  protected Audio485337 activity;

  @Before
  @SuppressWarnings("unchecked")
  public void launchScreen() throws Exception
  {
    mediaHost = AppHost.startMediaHost();
    host = new AppHost();
    controller = (ActivityController<Audio485337>) host.launch();
    activity = controller.get();
  }

  @After
  public void stopMediaHost()
  {
    // Null when a subclass has stopped and cleared it, as TrackInfoTest.serveStatus does before
    // taking the port for its own server.
    if (mediaHost != null)
    {
      mediaHost.stop();
    }
  }
}
