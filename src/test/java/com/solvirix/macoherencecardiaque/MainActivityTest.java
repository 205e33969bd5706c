/*
 * Checks MainActivity's five-minute countdown in Robolectric by tapping its views and advancing
 * the main looper's simulated clock. Each test gets a freshly set-up activity, and Pool stands in
 * for the sound pool so that the stream id passed to stop and the release can be checked. The
 * helpers read the chrono text, the progress bar, the keep-screen-on flag, the speaker button's
 * image and the count of sounds played. rotate and the home lifecycle sequence copy the platform's
 * ordering, so the tests can check what survives each of them.
 */
package com.solvirix.macoherencecardiaque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Pool.class)
public class MainActivityTest {

	/** Robolectric's sound pool, with its own stream id; keeps what is stopped and released. */
	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool {
		/**
		 * The stream id from the last call to stop. Because _play always returns 42, a value of 42
		 * here means the played stream was the one stopped.
		 */
		int stopped;
		boolean released;

		@Implementation
		protected int _play(int sound, float left, float right, int priority, int loop, float rate, int player) {
			super._play(sound, left, right, priority, loop, rate, player);
			return 42;
		}

		@Implementation
		protected void stop(int stream) {
			stopped = stream;
		}

		@Implementation
		protected void native_release() {
			released = true;
		}
	}

	/**
	 * JUnit makes a new instance for every test, so each test starts from a new activity.
	 */
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity a = controller.get();

	void tap(int id) {
		a.findViewById(id).performClick();
	}

