/*
 * Gives the Unity player a bridge to Play Services checks and cloud messaging registration. Each
 * entry point gets the activity from UnityPlayer.currentActivity. The constructor keeps a
 * messaging instance only when Play Services is available, and the register and unregister calls
 * need that instance, the activity and a fresh availability check before they start an AsyncTask.
 * Results return to a named game object through UnitySendMessage: "Error" when a precondition
 * fails, an empty string on success, or the exception message on failure. The registration ID is
 * kept in registrationId_ and read through getRegistrationId.
 */
package com.calvotor.docm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GcmService 
{
  /**
   * Stays null when Play Services was missing at construction, and becomes null again after close;
   * isGCMAvailable reports which.
   */
  private GoogleCloudMessaging gcm_ = null;
  private String registrationId_ = "";
  private static final String Error = "Error";

  /**
   * Status codes returned to Unity: 0 available, -1 a problem the user can resolve, -2 unavailable
   * or no current activity.
   */
  private final static int PlayServices_Available     = 0;
  private final static int PlayServices_Unavailable   = -2;
  private final static int PlayServices_Recoverable   = -1;
 
  private final static String SenderId =  "YOUR_GCM_SENDER_ID";
  private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  public GcmService()
  {
    Activity activity = UnityPlayer.currentActivity;
    if(activity != null)
    {
      Context context = activity.getApplicationContext();
      
      if(isPlayServicesAvailable(activity, context) == PlayServices_Available)
      {
        this.gcm_ = GoogleCloudMessaging.getInstance(context);
      }
    }
  }
  
  /**
   * Returns null instead of throwing if construction fails.
   */
  static public GcmService create()
  {
    GcmService gcs = null;
    try
    {
      gcs = new GcmService();
    }
    catch(Exception e)
    {
      
    }
    return gcs;
  }
  
  public void close()
  {
    if(this.gcm_ != null)
    {
      // Clearing the field after closing makes later register or unregister calls report Error
      // instead of using the closed instance.
      this.gcm_.close();
      this.gcm_ = null;
    }
  }

  public boolean isGCMAvailable()
  {
    return this.gcm_ != null;
  }

  public int isPlayServicesAvailable()
  {
    int result = 0;
    
    Activity activity = UnityPlayer.currentActivity;
    if(activity == null)
      return PlayServices_Unavailable;
    
    Context context = activity.getApplicationContext();
    result = isPlayServicesAvailable(activity, context);
    return result;
  }
  
  public int isPlayServicesAvailable(Activity activity, Context context)
  {
    // Check device for Play Services APK.
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (resultCode != ConnectionResult.SUCCESS) 
    {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
      {
        return PlayServices_Recoverable;
      } 
      else 
      {
        return PlayServices_Unavailable;
      }
    }
    return PlayServices_Available;
  }

  public int showErrorDialog()
  {
    // Stays unavailable when there is no current activity.
    int result = GcmService.PlayServices_Unavailable;

    Activity activity = UnityPlayer.currentActivity;
    if(activity != null)
    {
      Context context = activity.getApplicationContext();

    // Check device for Play Services APK.
      int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
      if (resultCode != ConnectionResult.SUCCESS) 
      {
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
        {
          // The Play Services dialog appears only for recoverable errors, and its outcome comes
          // back to the activity with request code 9000.
          GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
          
          result = GcmService.PlayServices_Recoverable;
        } 
        else 
        {
          result = GcmService.PlayServices_Unavailable;
        }

      }
      
      else
      {
        result = GcmService.PlayServices_Available;
      }
    }
    
    return result;
  }
  
  /**
   * Gets the current registration ID.
   * This value may be blank
   * @return registration ID
   */
  public String getRegistrationId()
  {
    return registrationId_;
  }


  /**
   * With a null game object no callback is made; method is passed through as given.
   */
  private static void sendMessage(String gameObject,String method,String message)
  {
    if(gameObject != null)
    {
      UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
  }
  
  /**
   * Asynchronously registers this device wit GCM.
   * Sends the result to the given Unity3d method when complete.
   * @param gameObject Unity3d game object name (nullable)
   * @param method Unity3d game object method (nullable)
   */
  public void registerInBackground(final String gameObject,final String method)
  {
    if(this.gcm_ == null)
    {
      sendMessage(gameObject, method, GcmService.Error);
    }
    else
    {
      Activity activity = UnityPlayer.currentActivity;
      if(activity == null)
      {
        sendMessage(gameObject, method, GcmService.Error);
      }
      else
      {
        
        Context context = activity.getApplicationContext();
        if(isPlayServicesAvailable(activity, context) != PlayServices_Available)
        {
          sendMessage(gameObject, method, GcmService.Error);
        }
        else
        {
          new AsyncTask<Void, Void, String>() 
          {
             @Override
             protected String doInBackground(Void... params)
             {
               String msg = "";
               // Cleared first, so a failed registration leaves an empty ID rather than the
               // previous one.
               registrationId_ = "";
               try
               {
                 registrationId_ = gcm_.register(SenderId);
               } 
               catch (IOException ex) 
               {
                 // msg stays empty on success, so the Unity callback receives "" and reads the ID
                 // through getRegistrationId; on failure the exception message can be null.
                 msg = ex.getMessage();
                 ex.printStackTrace();
               }        

               return msg;
             }
             
             @Override
             protected void onPostExecute(String msg) 
             {
               // onPostExecute runs on the UI thread, so the Unity message is sent from there.
               sendMessage(gameObject, method, msg);
             }
           }.execute(null, null, null);
        }
      }
    }
  }


  /**
   * Asynchronously deregisters this device from GCM.
   * Sends the result to the given Unity3d method when complete.
   * @param gameObject Unity3d game object name (nullable)
   * @param method Unity3d game object method (nullable)
   */
  public void unregisterInBackground(final String gameObject,final String method)
  {
    if(this.gcm_ == null)
    {
      sendMessage(gameObject, method, GcmService.Error);
    }
    else
    {
      Activity activity = UnityPlayer.currentActivity;
      if(activity == null)
      {
        sendMessage(gameObject, method, GcmService.Error);
      }
      else
      { 
        Context context = activity.getApplicationContext();
        if(isPlayServicesAvailable(activity, context) != PlayServices_Available)
        {
          sendMessage(gameObject, method, GcmService.Error);
        }
        else
        {
          new AsyncTask<Void, Void, String>() 
          {
             @Override
             protected String doInBackground(Void... params)
             {
               String msg = "";
               try
               {
                 gcm_.unregister();
                 // The stored ID is cleared only after unregister succeeds, so a failure keeps the
                 // old value.
                 registrationId_ = "";
               } 
               catch (IOException ex) 
               {
                 ex.printStackTrace();
                 msg = ex.getMessage();
               }        

               return msg;
             }
             
             @Override
             protected void onPostExecute(String msg) 
             {
               sendMessage(gameObject, method, msg);
             }
           }.execute(null, null, null);
        } //is_play_service_available
      } //unity3d_activity
    } //is_gcs_available
  }
}
