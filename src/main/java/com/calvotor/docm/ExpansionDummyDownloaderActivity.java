/*
 * Downloads the app's main expansion file over authenticated HTTP into the expansion save
 * directory while showing progress, then closes with a result code for the caller. onCreate reads
 * the package version code, derives the file name from it, builds the layout and starts
 * DownloadOBBTask with the URI from DOCMUtil.getpath(). The task's background step builds a client
 * with createHttpClient, adds credentials with setAuthentication, streams the body to disk and
 * shuts the client down with destroyHttpClient. Byte counts flow to the views that
 * initializeDownloadUI found. Result 2 means failure, RESULT_OK a complete download and
 * RESULT_CANCELED a cancelled one.
 */
package com.calvotor.docm;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ExpansionDummyDownloaderActivity extends Activity 
{
  //Progress Bar Status
  private ProgressBar     mPB;
  private TextView        mProgressFraction;
  private TextView        mProgressPercent;
  /**
   * Expansion file name set in onCreate; the task is handed the same string.
   */
  private String          filename_;

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
        super.onCreate(savedInstanceState);
        // Theme and window features are set before setContentView in initializeDownloadUI, because
        // window features must be requested before content is added.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        
        // The package version code serves as the expansion file's version, so the file name
        // changes with each versionCode.
        int expfileVersion = 0; 
        
        try 
        {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            expfileVersion = pi.versionCode; 
        } 
        catch (PackageManager.NameNotFoundException e1) 
        {
            e1.printStackTrace();
            // If the app's own package can't be found, the activity reports code 2 and returns
            // before any UI or download is set up.
            this.setResult(2);
            finish();
            return;
        }
        
        // true selects the main expansion file rather than the patch file in the Helpers naming
        // scheme.
        this.filename_ = Helpers.getExpansionAPKFileName(this, true, expfileVersion);
        
        Log.v("OBB", this.filename_+", Size: "+ ExpansionSize.Size);
        
        // Set up the download UI.
        initializeDownloadUI();
        
        String url_name = DOCMUtil.getpath();
      
        // URI.create throws an unchecked IllegalArgumentException if the string is not a valid
        // URI, and nothing here catches it.
        URI url = URI.create(url_name);

        // Start the file download.
        new DownloadOBBTask(this,this.filename_).execute(url);
  }
  
  /**
   * Finds the layout and views by name through Resources; the task's UI callbacks use these
   * fields, so this must run before the task starts.
   */
  private void initializeDownloadUI() 
  {
        setContentView(Resources.getLayoutResource(this,"download"));
        mPB = (ProgressBar) findViewById(Resources.getIdResource(this,"progressBar"));
        mProgressFraction = (TextView) findViewById(Resources.getIdResource(this,"progressAsFraction"));
        mProgressPercent = (TextView) findViewById(Resources.getIdResource(this,"progressAsPercentage"));
  }
  
  /**
   * Connect and read timeouts are both 10 seconds, so a stalled server ends in an IOException,
   * which doInBackground turns into a null file.
   */
  private DefaultHttpClient createHttpClient() 
  {
        // Sets up the http part of the service.
        final int TIMEOUT_MILLISECONDS = 10000;
        final int SOCKET_BUFFER_SIZE = 4096;
        
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams
                        .setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
        HttpConnectionParams.setConnectionTimeout(params,
          TIMEOUT_MILLISECONDS);
        HttpConnectionParams.setSoTimeout(params,
          TIMEOUT_MILLISECONDS);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpProtocolParams.setVersion(params,
          HttpVersion.HTTP_1_1);

        return new DefaultHttpClient(params);
  }
  
  private HttpHost getHost(URI uri)
  {
	  // getPort gives -1 when the URI names no port, and HttpHost then uses the scheme's default
	  // port.
	  return new HttpHost(uri.getHost(), uri.getPort(),uri.getScheme());
  }
  
  private DefaultHttpClient setAuthentication(DefaultHttpClient client,HttpHost host)
  {

    String username = DOCMUtil.getuser();
    String password = DOCMUtil.getpass();

    // Credentials are scoped to this host and port, so they are offered only when that host asks
    // for authentication.
    client.getCredentialsProvider().setCredentials(
        new AuthScope(host.getHostName(), host.getPort()),
        new UsernamePasswordCredentials(username, password));

    return client;
  }
  
  private void destroyHttpClient(HttpClient httpclient) 
  {
        if (httpclient != null) 
        {
        	// The null check covers failures that happen before a client was created.
        	httpclient.getConnectionManager().shutdown();
        }
   }

  /**
   * Async Task: Download the OBB file in the background.
   */
  class DownloadOBBTask extends AsyncTask<URI, Integer, File> 
  {
        /**
         * 2048 bytes, used for the read buffer and both buffered streams, so each publishProgress
         * reports at most 2048 bytes.
         */
        private final static int BUFFER_SIZE=0x800;
                
        /**
         * Running byte count, reset in onPreExecute and advanced only on the UI thread in
         * onProgressUpdate.
         */
        private int totalDownloaded_;
        
        private Activity        activity_;
        private String          filename_;
        
        public DownloadOBBTask(Activity activity,String filename) 
        {
                this.activity_ = activity;
                this.filename_ = filename;
        }

        /**
         * Before starting the download, reset the progress display.
         */
        @Override
        protected void onPreExecute() 
        {
                totalDownloaded_ = 0;

                this.activity_.runOnUiThread(new Runnable() 
                {
                  public void run() 
                  {     
                    // The bar and the totals count bytes of the expected ExpansionSize.Size.
                    mPB.setMax((int) ExpansionSize.Size);
                    mPB.setProgress(0);
                    mProgressFraction.setText("0/"+ExpansionSize.Size);
                    mProgressPercent.setText("0%");   
                  }
                });

        }
        
        @Override
        protected File doInBackground(URI... params) 
        {               
               
                HttpResponse response = null;
                BufferedInputStream is = null;
                File file = null;
           
                DefaultHttpClient client = null;
                
                // The save directory is created first; the result of mkdirs is ignored, so an
                // existing directory is fine.
                String saveFilePath = Helpers.getSaveFilePath(this.activity_);
                File destinationDir = new File(saveFilePath);
                destinationDir.mkdirs();
                
                String fullPath = saveFilePath + File.separator + filename_;
                
                // We'll read all the bytes from the stream into this byte array.
                byte[] buffer = new byte[BUFFER_SIZE];
                try 
                {
                  HttpHost host = getHost(params[0]);
                  
                  // Only the URI path is sent, and client.execute resolves it against host, so any
                  // query string is left out.
                  HttpGet httpget = new HttpGet(params[0].getPath());
                  // The file name travels as a custom "file" header.
                  httpget.setHeader("file",filename_);

                  client = setAuthentication(createHttpClient(),host);
                  
                  response = client.execute(host,httpget);
                  
                  // Any status other than 200, redirects included, ends the task before a file is
                  // created, and the null file reports failure.
                  if (!( response.getStatusLine().getStatusCode() == 200 )) 
                  {
                    // Failed: Could not get the file from the server.
                    return file;  
                  }
                  
                  // An existing file of the same name is replaced, so the download starts from an
                  // empty file.
                  file = new File ( fullPath );

                  if(file.exists())
                  {
                    file.delete();
                  }
                  file.createNewFile();
                  
                  is = new BufferedInputStream(response.getEntity().getContent(),BUFFER_SIZE);
                  BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file),BUFFER_SIZE);
                  
                  try
                  {
                    int bytesRead;
                    // read returns -1 at end of stream, which stops the loop; for example, a
                    // 5000-byte body can arrive as reads of 2048, 2048 and 904 bytes.
                    while ((bytesRead=is.read(buffer)) > 0) 
                    {
                      os.write(buffer, 0, bytesRead);
                
                      // Update the progress
                      publishProgress(bytesRead);
                      
                      // Check to see if the user cancelled us.
                      if ( this.isCancelled() ) 
                      {
                            // On cancel the loop stops, but the partial file is still flushed,
                            // closed and returned, so onCancelled receives a non-null file.
                            break;
                      }
                    }
                    os.flush();
                  } 
                  finally
                  {
                    os.close();
                    is.close();
                  }   
                } 
                catch (final MalformedURLException e) 
                {
                  // Cancel: Exception during download.
                  e.printStackTrace();
                  // MalformedURLException extends IOException, so it has to be caught before it;
                  // both handlers return null, which onPostExecute reports as code 2.
                  file = null;
                } 
                catch (final IOException e) 
                {
                  // Cancel: Exception during IO.
                  e.printStackTrace();
                  file = null;
                }
                finally
                {
                  // Runs on every exit from the try, including the early return for a non-200
                  // status.
                  destroyHttpClient(client);
                }
                return file;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) 
        {

          this.activity_.runOnUiThread(new Runnable() 
          {
            public void run() 
            {           
             
                // onProgressUpdate already runs on the UI thread, so runOnUiThread runs this block
                // at once.
                mPB.incrementProgressBy(values[0]);
                totalDownloaded_ += values[0];
            
                mProgressFraction.setText(totalDownloaded_+"/"+ExpansionSize.Size);
                // For example, 512 of 2048 bytes gives 25.0 and shows "25%"; the int cast turns
                // 99.9 into 99.
                float progress = ((float)totalDownloaded_ / (float)ExpansionSize.Size) * 100;
                mProgressPercent.setText(Integer.toString((int) progress) + "%");   
              }
          });
          
        }

        @Override
        protected void onCancelled(File file) 
        {
              // onPostExecute is skipped for a cancelled task, so the result is reported here.
              onPostExecute(file);
        }

        @Override
        protected void onPostExecute(File file) 
        {
              // Report the download result to the caller.
              if (file==null) 
              {
                // A null file covers non-200 responses and I/O errors; 2 differs from RESULT_OK
                // (-1) and RESULT_CANCELED (0), so the caller can tell them apart.
                setResult(2);                
              }
              else if (this.isCancelled()) 
              {
                // Reached through onCancelled when the loop broke early, which leaves a partial
                // file on disk.
                setResult(Activity.RESULT_CANCELED);
              }
              else
              {
                setResult(Activity.RESULT_OK);
              }
              
              // setResult and finish act on the enclosing activity, so the caller receives the
              // code when the activity closes.
              finish();
        }
  }  
}
