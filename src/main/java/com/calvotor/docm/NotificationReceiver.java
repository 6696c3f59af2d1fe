package com.calvotor.docm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class NotificationReceiver extends Activity 
{
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    // Launches the app unless the proxy or the main activity is running; then this activity just
    // closes.
    if(DOCMUtil.AppState_Proxy != DOCMUtil.AppState_ && DOCMUtil.AppState_Main != DOCMUtil.AppState_)
    {
      PackageManager pm = getPackageManager();
      try 
      {
         // A null launch intent throws here and lands in the catch, which closes this activity.
         Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
         launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(launchIntent);
      }
      catch (Exception e) 
      {
        finish();
      }
    }
    else
    {
      finish();
    }
  }
}
