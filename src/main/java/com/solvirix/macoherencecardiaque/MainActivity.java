/*
 * Runs a five-minute countdown that moves an image cursor along a sine wave with a ten-second
 * period and, when sound is on, plays a clip at each crest and trough. The buttons change the
 * shared fields millis, chronoStarted and hPActif, and replace mCountDown with a new
 * MyCountDownTimer. Each tick derives the mm:ss text, the progress bar and the cursor position
 * from the remaining milliseconds. A layout listener measures the free height, which sets the
 * cursor's range. Time, running state and sound choice are saved with the instance state and
 * restored in onCreate.
 */
package com.solvirix.macoherencecardiaque;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class MainActivity extends ActionBarActivity  {


	/**
	 * Replaced rather than reused, since a CountDownTimer always counts from the duration given to
	 * its constructor.
	 */
	CountDownTimer mCountDown;
	/**
	 * Phase angle in degrees, from 0 to below 360, derived from the remaining time in onTick.
	 */
	double cpt=0;
	TextView valChrono=null, valDeg=null;
	ImageView mSinus=null;
	public ImageButton hp=null;
	/**
	 * Boxed, so mStartListener checks chronoStarted for null before comparing it.
	 */
	Boolean running=false, chronoStarted=false;
	/**
	 * theMilieu and theRange both become half of (free height minus cursor height), so the cursor
	 * Y runs from 0 up to that difference; e.g. free height 500 and cursor 100 give 200 plus or
	 * minus 200.
	 */
	public float theMilieu=150,Ymax=0, hautCurseur=0, espaceRestant=0,theRange=0;
	/**
	 * Remaining milliseconds of the current run; 0 makes Start begin a full five-minute run.
	 */
	public long millis=0;
	public int hauteur=0,largeur=0;
	/**
	 * The pair alternates so that each crest or trough triggers at most one sound.
	 */
	public boolean hPActif=false,flagMax=false,flagMin=true ;
	private ProgressBar mProgress;
	String hms="05:00";
	/**
	 * Tick interval in milliseconds; a short interval keeps the cursor movement smooth.
	 */
	long interval=10;
	String zz=null;
	Bundle outState;
	public SoundPool mySoundPool;
	public int mySound;
	public int myStream;
	
	
	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mySoundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0); // 1 = max streams
		mySound = mySoundPool.load(this, R.raw.mer, 1);
		
		mySoundPool.stop(mySound);
		
		// Creation du layout
		final RelativeLayout mainLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_main,null);


		ViewTreeObserver vto = mainLayout.getViewTreeObserver();

		// Heights read before layout are 0, so measuring waits for the first layout pass, and the
		// listener removes itself so it runs once.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists from API 16 on; older versions only have the
				// deprecated name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				RelativeLayout rr = (RelativeLayout) findViewById(R.id.layoutSpace);
				espaceRestant=rr.getHeight(); 
				mSinus= (ImageView) findViewById(R.id.mSinus);
				hautCurseur=mSinus.getHeight();
				theRange=(espaceRestant-hautCurseur)/2;
				theMilieu= (espaceRestant-hautCurseur)/2;
			}
		});

		setContentView(mainLayout);






		// activate buttons
		ImageButton bb = (ImageButton) this.findViewById(R.id.stop);
		bb.setOnClickListener(mStopListener);
		ImageButton bb1 = (ImageButton) this.findViewById(R.id.start);
		bb1.setOnClickListener(mStartListener);
		ImageButton bb2 = (ImageButton) this.findViewById(R.id.reset);
		bb2.setOnClickListener(mResetListener);
		hp = (ImageButton) this.findViewById(R.id.hp);
		hp.setOnClickListener(mHPListener);
	
	
		mSinus= (ImageView) findViewById(R.id.mSinus);

		mProgress = (ProgressBar) findViewById(R.id.myProgressBar);
		valChrono = (TextView)findViewById(R.id.affChrono);
		

		// After recreation, such as a rotation, the free space is measured again and the saved
		// time is resumed; the timer restarts only if it was running when saved.
		if (savedInstanceState != null) {

			
			mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					RelativeLayout rr = (RelativeLayout) findViewById(R.id.layoutSpace);
					espaceRestant=rr.getHeight(); 
					
					theRange=(espaceRestant-hautCurseur)/2;
					theMilieu= (espaceRestant-hautCurseur)/2;
				}
			});
			
			chronoStarted = savedInstanceState.getBoolean ("Started");
			millis = savedInstanceState.getLong("millis");
			hms= savedInstanceState.getString("hms");
			hPActif= savedInstanceState.getBoolean("hp");
			valChrono.setText(hms);

			if (hPActif){
				hp.setImageResource(R.drawable.btnhpselector);
			}

			// The restored remaining time becomes the duration of the new timer.
			mCountDown = new MyCountDownTimer(millis, interval);
			if (chronoStarted){
				mCountDown.start();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // the screen is kept on
			}

		}else
		{
			// startTime is an instance field initialized before onCreate runs, so a fresh launch
			// gets 300000 ms here.
			mCountDown = new MyCountDownTimer(startTime, interval);
		}
	}	

	



	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// These keys must match the ones read back in onCreate.
		outState.putLong("millis", millis);
		outState.putBoolean("Started", chronoStarted);
		outState.putString("hms", hms);
		outState.putFloat("range", theRange);
		outState.putFloat("milieu", theMilieu);
		outState.putBoolean("hp", hPActif);
		super.onSaveInstanceState(outState);
	}





	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;


	}	


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()== R.id.action_settings) {

			final Dialog dialog = new Dialog(MainActivity.this);
			dialog.setContentView(R.layout.apropos);
			dialog.setTitle(R.string.menu_apropos);

			dialog.show();

			Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
			// if button is clicked, close the custom dialog
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
		}	
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen pauses the run: millis keeps the remaining time, so Start resumes
		// from there.
		mCountDown.cancel();
		chronoStarted= false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mySoundPool.release();
	}

	@Override
	public void onBackPressed() {
		mCountDown.cancel();
		chronoStarted= false;
		mySoundPool.release();
		super.onBackPressed();
	    finish();
	}

	

	private OnClickListener mStopListener = new OnClickListener() {
		public void onClick(View v) {
			mCountDown.cancel();
			chronoStarted=false;
			mySoundPool.stop(myStream);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		}
	};

	/**
	 * 5 × 60000 = 300000 ms, the same five minutes as the "05:00" text.
	 */
	long startTime = (5*60000);
	private OnClickListener mStartListener = new OnClickListener() {
		public void onClick(View v) {
			// The null test comes first so a null Boolean is never unboxed; pressing Start while
			// running does nothing.
			if (chronoStarted == null || chronoStarted == false) {		
				// millis is 0 only before the first tick or after Reset.
				if( millis==0 )
				{
					mCountDown = new MyCountDownTimer(startTime, interval);			
					mCountDown.start();
					chronoStarted=true;
				}
				else {
					mCountDown = new MyCountDownTimer(millis, interval);			
					mCountDown.start();
					chronoStarted=true;
				}
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // the screen is kept on
			}		  		  							
		}
	};
	private OnClickListener mResetListener = new OnClickListener() {
		public void onClick(View v) {
			// Restores the initial display; the new timer is created but not started.
			valChrono.setText("05:00");
			hms="05:00";	

			mProgress.setProgress(0);
			mCountDown.cancel();
			chronoStarted=false;
			millis=0;		
			mCountDown = new MyCountDownTimer(startTime, interval);
			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		}
	};
	/**
	 * hPActif is only read in onTick, so a change takes effect at the next crest or trough.
	 */
	private OnClickListener mHPListener = new OnClickListener() {
		public void onClick(View v) {
			if (hPActif==false) {
				hPActif=true;
				hp.setImageResource(R.drawable.btnhpselector);
			}else {
				hPActif=false;
				hp.setImageResource(R.drawable.btnhpoffselector);
			}
		}
	};

	/**
	 * The constructor parameter startTime hides the outer field only inside the constructor;
	 * onTick and onFinish use the five-minute field.
	 */
	public class MyCountDownTimer extends CountDownTimer {

		public	MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}


		public void onFinish() {
			chronoStarted=false;
			// millis becomes the full duration, so the next Start takes the millis branch and
			// still runs five minutes.
			millis=startTime;
			mCountDown = new MyCountDownTimer(startTime, interval);

			valChrono.setText("05:00");
			hms="05:00";
			mProgress.setProgress(0);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		}

		public void onTick(long millisUntilFinished) {	
			millis=millisUntilFinished;
			// At 27.777... ms per degree, 360 degrees last 10000 ms; e.g. millis 297500 gives
			// 10710 % 360 = 270 degrees, a sine of -1, a trough.
			cpt=(millis/27.77777777 % 360) ;
			// Minutes within the hour and seconds within the minute; e.g. 299990 ms gives 4 and
			// 299 - 240 = 59, shown as "04:59".
			hms = String.format("%02d:%02d", 
					TimeUnit.MILLISECONDS.toMinutes(millis) - 
					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
					TimeUnit.MILLISECONDS.toSeconds(millis) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));		
			
			// Percent elapsed of the full five minutes, even on a resumed run; e.g. millis 150000
			// gives 50.
			float valEcoule =100-((((float)millis)/startTime) * 100);	
			mProgress.setProgress((int) valEcoule);
			
			double valSinus=Math.sin(Math.toRadians(cpt));
			
			// cursor position on the sine wave; sound at each peak
            float HposY = (float) (theMilieu+(theRange*valSinus));
            
			// The two flags alternate, so the sound plays once per crest and once per trough,
			// about every 5 s. It does not replay on every tick while |valSinus| stays above 0.9.
			// flagMin starts true, so the first sound comes at a trough.
			if (valSinus>0.9 && flagMax==true) {			
				flagMax=false;
				flagMin=true;
				if (hPActif)
					myStream = mySoundPool.play(mySound, 1, 1, 0, 0, 1);
			}
			if (valSinus<-0.9 && flagMin==true) {
				flagMax=true;
				flagMin=false;

				if (hPActif)
					myStream = mySoundPool.play(mySound, 1, 1, 0, 0, 1);	
			}
			// View Y grows downward, so a positive sine moves the cursor below the middle.
			mSinus.setY(HposY);
			valChrono.setText(hms);
		}
	}
}
