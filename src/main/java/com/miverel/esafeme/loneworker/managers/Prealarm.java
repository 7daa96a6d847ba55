/*
 * Shows a full-screen prealarm overlay that counts down before an alarm is raised and lets the
 * worker cancel it. start reads the settings from a Bundle and adds the inflated layout through
 * WindowManager. It then wires the slide and PIN cancel controls, sets up volume, sound and
 * vibration, binds to MainService, and launches a blinking timer thread. If asked, it also starts
 * a flash thread and a motion detector. The background threads post to a Handler on the thread
 * that called start, which changes the background colour and counts down the circle. Every exit
 * goes through stop, which clears the running flag the threads poll and tears down the view,
 * sound, vibration, binding, detector and activity.
 */
package com.miverel.esafeme.loneworker.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.ncorti.slidetoact.SlideToActView;
import com.miverel.esafeme.loneworker.R;
import com.miverel.esafeme.loneworker.activities.PrealarmActivity;
import com.miverel.esafeme.loneworker.models.LoneWorkerParameters;
import com.miverel.esafeme.loneworker.pti.AccelerometerManager;
import com.miverel.esafeme.loneworker.pti.MotionDetector;
import com.miverel.esafeme.loneworker.services.MainService;
import com.miverel.esafeme.loneworker.utils.blurlockview.BlurLockView;
import com.miverel.esafeme.loneworker.utils.blurlockview.Password;

public class Prealarm {
  private static final String TAG = Prealarm.class.getSimpleName();

  /**
   * Prealarm kinds read from the Bundle's type key; they select the title and the message ids in
   * sendMessage.
   */
  public static final int TYPE_SOS = 1;
  public static final int TYPE_FALL = 2;
  public static final int TYPE_IMMOBILITY = 3;
  public static final int TYPE_TIMER = 4;
  public static final int TYPE_CUSTOM = 5;
  /**
   * Timeout value for which the circle never counts down, so the prealarm ends only by
   * cancellation.
   */
  public static final int DURATION_INFINITE = -1;

  /**
   * Codes for message.what that the timer thread posts to handlerTimer.
   */
  private static final int MSG_BACKGROUND_RED = 1;
  private static final int MSG_BACKGROUND_BLACK = 2;
  private static final int MSG_UPDATE_TIMER = 3;

  /**
   * Read by the flash thread as well as the thread that calls start.
   */
  private volatile Context context;
  private View prealarmView;
  private TextView titleTextView;
  private TextView alarmInTextView;
  private CircleProgressView circleProgressView;
  private Messenger mainService;
  private PrealarmActivity activity;
  private MotionDetector motionDetector;

  private BlurLockView blurLockView;
  private SlideToActView slideToActView;
  private ImageView warning1ImageView;
  private ImageView warning2ImageView;

  private MediaPlayer mp;

  private Handler handlerTimer;

  /**
   * volatile so the timer and flash threads see the write in stop and leave their loops.
   */
  private volatile boolean running = false;

  private boolean isBound = false;

  /**
   * type -1 and timeout 0 remain when start receives a null Bundle.
   */
  private int type = -1;
  private String title = "";
  private int timeout = 0;
  private boolean volumemax = false;
  private int sound = 0;
  private boolean vibrator = false;
  private boolean flash = false;

  public Prealarm(Context context) {
    this.context = context;
  }

  public Prealarm(PrealarmActivity activity) {
    // System services are taken from the application context; the activity is kept only to hide
    // the soft keyboard and to finish it in stop.
    this.context = activity.getApplicationContext();
    this.activity = activity;
  }

  /**
   * Each pass takes about a second (500 ms red, 500 ms black, then one countdown tick), so timeout
   * is counted roughly in seconds. The thread never touches views itself; the Handler applies each
   * step on its own thread.
   */
  private final Runnable runnableTimer = new Runnable() {
    @Override
    public void run() {
      while(running) {

        handlerTimer.sendEmptyMessage(Prealarm.MSG_BACKGROUND_RED);
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        handlerTimer.sendEmptyMessage(Prealarm.MSG_BACKGROUND_BLACK);
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        handlerTimer.sendEmptyMessage(Prealarm.MSG_UPDATE_TIMER);
      }
    }
  };

