/*
 * Test helper that plays the Android system for one simulated process. A test builds one host,
 * which resets the app's static state, then uses launch() to open the launcher screen. After each
 * action it calls settle() so that started services, the main looper and IntentService loopers run
 * until the app is quiet or a condition holds. Binding and unbinding flow through the static
 * current host, and the service map keeps one instance of each service class across them. The
 * static row helpers lay out the playlist and drive its long-press menu.
 */
package com.elnolor.arianag;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import mediahost.MediaHost;

/**
 * Does what Android does for the app under Robolectric, and no more: it creates the services that
 * the app binds and hands their binders over, runs each service that the app starts (one instance
 * a service, as Android keeps it), destroys at its last unbind a service that was never started,
 * gives MediaPlayer the length of every source, and delivers what the main thread has been posted.
 */
final class AppHost
{
  /**
   * Every media source reports this length, so a track's total time shows as "0:03".
   */
  static final int TRACK_MILLIS = 3000;

  /**
   * The application that Robolectric created for this test; services are bound, started and
   * queried through it.
   */
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * The host of the running test, which ShadowBindingContext tells of each bind and unbind.
   */
  static AppHost current;

  /**
   * Keyed by service class name, with at most one live instance per class.
   */
  final Map<String, Service> services = new HashMap<>();
  /**
   * Which service each connection is bound to; binding the same connection again overwrites its
   * entry.
   */
  private final Map<ServiceConnection, String> bindings = new HashMap<>();
  /**
   * Names of services that received a start intent; these stay alive when their last connection
   * unbinds.
   */
  private final Set<String> started = new HashSet<>();
  /**
   * Counts start commands across all services, so the first start id is 1.
   */
  private int startId;

  AppHost()
  {
    // A new process: the app's broadcast manager has no receivers and no audio cache is open.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // Clears the static field "caches" so the next AudioCacheService reads its records from disk
    // rather than from an earlier test's memory.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    // Hands every MediaPlayer source the same length of TRACK_MILLIS.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    current = this;
  }

