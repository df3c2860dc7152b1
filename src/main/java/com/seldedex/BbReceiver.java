package com.seldedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Receiver that guards against double registration and unregistering when not registered, which
 * the platform would otherwise reject.
 */
public abstract class BbReceiver extends BroadcastReceiver {

  public boolean isRegistered = false;

  public boolean register(Context context, IntentFilter filter) {
    if (!isRegistered) {
      // The flag is set after registering, so a throw from registerReceiver leaves it unset.
      context.registerReceiver(this, filter);
      isRegistered = true;
      return true;
    }
    return false;
  }

  public boolean unregister(Context context) {
    if (isRegistered) {
      context.unregisterReceiver(this);
      isRegistered = false;
      return true;
    }
    return false;
  }
}
