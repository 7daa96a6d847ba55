/*
 * Drives the flash as a torch through the legacy android.hardware.Camera API; callers open first,
 * toggle with turnOn and turnOff, and release when done.
 */
package com.miverel.esafeme.loneworker.managers;

import android.hardware.Camera;

public class FlashLightCamera extends FlashLight {
  private Camera camera;

  @Override
  public void open() {
    // A RuntimeException, such as a failure to connect to the camera, leaves camera null, so the
    // toggle methods below do nothing.
    try {
      camera = Camera.open();
    } catch (RuntimeException re) {
      re.printStackTrace();
    }
  }

  @Override
  public void release() {
    if (camera != null) {
      camera.release();
    }
  }

  @Override
  public void turnOn() {
    if (camera != null) {
      Camera.Parameters params = camera.getParameters();
      params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
      camera.setParameters(params);
      camera.startPreview();
    }
  }

  @Override
  public void turnOff() {
    if (camera != null) {
      Camera.Parameters params = camera.getParameters();
      params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      camera.setParameters(params);
      camera.stopPreview();
    }
  }
}