  /**
   * A bind creates the service where none runs and hands its binder over.
   */
  void bind(Intent anIntent, ServiceConnection aConnection)
  {
    String name = anIntent.getComponent().getClassName();
    bindings.put(aConnection, name);
    // service(name) creates the service on first bind. Robolectric then passes its binder to the
    // connection whenever the app binds this intent.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(anIntent, anIntent.getComponent(),
        service(name).onBind(anIntent));
  }

  /**
   * At its last unbind, a service that the app never started is destroyed.
   */
  void unbind(ServiceConnection aConnection)
  {
    // An unknown connection gives null and nothing happens. Example: with two connections bound to
    // one unstarted service, the first unbind keeps it and the second destroys it.
    String name = bindings.remove(aConnection);
    if (name != null && !started.contains(name) && !bindings.containsValue(name))
    {
      services.remove(name).onDestroy();
    }
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(String aClassName)
  {
    Service service = services.get(aClassName);
    if (service == null)
    {
      try
      {
        // Builds the service and runs onCreate. The caller's expected type must match the class,
        // because the cast is unchecked.
        service = Robolectric.buildService((Class<? extends Service>) Class.forName(aClassName)).create().get();
      }
      catch (ClassNotFoundException e)
      {
        throw new IllegalStateException(e);
      }
      services.put(aClassName, service);
    }
    return (T) service;
  }

  /**
   * Records what the app's local broadcasts with the given actions carry, from now on.
   */
  <T> List<T> record(Function<Intent, T> aRecord, String... someActions)
  {
    IntentFilter filter = new IntentFilter();
    for (String action : someActions)
    {
      filter.addAction(action);
    }
    // Robolectric's filter match requires every category on an intent to be in the filter, so
    // adding DEFAULT also admits intents that carry it; intents with no category match anyway.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    List<T> records = new ArrayList<>();
    // The receiver is never unregistered; the next host's reset of the broadcast manager's
    // instance leaves it behind.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context aContext, Intent anIntent)
      {
        records.add(aRecord.apply(anIntent));
      }
    }, filter);
    // The list fills on the main thread as broadcasts are delivered, so it changes during settle()
    // or looper idling.
    return records;
  }

  /**
   * The launcher activity as the manifest names it.
   */
  ActivityController<? extends Activity> launch() throws ClassNotFoundException
  {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
    // Takes the first activity that the package manager finds for MAIN and LAUNCHER.
    Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher,
        main.setClassName(app, launcher.getName())).setup();
    // setup() creates, starts and resumes the screen; settling then runs whatever services it
    // started or bound.
    settle();
    return controller;
  }

  /**
   * Runs the started services and delivers posted work until nothing is left.
   */
  void settle()
  {
    // The condition never holds, so this returns false after 300 ms of quiet or after five
    // seconds; callers ignore the result.
    settle(() -> false, 300);
  }

  /**
   * Until the condition holds, or nothing is left to do for a while, or five seconds have passed.
   */
  boolean settle(BooleanSupplier aCondition, int aQuietMillis)
  {
    // The five-second limit is real time, not Robolectric's clock.
    long end = System.currentTimeMillis() + 5000, quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() < end)
    {
      if (aCondition.getAsBoolean())
      {
        return true;
      }
      boolean busy = runStartedServices();
      // Started services run first, then the main looper, and then each IntentService's own
      // looper, which is read by reflection, so work that those services queued also runs.
      shadowOf(Looper.getMainLooper()).idle();
      for (Service service : services.values())
      {
        if (service instanceof IntentService)
        {
          shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
      }
      // Only started services and the main looper count as busy; a new quiet window opens whenever
      // either had work.
      if (busy || !shadowOf(Looper.getMainLooper()).isIdle())
      {
        quietSince = System.currentTimeMillis();
      }
      else if (System.currentTimeMillis() - quietSince > aQuietMillis)
      {
        return aCondition.getAsBoolean();
      }
      try
      {
        // The short real sleep gives background threads such as downloads time to progress between
        // rounds.
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
    return aCondition.getAsBoolean();
  }

  private boolean runStartedServices()
  {
    boolean ran = false;
    // Drains the queue of start intents. Each name is recorded as started before its
    // onStartCommand gets the next start id.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
    {
      started.add(intent.getComponent().getClassName());
      service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
      ran = true;
    }
    return ran;
  }

  /**
   * Starts the stand-in media host on the port that the sample playlist names, unless one runs.
   */
  static MediaHost startMediaHost()
  {
    try
    {
      // Serves the stubs/media folder on port 8765. If another process already holds the port,
      // null is returned, and callers must check for it before stopping.
      return new MediaHost(8765, new java.io.File("stubs/media")).start();
    }
    catch (BindException e)
    {
      return null;
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The list as the next frame lays it out.
   */
  static RecyclerView layOutList(Activity anActivity)
  {
    RecyclerView list = anActivity.findViewById(R.id.recycler);
    // Measures exactly at the list's current size and lays it out again, so view holders exist for
    // the rows now on screen.
    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    return list;
  }

  static View row(Activity anActivity, int anIndex)
  {
    // The index must be a row in the laid-out part of the list; otherwise there is no holder to
    // take the view from.
    return layOutList(anActivity).findViewHolderForAdapterPosition(anIndex).itemView;
  }

  /**
   * Long-presses a row and gives the entries of the menu that opens.
   */
  static ListView openRowMenu(View aRow)
  {
    // The long press must be handled. The main looper is then idled so the menu dialog is shown
    // and becomes the latest dialog.
    assertTrue(aRow.performLongClick());
    shadowOf(Looper.getMainLooper()).idle();
    return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
  }

  /**
   * The titles of a row's menu, which is closed again.
   */
  static List<String> rowMenuTitles(View aRow)
  {
    ListView entries = openRowMenu(aRow);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < entries.getAdapter().getCount(); i++)
    {
      // Each entry's title is taken as its toString().
      titles.add(entries.getAdapter().getItem(i).toString());
    }
    ShadowDialog.getLatestDialog().dismiss();
    return titles;
  }

  /**
   * Picks the entry of a row's menu with the given title.
   */
  static void pickFromRowMenu(View aRow, String aTitle)
  {
    ListView entries = openRowMenu(aRow);
    for (int i = 0; i < entries.getAdapter().getCount(); i++)
    {
      if (aTitle.equals(entries.getAdapter().getItem(i).toString()))
      {
        // Clicks the entry with a freshly built view for its position, then idles the main looper
        // so the choice's immediate work runs.
        entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    throw new AssertionError("No " + aTitle + " in the row menu");
  }
}
