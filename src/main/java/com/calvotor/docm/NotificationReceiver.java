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
    
    // Launches the app unless DOCMUtil.AppState_ is 1 or 2; in those states this activity just
    // closes.
    if(1  != DOCMUtil.AppState_ && 2  != DOCMUtil.AppState_)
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
