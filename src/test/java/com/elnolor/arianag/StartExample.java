/*
 * A run rather than a check, since nothing is asserted: it launches the app through AppHost and
 * waits for it to settle. It then prints the visible texts of the window and saves a PNG of it,
 * stopping the media host only when this run started one.
 */
package com.elnolor.arianag;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mediahost.MediaHost;

/**
 * Starts the app under Robolectric: launches the launcher activity from the manifest, prints the
 * texts that the screen shows and writes a picture of it to target/start-screen.png. The sample
 * playlist's feed, file and stream come from the stand-in media host, started here unless one
 * already runs on port 8765.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample
{
  @Test
  public void start() throws Exception
  {
    MediaHost mediaHost = AppHost.startMediaHost();
    AppHost host = new AppHost();
    Activity activity = host.launch().get();
    // Lets pending work finish before the screen is read, so the printed texts and the picture
    // show the settled state.
    host.settle();

    View screen = activity.getWindow().getDecorView();
    System.out.println("Screen: " + activity.getTitle());
    printTexts(screen, "  ");

    // NATIVE graphics mode makes draw paint real pixels; the bitmap takes the decor view's
    // laid-out size, and createBitmap throws if either side is zero.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // The path is relative to the working directory, and FileOutputStream throws if the target
    // folder doesn't exist.
    File file = new File("target/start-screen.png");
    try (FileOutputStream out = new FileOutputStream(file))
    {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: " + file.getAbsolutePath());
    if (mediaHost != null)
    {
      mediaHost.stop();
    }
  }

  private static void printTexts(View aView, String anIndent)
  {
    // A hidden or gone view is skipped together with all its children.
    if (aView.getVisibility() != View.VISIBLE)
    {
      return;
    }
    // A TextView with text is printed as is; otherwise an ImageView shows its content description
    // in brackets. Every child gets the same indent, so the output is flat, not nested.
    if (aView instanceof TextView && ((TextView) aView).getText().length() > 0)
    {
      System.out.println(anIndent + ((TextView) aView).getText());
    }
    else if (aView instanceof ImageView && aView.getContentDescription() != null)
    {
      System.out.println(anIndent + "[" + aView.getContentDescription() + "]");
    }
    if (aView instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
      {
        printTexts(((ViewGroup) aView).getChildAt(i), anIndent);
      }
    }
  }
}
