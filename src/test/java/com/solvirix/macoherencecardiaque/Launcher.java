/*
 * Runs MainActivity under Robolectric as an interactive console, reading one command per line from
 * standard input until end of input. A command can advance the main looper's clock, pick an
 * options-menu item, rotate, send the app home and back, press back, or click a view named by its
 * resource id. After every command the looper is idled and one status line is printed: the chrono,
 * progress, cursor height, screen-on flag, any open dialog's title and whether the sound played.
 */
package com.solvirix.macoherencecardiaque;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The start: Robolectric hosts MainActivity here and this class does a phone's part, one command
 * a line from standard input (see README.md). Not a test: surefire leaves it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/**
	 * Runs the single test method run through JUnit so that the Robolectric runner builds the
	 * sandbox, then prints any failure traces.
	 */
	public static void main(String[] args) {
		// Tells Robolectric to instrument the Android classes at run time instead of loading
		// prebuilt jars.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		new JUnitCore().run(Request.method(Launcher.class, "run")).getFailures()
				.forEach(f -> System.out.println(f.getTrace()));
		System.exit(0); // Robolectric's main thread would keep the JVM alive
	}

	/**
	 * Writes straight to the process's standard output with autoflush and UTF-8, so each status
	 * line appears as soon as it is printed.
	 */
	PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		// Ends only at end of input. Words are split on runs of whitespace, so the first word
		// picks the command.
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			MainActivity a = c.get();
			Dialog d = ShadowDialog.getLatestDialog();
			// When a dialog is showing, clicks are looked up in the dialog's window, so buttons
			// inside the dialog can be reached by id.
			View screen = (d != null && d.isShowing() ? d.getWindow() : a.getWindow()).getDecorView();
			switch (w[0]) {
			case "wait":
				// Advances the simulated clock by the given number of seconds and runs the timers
				// that fall due, so no real time passes.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(w[1])));
				break;
			case "menu":
				// A fresh menu is built each time, so the options menu gets created again for the
				// activity that is current now.
				Menu menu = new RoboMenu(a);
				a.onCreateOptionsMenu(menu);
				MenuItem item = menu.findItem(id(a, w[1]));
				if (item == null)
					out.println("no such menu item: " + w[1]);
				else
					a.onOptionsItemSelected(item);
				break;
			case "rotate":
				Bundle saved = new Bundle();
				// Saves the state between pause and stop, then destroys the activity before a new
				// one is created from that bundle.
				c.pause().saveInstanceState(saved).stop().destroy();
				// Flips the current orientation, so portrait becomes landscape and landscape
				// becomes portrait.
				RuntimeEnvironment.setQualifiers(a.getResources().getConfiguration().orientation
						== Configuration.ORIENTATION_PORTRAIT ? "+land" : "+port");
				// Replaces the controller, so later commands and the print below act on the new
				// activity.
				c = Robolectric.buildActivity(MainActivity.class).setup(saved);
				break;
			case "home":
				// Stands for leaving the app and coming back: the same activity goes through stop
				// and restart without being destroyed.
				c.pause().stop().restart().start().resume();
				break;
			case "back":
				a.onBackPressed();
				out.println("finishing: " + a.isFinishing());
				break;
			default:
				View v = screen.findViewById(id(a, w[0]));
				if (v == null)
					out.println("no such view: " + w[0]);
				else
					v.performClick();
			}
			// Runs whatever the command posted before the state is read.
			shadowOf(Looper.getMainLooper()).idle();
			print(c.get());
		}
	}

	/**
	 * Resolves a view or menu id by its resource name. getIdentifier returns 0 when no id has that
	 * name.
	 */
	static int id(MainActivity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	/**
	 * The sound marker shows only playbacks of R.raw.mer since the previous print, because the
	 * record is cleared at the end.
	 */
	void print(MainActivity a) {
		ShadowSoundPool sound = shadowOf(a.mySoundPool);
		Dialog d = ShadowDialog.getLatestDialog();
		TextView title = d != null && d.isShowing() ? d.findViewById(android.R.id.title) : null;
		out.println(((TextView) a.findViewById(R.id.affChrono)).getText()
				+ "  progress " + ((ProgressBar) a.findViewById(R.id.myProgressBar)).getProgress()
				+ "  cursor y " + a.findViewById(R.id.mSinus).getY()
				+ "  screen kept on: " + ((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
				+ (d != null && d.isShowing() ? "  dialog: " + (title == null ? "" : title.getText()) : "")
				+ (sound.wasResourcePlayed(R.raw.mer) ? "  *sound*" : ""));
		sound.clearPlayed();
	}
}
