package com.miverel.esafeme.loneworker.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * FloatingBadge is a view draggable on the client screen. It can also send broadcast intents on double click & long click listener.
 *
 * The class allow you to display a badge on the screen that you can interact with by dragging it,
 * thus saving the final X and Y position on the WindowManager.LayoutParams.
 * You can also set events of the badge: on double click generate a message through a Broadcast Intent.
 */
public class FloatingBadge {

  private final ImageView imageView;
  private final Context context;
  private final String title;
  private final LayoutParams layoutParams;

  private WindowManager wm;

  //View's Position
  private int x;
  private int y;
  private String onDoubleClickBroadcast;
  private String onLongClickBroadcast;
  private long lastPressTime;

  private FloatingBadge(Builder builder) {
    this.context = builder.context;
    this.imageView = builder.imageView;
    this.title = builder.title;
    this.x = builder.x;
    this.y = builder.y;

    // The overlay window type depends on API level, and both types need the overlay permission.
    // FLAG_NOT_FOCUSABLE lets key input reach the windows behind.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION_OVERLAY,
        LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);
    else
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_SYSTEM_ERROR,
            LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);
    // With CENTER gravity, layout x and y are offsets from the screen centre, not from the
    // top-left corner.
    layoutParams.gravity = Gravity.CENTER;
    layoutParams.x = x;
    layoutParams.y = y;
    layoutParams.height = builder.height;
    layoutParams.width = builder.width;
    wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
  }

  /**
   * Show badge
   */
  public void show() {
    // Adding a view that is already attached throws, so pair each show() with a remove().
    if (this.wm != null)
      this.wm.addView(this.imageView, this.layoutParams);
  }

  /**
   * Remove badge
   */
  public void remove() {
    if (this.wm != null)
      this.wm.removeView(this.imageView);
  }

  /**
   * @return the x position of the element.
   */
  public int getX() {
    return x;
  }

  /**
   * @return the y position of the element.
   */
  public int getY() {
    return y;
  }

  /**
   * Set event on move technique
   */
  public void setOnMoveListener() {
    // Drag moves the window by the raw finger offset since ACTION_DOWN. Returning false leaves
    // events unconsumed, so click and long-click listeners still fire.
    try {
      this.imageView.setOnTouchListener(new View.OnTouchListener() {
        // The same object as layoutParams, so dragged positions persist across remove() and
        // show().
        private WindowManager.LayoutParams paramsF = layoutParams;
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              initialX = paramsF.x;
              initialY = paramsF.y;
              initialTouchX = event.getRawX();
              initialTouchY = event.getRawY();
              break;
            case MotionEvent.ACTION_UP:
              break;
            case MotionEvent.ACTION_MOVE:
              // Raw coordinates are screen-based, so the offset stays correct while the window
              // moves under the finger.
              paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
              paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
              wm.updateViewLayout(imageView, paramsF);
              // Kept so getX() and getY() report the last dragged position.
              x = paramsF.x;
              y = paramsF.y;
              break;
          }
          return false;
        }
      });
    } catch (Exception e) { }
  }

  /**
   * Set event on double click
   */
  public void setOnDoubleClickListener(String pAction) {
    // An empty action returns early and keeps any listener set before.
    if (TextUtils.isEmpty(pAction))
      return;

    onDoubleClickBroadcast = pAction;

    try {
      this.imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          long pressTime = System.currentTimeMillis();
          // Two clicks within 300 ms count as a double click. lastPressTime moves on every click,
          // so a quick third click fires again.
          if (pressTime - lastPressTime <= 300) {
            // double click detected
            Toast.makeText(context, title, Toast.LENGTH_LONG).show();
            context.sendBroadcast(new Intent(onDoubleClickBroadcast));
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 600 ms, which needs the VIBRATE permission.
            vibrator.vibrate(600);
          }
          lastPressTime = pressTime;
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Set event on long click
   */
  public void setOnLongClickListener(String pAction) {
    if (TextUtils.isEmpty(pAction))
      return;

    onLongClickBroadcast = pAction;

    try {
      this.imageView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // Returning true consumes the long press, so no click follows it.
          context.sendBroadcast(new Intent(onLongClickBroadcast));
          return true;
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /*----------------------- BUILDER CLASS -------------------------*/

  /**
   * Builder class
   */
  public static class Builder {

    private final ImageView imageView;
    private final Context context;
    private final String title;

    private int x;
    private int y;
    private int height;
    private int width;

    /**
     * Creates a new element.
     *
     * @param context {@link Context} - Activities Context.
     * @param title {@link String} - Element title.
     * @param bitmap {@link Bitmap} - Element bitmap.
     */
    public Builder(Context context, String title, Bitmap bitmap) {
      this.context = context;
      this.title = title;

      imageView = new ImageView(context);
      imageView.setImageBitmap(bitmap);
    }

    /**
     * Defines the element initial X position.
     *
     * @param x int
     * @return Builder instance
     */
    public Builder x(int x) {
      this.x = x;
      return this;
    }

    /**
     * Defines the element initial Y position.
     *
     * @param y int
     * @return Builder instance
     */
    public Builder y(int y) {
      this.y = y;
      return this;
    }

    /**
     * Defines the element height.
     *
     * @param height int
     * @return Builder instance
     */
    public Builder height(int height) {
      this.height = height;
      return this;
    }

    /**
     * Defines the element width.
     *
     * @param width int
     * @return Builder instance
     */
    public Builder width(int width) {
      this.width = width;
      return this;
    }
    /**
     * Build the instance of the FloatingBadge class.
     *
     * @return A new instance of the FloatingBadge class.
     */
    public FloatingBadge build() {
      return new FloatingBadge(this);
    }
  }
}