  /**
   * Uses the Camera2-based torch on Android M and later and the legacy Camera one before that. It
   * blinks 500 ms on and 500 ms off while running holds, then releases the torch. On a device
   * without the camera flash feature the thread ends at once.
   */
  private final Runnable runnableFlash = new Runnable() {
    @Override
    public void run() {
      boolean isFlashAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
      if (isFlashAvailable) {
        FlashLight flashLight = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          flashLight = new FlashLightCamera2(context);
        } else {
          flashLight = new FlashLightCamera();
        }
        flashLight.open();

        while (running) {
          if (flashLight != null) {
            flashLight.turnOn();
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          if (flashLight != null) {
            flashLight.turnOff();
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        if (flashLight != null) {
          flashLight.release();
        }
      }
    }
  };

  public void start(Bundle intent, WindowManager.LayoutParams lp) {
    Log.d(TAG, "start");

    // A second start while running is ignored, so one instance shows at most one overlay.
    if (running) {
      return;
    }

    running = true;

    if (intent != null) {
      // Missing keys fall back to 0 or false; a type of 0 matches no TYPE_ constant, so no title
      // is set and sendMessage sends nothing.
      type = intent.getInt("type");
      title = intent.getString("title", "");
      volumemax = intent.getBoolean("volumemax");
      sound = intent.getInt("sound", 0);
      vibrator = intent.getBoolean("vibrator", false);
      timeout = intent.getInt("timeout", 0);
      flash = intent.getBoolean("flash", false);
    }

    prealarmView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.activity_prealarm, null);

    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // The caller's layout params decide how the overlay window is shown; stop removes this same
    // view.
    windowManager.addView(prealarmView, lp);

    // from activity
    if (activity != null) {
      activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    warning1ImageView = (ImageView) prealarmView.findViewById(R.id.warning);
    warning2ImageView = (ImageView) prealarmView.findViewById(R.id.warning2);
    titleTextView = (TextView) prealarmView.findViewById(R.id.title);
    alarmInTextView = (TextView) prealarmView.findViewById(R.id.alarm_in);

    circleProgressView = (CircleProgressView) prealarmView.findViewById(R.id.circle_progress);
    circleProgressView.setOnProgressChangedListener(new CircleProgressView.OnProgressChangedListener() {
      @Override
      public void onProgressChanged(float value) {
      }
    });
    // The circle starts full at timeout and each MSG_UPDATE_TIMER takes one off.
    circleProgressView.setValue(timeout);
    circleProgressView.setMaxValue(timeout);
    circleProgressView.setTextMode(TextMode.VALUE);

    slideToActView = (SlideToActView) prealarmView.findViewById(R.id.slide_to_cancel);
    if (slideToActView != null) {
      slideToActView.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
        @Override
        public void onSlideComplete(SlideToActView slideToActView) {
          int n = LoneWorkerParameters.getInstance(context).getPrealarmPinCode().length();
          // Only a PIN of exactly 4 characters turns the slide into a request for the PIN pad; any
          // other length, empty included, cancels at once. For a timer prealarm the cancel sends
          // the acknowledged id, 22, before stop.
          if (n == 4) {
            // Reset so the slider can be used again if the PIN pad is closed with its left button.
            slideToActView.resetSlider();

            setVisibilityPinLockView(View.VISIBLE);

          } else {
            if (type == TYPE_TIMER) {
              sendMessage(TYPE_TIMER, true);
            }
            stop();
          }

        }
      });
    }

    blurLockView = (BlurLockView) prealarmView.findViewById(R.id.blur_lock_view);
    blurLockView.setVisibility(View.GONE);
    blurLockView.setOnLeftButtonClickListener(new BlurLockView.OnLeftButtonClickListener() {
      @Override
      public void onClick() {
        setVisibilityPinLockView(View.GONE);
      }
    });
    blurLockView.setOnPasswordInputListener(new BlurLockView.OnPasswordInputListener() {
      @Override
      public void correct(String inputPassword) {
        // A correct PIN ends the prealarm exactly as a direct slide cancel does.
        if (type == TYPE_TIMER) {
          sendMessage(TYPE_TIMER, true);
        }
        stop();
      }

      @Override
      public void incorrect(String inputPassword) {
        Toast.makeText(context, context.getResources().getString(R.string.incorrect_code), Toast.LENGTH_SHORT).show();
      }

      @Override
      public void input(String inputPassword) {
      }
    });

    blurLockView.setType(Password.NUMBER, true);
    blurLockView.setCorrectPassword(LoneWorkerParameters.getInstance(context).getPrealarmPinCode());
    blurLockView.setTitle(context.getResources().getString(R.string.unlock_code));
    blurLockView.setLeftButton(context.getResources().getString(R.string.cancel));
    blurLockView.setRightButton(context.getResources().getString(R.string.correct));

    switch (type) {
      case TYPE_SOS:
        titleTextView.setText(context.getResources().getString(R.string.sos_detected));
        break;
      case TYPE_FALL:
        titleTextView.setText(context.getResources().getString(R.string.fall_detected));
        break;
      case TYPE_IMMOBILITY:
        titleTextView.setText(context.getResources().getString(R.string.immobility_detected));
        break;
      case TYPE_TIMER:
        titleTextView.setText(context.getResources().getString(R.string.end_of_timer));
        break;
      case TYPE_CUSTOM:
        titleTextView.setText(title);
        break;
    }

    // Raises the music stream to its maximum only when it is below it; FLAG_PLAY_SOUND makes the
    // change audible.
    if (volumemax) {
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
      }
    }
    // sound is a raw resource id, and 0 means no sound; looping keeps it playing until stop.
    if (sound > 0) {
      mp = MediaPlayer.create(context, sound);
      mp.setLooping(true);
      mp.start();
    }
    if (vibrator) vibrate(60000); // 1 minute