	static void waitMillis(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String chrono() {
		return ((TextView) a.findViewById(R.id.affChrono)).getText().toString();
	}

	int progress() {
		return ((ProgressBar) a.findViewById(R.id.myProgressBar)).getProgress();
	}

	boolean screenKeptOn() {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	int hpImage() {
		// Gives the drawable resource the speaker button's image was built from, which tells sound
		// on from sound off.
		return shadowOf(a.hp.getDrawable()).getCreatedFromResId();
	}

	int sounds() {
		// Counts every playback of R.raw.mer since the activity was created; this count is never
		// cleared.
		return shadowOf(a.mySoundPool).getResourcePlaybacks(R.raw.mer).size();
	}

	/** A rotation as the platform makes it for targetSdk 25: the state is saved before onStop. */
	void rotate() {
		Bundle saved = new Bundle();
		// Saves the state after pause and before stop, then swaps in a new activity built from
		// that bundle. a is updated so the helpers read the new one.
		controller.pause().saveInstanceState(saved).stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
		a = controller.get();
	}

	@Test
	public void launchShowsFiveMinutesAndSoundOff() {
		assertEquals("05:00", chrono());
		assertEquals(0, progress());
		assertEquals(R.drawable.btnhpoffselector, hpImage());
	}

	@Test
	public void startCountsDownAndRidesTheSine() {
		tap(R.id.start);
		// At 2.5 s the cursor is a quarter of the way through a 10 s cycle, and at 7.5 s three
		// quarters. After 30.5 s, 269.5 s are left, shown as 04:29, and the progress is 30.5/300 =
		// 10.17 %, shown as 10.
		waitMillis(2500);
		// a quarter cycle in: the trough, at the top of layoutSpace
		assertEquals(0, a.findViewById(R.id.mSinus).getY(), 1);
		waitMillis(5000);
		// three quarters: the crest, the cursor's bottom on layoutSpace's bottom
		float bottom = a.findViewById(R.id.layoutSpace).getHeight() - a.findViewById(R.id.mSinus).getHeight();
		assertTrue(bottom > 0);
		assertEquals(bottom, a.findViewById(R.id.mSinus).getY(), 1);
		waitMillis(23000);
		assertEquals("04:29", chrono());
		assertEquals(10, progress());
		assertTrue(screenKeptOn());

		// A second tap on start while running must keep the same timer and not start another one.
		CountDownTimer running = a.mCountDown;
		tap(R.id.start);
		assertSame(running, a.mCountDown);
	}

	@Test
	public void stopFreezesAndStartResumesFromTheRemainingTime() {
		tap(R.id.start);
		// After 10.5 s run, 289.5 s are left (04:49) and stay there while stopped. Ten more
		// seconds leave 279.5 s (04:39), and 20.5 s elapsed out of 300 truncates to 6 %.
		waitMillis(10500);
		tap(R.id.stop);
		assertFalse(screenKeptOn());
		waitMillis(5000);
		assertEquals("04:49", chrono());
		tap(R.id.start);
		waitMillis(10000);
		assertEquals("04:39", chrono());
		// the elapsed share of the whole 5 minutes
		assertEquals(6, progress());
	}

	void assertIdleAndNextStartRunsFiveMinutes() {
		assertEquals("05:00", chrono());
		assertEquals(0, progress());
		assertFalse(screenKeptOn());
		tap(R.id.start);
		// 1.5 s after start, 298.5 s are left, shown as 04:58, which proves the full five minutes
		// were restored.
		waitMillis(1500);
		assertEquals("04:58", chrono());
	}

	@Test
	public void resetShowsFiveMinutesAndTheNextStartRunsThemAll() {
		tap(R.id.start);
		waitMillis(10000);
		tap(R.id.reset);
		waitMillis(2000);
		assertIdleAndNextStartRunsFiveMinutes();
	}

	@Test
	public void soundPlaysOnceAtEachTroughAndCrestWhenOn() {
		tap(R.id.hp);
		assertEquals(R.drawable.btnhpselector, hpImage());
		tap(R.id.start);
		// The trough falls at 2.5 s and the crest at 7.5 s, so the count stays at 0 at 1.7 s, is 1
		// at 3.3 s and is 2 at 8.3 s.
		waitMillis(1700);
		assertEquals(0, sounds());
		waitMillis(1600); // past the trough
		assertEquals(1, sounds());
		waitMillis(5000); // past the crest
		assertEquals(2, sounds());

		tap(R.id.hp);
		assertEquals(R.drawable.btnhpoffselector, hpImage());
		waitMillis(10000);
		assertEquals(2, sounds());
		tap(R.id.stop);
		assertEquals(42, ((Pool) Shadow.extract(a.mySoundPool)).stopped);
	}

	@Test
	public void endShowsFiveMinutesAndTheNextStartRunsThemAll() {
		tap(R.id.start);
		// 301 s runs past the end of the 300 s countdown.
		waitMillis(301000);
		assertIdleAndNextStartRunsFiveMinutes();
	}

	@Test
	public void menuOpensAboutDialogAndOkClosesIt() {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("À propos", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void rotationKeepsTheCountdownAndSoundAndShowsFiveMinutesWhenIdle() {
		// The shadow is taken before rotating, because after rotating a.mySoundPool belongs to the
		// new activity.
		Pool before = Shadow.extract(a.mySoundPool);
		rotate();
		assertTrue(before.released);
		assertEquals("05:00", chrono());

		tap(R.id.hp);
		tap(R.id.start);
		// 5.5 s before and 5 s after the rotation make 10.5 s, so 04:49 shows the countdown kept
		// running across it.
		waitMillis(5500);
		rotate();
		waitMillis(5000);
		assertEquals("04:49", chrono());
		assertEquals(R.drawable.btnhpselector, hpImage());
		assertTrue(screenKeptOn());

		// A total of 301.5 s passes the end, so an activity rebuilt after the end shows 05:00
		// again.
		waitMillis(291000);
		rotate();
		assertEquals("05:00", chrono());
	}

	@Test
	public void homePausesUntilStartAndBackCancelsAndFinishes() {
		tap(R.id.start);
		waitMillis(5500);
		// 5.5 s run leaves 294.5 s; 04:54 after another 5 s means the countdown held still after
		// home. Another 5 s after start gives 289.5 s (04:49), and the value stays there after
		// back.
		controller.pause().stop().restart().start().resume();
		waitMillis(5000);
		assertEquals("04:54", chrono());
		tap(R.id.start);
		waitMillis(5000);
		assertEquals("04:49", chrono());

		a.onBackPressed();
		assertTrue(a.isFinishing());
		waitMillis(5000);
		assertEquals("04:49", chrono());
	}
}
