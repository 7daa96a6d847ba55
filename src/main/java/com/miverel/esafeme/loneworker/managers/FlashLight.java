/*
 * Abstract torch contract: open, switch on or off, then release.
 */
package com.miverel.esafeme.loneworker.managers;

public abstract class FlashLight {
  public abstract void open();
  public abstract void release();

  public abstract void turnOn();
  public abstract void turnOff();

}