    Intent intentService = new Intent(context, MainService.class); // to send 'prealarm acknowledge message' to MainService.class
    // Flags 0 means no BIND_AUTO_CREATE. It connects only to a MainService that already exists,
    // otherwise no message is sent. isBound holds while the binding is registered, connected or
    // not, so stop() releases it either way.
    isBound = context.bindService(intentService, serviceConnection, 0);

    // Built without a Looper argument, so it runs on the Looper of the thread calling start, which
    // must have one.
    handlerTimer = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        switch (message.what) {
          case MSG_BACKGROUND_RED:
            // The null checks cover messages still queued after stop has removed the view and set
            // it to null.
            if (prealarmView != null) {
              prealarmView.setBackgroundColor(Color.RED);
            }
            break;
          case MSG_BACKGROUND_BLACK:
            if (prealarmView != null) {
              prealarmView.setBackgroundColor(Color.BLACK);
            }
            break;
          case MSG_UPDATE_TIMER:
            // With timeout 3 the circle goes 3, 2, 1, 0 over three ticks and the fourth tick ends
            // the prealarm; with DURATION_INFINITE the value never changes and the prealarm never
            // expires.
            if (circleProgressView != null && (timeout == DURATION_INFINITE || circleProgressView.getCurrentValue() > 0)) {
              if (timeout != DURATION_INFINITE) {
                circleProgressView.setValue(circleProgressView.getCurrentValue() - 1);
              }
            } else {
              // running is checked so that a tick still queued after a cancel does not send the
              // unacknowledged id.
              if (running) {
                // On expiry the unacknowledged id for the type is sent, for example 11 for SOS or
                // 23 for timer.
                sendMessage(type, false);
                stop();
              }
            }
            break;
        }
        return true;
      }
    });
    // start the timer
    new Thread(runnableTimer).start();

    // start flash light if required
    if (flash) {
      new Thread(runnableFlash).start();
    }

    // acknowledge immobility prealarm by motion if required
    if ((type == TYPE_IMMOBILITY) && (LoneWorkerParameters.getInstance(context).getImmobilityPrealarmAckByMove())) {
      // Immobility prealarms can be acknowledged by moving. An accelerometer feed tuned from
      // LoneWorkerParameters drives a MotionDetector, and its first detection calls stop without
      // sending any message.
      AccelerometerManager accelerometerManager = new AccelerometerManager(context);
      accelerometerManager.getParameters().setSampling(LoneWorkerParameters.getInstance(context).getAcceleroSampling());
      accelerometerManager.startListen();

      motionDetector = new MotionDetector(accelerometerManager);
      motionDetector.getParameters().setFilterStable(LoneWorkerParameters.getInstance(context).getAcceleroFilterStable());
      motionDetector.getParameters().setEnergyMinStable(LoneWorkerParameters.getInstance(context).getAcceleroEnergyMinStable());
      motionDetector.getParameters().setEnergyMaxStable(LoneWorkerParameters.getInstance(context).getAcceleroEnergyMaxStable());
      motionDetector.getParameters().setTimeout(LoneWorkerParameters.getInstance(context).getImmobilityTimeout());
      motionDetector.getParameters().setScale(LoneWorkerParameters.getInstance(context).getImmobilityScale());

      motionDetector.addListener(new MotionDetector.IMotionListener() {
        @Override
        public void onMotionDetected() {
          Log.i(TAG, "Motion is detected");
          stop();
        }
      });
      motionDetector.start();
    }
  }

  public void stop() {
    Log.d(TAG, "stop");
    // Cleared first so the timer and flash loops exit on their next check and the flash thread
    // releases its camera.
    running = false;
    if (prealarmView != null) {
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      windowManager.removeView(prealarmView);
      prealarmView = null;
    }
    if (mp != null && mp.isPlaying()) {
      mp.stop();
      mp.release();
      mp = null;
    }
    // Cancelled whether or not vibrate was called.
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    vibrator.cancel();

    // Guarded so the binding made in start is released once; a later stop skips it.
    if (isBound) {
      context.unbindService(serviceConnection);
      isBound = false;
    }

    if (motionDetector != null) {
      motionDetector.stop();
      motionDetector = null;
    }

    // Ends the hosting activity when the prealarm was built from one.
    if (activity != null) {
      activity.finish();
    }
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * VISIBLE shows the PIN pad and hides every other control; GONE does the reverse.
   */
  private void setVisibilityPinLockView(int visibility) {

    if (warning1ImageView != null) {
      warning1ImageView.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
    }
    if (warning2ImageView != null) {
      warning2ImageView.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
    }

    if (titleTextView != null) {
      titleTextView.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
    }
    if (alarmInTextView != null) {
      alarmInTextView.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
    }
    if (circleProgressView != null) {
      circleProgressView.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
    }
    if (slideToActView != null) {
      slideToActView.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
    }
    if (blurLockView != null) {
      blurLockView.setVisibility(visibility);
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.i(TAG, "MainService is connected");
      isBound = true;
      mainService = new Messenger(service);
      // On connection every type except timer sends its acknowledged id at once, for example 10
      // for SOS; timer sends its id only on a user cancel.
      if (type != TYPE_TIMER) {
        sendMessage(type, true);
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      Log.i(TAG, "MainService is disconnected");
      // After a disconnect, sendMessage drops messages until a reconnect sets mainService again.
      mainService = null;
    }
  };

  /**
   * Maps type and outcome to an id: SOS 10 or 11, fall 12 or 13, immobility 14 or 15, timer 22 or
   * 23, with the lower number when acknowledged. Other types, custom included, send nothing, and
   * nothing is sent while mainService is null.
   */
  private void sendMessage(int type, boolean acknowledged) {
    int msgId = -1;

    switch (type) {
      case TYPE_SOS:
        msgId = (acknowledged ? 10 : 11);
        break;
      case TYPE_FALL:
        msgId = (acknowledged ? 12 : 13);
        break;
      case TYPE_IMMOBILITY:
        msgId = (acknowledged ? 14 : 15);
        break;
      case TYPE_TIMER:
        msgId = (acknowledged ? 22 : 23);
        break;
    }

    if (msgId != -1) {
      try {
        Message msg = Message.obtain(null, msgId);
        if (mainService != null) {
          mainService.send(msg);
        }
      } catch (RemoteException ex) {
        ex.printStackTrace();
      }
    }
  }

  private void vibrate(long duration) {
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator != null) {
      // VibrationEffect is used from Android O on; older versions take the duration directly in
      // milliseconds.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        vibrator.vibrate(duration);
      }
    }
  }
}
