/*
 * Turns incoming cloud messages into status bar notifications on the IntentService worker thread.
 * onHandleIntent posts a notification only for ordinary messages that carry a "msg" extra, using
 * sendNotification14 on API 14 and later and sendNotification before that. Both methods build the
 * same notification with a different icon and a tap action that opens NotificationReceiver. Every
 * handled intent ends by releasing the wake lock held by GcmBroadcastReceiver.
 */
package com.calvotor.docm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

public class GcmIntentService extends IntentService 
{
  public static final int NotificationId = 10001;
  private static final String MNotificationTag = "DOCMNotify";
  
  public GcmIntentService() 
  {
	  super("GcmIntentService");
  }


  /**
   * Constructor (with name of service thread, for debugging purposes)
   * @param name Used to name the worker thread, important only for debugging.
   */
  public GcmIntentService(String name) 
  {
    super(name);
  } 

  @Override
  protected void onHandleIntent(Intent intent) 
  {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);

    // Intents with no extras skip all handling, and the send-error and deleted types are accepted
    // but do nothing.
    if (extras !=null && !extras.isEmpty()) 
    {
      // Since we're not using two way messaging, this is all we really to
      // check for
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
      {
      }
      else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
      {
      }
      else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
      {
        
        String msg = extras.getString("msg");
  
        if (msg != null)
        {
        // The title is a fixed string and the body is the msg extra.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          sendNotification14("ダビオナ",msg);
        else
          sendNotification("ダビオナ",msg);
        }
      }
    }
    
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  /**
   * Starts from the offset, then for each char multiplies by the prime and XORs in the char code,
   * with int overflow wrapping silently; an empty message returns the offset unchanged.
   */
  private static int calcHash(String message)
  {
    
    final int  FNV1aPrime  =   0x01000193;
    final int  FNV1aOffset =   216136261;
    
    int hash = FNV1aOffset;
    for(int i=0;i<message.length(); ++i)
    {
      hash *= FNV1aPrime;
      hash ^= message.charAt(i);
    }

    return hash;
  }
  

  // Put the message into a notification and post it.
  // This is just one simple example of what you might choose to do with
  // a GCM message.
  private void sendNotification14(String msg,String text) 
  {
    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    if(mNotificationManager != null)
    {
   
      // getIdentifier returns 0 when the drawable is not found.
      int resId = this.getResources().getIdentifier("icon_gray36x36", "drawable",this.getPackageName());
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this); 
      
      mBuilder 
        .setDefaults(Notification.DEFAULT_SOUND) 
        .setSmallIcon(resId) 
        .setContentTitle(msg) 
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text)) 
        .setContentText(text); 
      
      // Any exception while building the tap intent is swallowed, so the notification is still
      // posted, just without an action.
      try
      {
        
        Intent intent = new Intent(this, NotificationReceiver.class);
  
        PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent, 0);
  
        mBuilder.setContentIntent(contentIntent);
      }catch(Exception e){}
      
      Date date = new Date();
      // XORing the text hash with the low 32 bits of the current time in milliseconds usually
      // gives each post its own id, so a repeated text does not replace the earlier notification.
      int notificationId = calcHash(text) ^ (int) date.getTime();
  
      mNotificationManager.notify(notificationId, mBuilder.build());
    }
  }
  
  private void sendNotification(String msg,String text) 
  {
    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    if(mNotificationManager != null)
    {
   
      // Identical to sendNotification14 except for the icon name.
      int resId = this.getResources().getIdentifier("icon_36x36","drawable",this.getPackageName());
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this); 
      
      mBuilder 
        .setDefaults(Notification.DEFAULT_SOUND) 
        .setSmallIcon(resId) 
        .setContentTitle(msg) 
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text)) 
        .setContentText(text); 
      
      try
      {
        
        Intent intent = new Intent(this, NotificationReceiver.class);
  
        PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent, 0);
  
        mBuilder.setContentIntent(contentIntent);
      }catch(Exception e){}
      
      Date date = new Date();
      int notificationId = calcHash(text) ^ (int) date.getTime();
  
      mNotificationManager.notify(notificationId, mBuilder.build());
    }
  }
}
