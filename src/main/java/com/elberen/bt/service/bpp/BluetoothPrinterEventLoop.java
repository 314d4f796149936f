/*
 * Thread that parks on its own monitor until interrupted, then kills the callback list and ends.
 * Registration and unregistration go straight to the RemoteCallbackList. The constructor ignores
 * both arguments.
 */
package com.elberen.bt.service.bpp;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.util.Log;

/**
 * Event loop thread of the printer service: runs until interrupted and keeps the client callbacks.
 */
class BluetoothPrinterEventLoop extends Thread {
  private static final boolean D = true;

  private static final String TAG = "BluetoothPrinterEventLoop";

  private final RemoteCallbackList<IBluetoothPrinterCallback> mCallbacks =
      new RemoteCallbackList<IBluetoothPrinterCallback>();

  BluetoothPrinterEventLoop(Context context, BluetoothPrinterService service) {
      super(TAG);
  }

  @Override
  public void run() {
      if (D) Log.d(TAG, "Event loop running");
      try {
          synchronized (this) {
              while (!isInterrupted()) {
                  // interrupt() makes wait() throw InterruptedException, which ends the loop
                  // through the catch. The isInterrupted check covers an interrupt that arrives
                  // before the wait begins.
                  wait();
              }
          }
      } catch (InterruptedException e) {
          // interrupt() is the stop request
      }
      // After kill(), the list drops every callback and register returns false, so registration
      // fails once the loop has stopped.
      mCallbacks.kill();
      if (D) Log.d(TAG, "Event loop stopped");
  }

  boolean registerClientCallback(IBluetoothPrinterCallback cb) {
      return mCallbacks.register(cb);
  }

  boolean unregisterClientCallback(IBluetoothPrinterCallback cb) {
      return mCallbacks.unregister(cb);
  }
}
