/*
 * Sends every incoming push intent on to GcmIntentService, keeping the device awake until that
 * service releases it.
 */
package com.calvotor.docm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each one on to GcmIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver 
{
  @Override
  public void onReceive(Context context, Intent intent) 
  {
    // setClass keeps the received action and extras and only changes where the same intent is
    // delivered.
    intent.setClass(context, GcmIntentService.class);
    startWakefulService(context, intent);
    // For an ordered broadcast, this tells the sender that the message was taken.
    setResultCode(Activity.RESULT_OK);
  }
}
