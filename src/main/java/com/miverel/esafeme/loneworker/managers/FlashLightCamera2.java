/*
 * Drives the flash through CameraManager torch mode. open picks the first camera that reports a
 * flash, and turnOn, turnOff and release switch that camera's torch. open must run first; until it
 * has, every switch call is ignored.
 */
package com.miverel.esafeme.loneworker.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * Torch through the camera2 API (API 23+).
 */
@TargetApi(Build.VERSION_CODES.M)
public class FlashLightCamera2 extends FlashLight {
  private final CameraManager cameraManager;
  private String cameraId;

  public FlashLightCamera2(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  @Override
  public void open() {
    // Without a camera that has a flash, cameraId stays null and the other methods do nothing.
    try {
      for (String id : cameraManager.getCameraIdList()) {
        // The characteristic may be absent, and Boolean.TRUE.equals treats a null value as no
        // flash.
        Boolean hasFlash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (Boolean.TRUE.equals(hasFlash)) {
          cameraId = id;
          return;
        }
      }
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void release() {
    // Releasing only turns the torch off; this class holds nothing else to free.
    turnOff();
  }

  @Override
  public void turnOn() {
    setTorchMode(true);
  }

  @Override
  public void turnOff() {
    setTorchMode(false);
  }

  private void setTorchMode(boolean enabled) {
    if (cameraId != null) {
      try {
        // Access failures, such as the camera being in use, are only printed; the torch state is
        // then left unchanged.
        cameraManager.setTorchMode(cameraId, enabled);
      } catch (CameraAccessException e) {
        e.printStackTrace();
      }
    }
  }
}
