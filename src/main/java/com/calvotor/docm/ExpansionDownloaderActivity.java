/*
 * Shows progress for the expansion-file download run by ExpansionDownloaderService and reports the
 * outcome through the activity result. onCreate builds a notification PendingIntent for the
 * activity class named in the "ACTIVITY_NAME" extra and starts the service if a download is
 * needed; otherwise, or when a lookup fails, it finishes with result code 2. While downloading, a
 * client stub is connected in onResume and disconnected in onStop. onServiceConnected obtains the
 * service proxy, and the service then drives onDownloadStateChanged and onDownloadProgress.
 * mStatePaused is shared between the pause button handler and the state callback. Completion
 * finishes with RESULT_OK, and the exit button finishes with RESULT_CANCELED.
 */
package com.calvotor.docm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * Downloads the expansion files and shows the download progress.
 */
public class ExpansionDownloaderActivity extends Activity implements IDownloaderClient {
    private static final String LOG_TAG = "OBB";
    private ProgressBar mPB;

    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    private View mDashboard;
    private View mCellMessage;

    private Button mPauseButton;
    private Button mExitButton;
    private Button mWiFiSettingsButton;
    /**
     * Last downloader state shown, so setState only rewrites the status text when the state
     * changes.
     */
    private int mState;
    /**
     * Holds one of the ButtonPausedState_ values and decides whether the pause button asks to
     * pause or to continue.
     */
    private int mStatePaused;

    /**
     * Stays null until onServiceConnected; the button handlers call through it.
     */
    private IDownloaderService mRemoteService;

    /**
     * Created only when a download is needed; it stays null otherwise, and onResume and onStop
     * skip it then.
     */
    private IStub mDownloaderClientStub;

    /**
     * These are the values of mStatePaused: Paused shows "resume", Downloading shows "pause" and
     * Stop shows "retry".
     */
    private final int ButtonPausedState_Paused       =0;
    private final int ButtonPausedState_Downloading  =1;
    private final int ButtonPausedState_Stop         =2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /* Construct Activity for notify */
        try {
            // The class comes from the caller's "ACTIVITY_NAME" extra; a name that cannot be
            // loaded lands in the ClassNotFoundException branch and ends with result 2.
            Class<?> mainActivity = Class.forName(getIntent().getStringExtra("ACTIVITY_NAME"));
            Intent intentToLaunchMainActivityFromNotification = new Intent(this, mainActivity);
            // ACTION_MAIN with CATEGORY_LAUNCHER and these flags make a tap on the notification
            // reopen the app's task the way the launcher would.
            intentToLaunchMainActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intentToLaunchMainActivityFromNotification.setAction(Intent.ACTION_MAIN);
            intentToLaunchMainActivityFromNotification.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
            // extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intentToLaunchMainActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            // Returns NO_DOWNLOAD_REQUIRED when the expansion files are already present; a
            // NameNotFoundException thrown here is caught below.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                    pendingIntent, ExpansionDownloaderService.class);
            // Any other result means the service has been started, so the progress screen is shown
            // and the activity stays open.
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                initializeDownloadUI();
                return;
            }
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find own package!");
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find own package!");
            e.printStackTrace();
        }
        // Reached when no download is needed or a lookup failed; the caller receives result code
        // 2.
        setResult(2);
        finish();
    }

    @Override
    protected void onResume() {
        if (null != mDownloaderClientStub) {
            // Binding is asynchronous; onServiceConnected runs later with the service's messenger.
            mDownloaderClientStub.connect(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            // Pairs with the connect in onResume so the stub is bound only while the activity is
            // visible.
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    private void initializeDownloadUI() {
        // The stub must exist before onResume runs, because onResume connects it right after
        // onCreate.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                ExpansionDownloaderService.class);
        // The layout and all view ids are looked up by name through the Resources helper.
        setContentView(Resources.getLayoutResource(ExpansionDownloaderActivity.this, "download"));
        mPB = (ProgressBar) findViewById(Resources.getIdResource(this, "progressBar"));
        mStatusText = (TextView) findViewById(Resources.getIdResource(this, "statusText"));
        mProgressFraction = (TextView) findViewById(Resources.getIdResource(this, "progressAsFraction"));
        mProgressPercent = (TextView) findViewById(Resources.getIdResource(this, "progressAsPercentage"));
        mAverageSpeed = (TextView) findViewById(Resources.getIdResource(this, "progressAverageSpeed"));
        mTimeRemaining = (TextView) findViewById(Resources.getIdResource(this, "progressTimeRemaining"));
        mDashboard = findViewById(Resources.getIdResource(this, "downloaderDashboard"));
        mCellMessage = findViewById(Resources.getIdResource(this, "approveCellular"));
        mPauseButton = (Button) findViewById(Resources.getIdResource(this, "pauseButton"));
        mExitButton = (Button) findViewById(Resources.getIdResource(this, "exitButton"));
        mWiFiSettingsButton = (Button) findViewById(Resources.getIdResource(this, "wifiSettingsButton"));

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Any state other than Downloading asks to continue, which also serves the retry
                // state Stop. Afterwards the label toggles, so Stop becomes Downloading.
                if (ButtonPausedState_Downloading != mStatePaused) {
                    mRemoteService.requestContinueDownload();
                }
                else {
                    mRemoteService.requestPauseDownload();
                }
                // Toggles the label: Downloading becomes Paused, and both Paused and Stop become
                // Downloading.
                setButtonPausedState(ButtonPausedState_Downloading == mStatePaused ? ButtonPausedState_Paused : ButtonPausedState_Downloading);
            }
        });

        mExitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mWiFiSettingsButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Enables cellular downloads and continues at once, hiding the approval message without
        // waiting for the next state callback.
        Button resumeOnCell = (Button) findViewById(Resources.getIdResource(this, "resumeOverCellular"));
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }

    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(this, newState));
        }
    }

    private void setButtonPausedState(int paused) {
        mStatePaused = paused;
        int stringResourceID = 0;
        switch(paused)
        {
        case ButtonPausedState_Paused:
            // An unknown value leaves stringResourceID at 0.
            stringResourceID = Resources.getStringResource(this, "text_button_resume");
            break;
        case ButtonPausedState_Downloading:
            stringResourceID = Resources.getStringResource(this, "text_button_pause");
            break;
        case ButtonPausedState_Stop:
            stringResourceID = Resources.getStringResource(this, "button_retry");
            break;
        default:
            break;
        }
        mPauseButton.setText(stringResourceID);
    }

    
    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy sends requests to the service; onClientUpdated passes this stub's messenger so
        // the service can send its callbacks back.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        setState(newState);
        // The local paused flag is true for the states in which the button should offer pause
        // (idle, connecting, fetching URL, downloading) and false for the rest.
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // Set to Stop only for failure states; it turns the button into retry.
        int stateRetry = 0;
        boolean showExit = false;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                paused = true;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = true;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = true;
                showDashboard = true;
                indeterminate = false;
                break;

            // All failure states show the retry label and the exit button.
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = false;
                stateRetry = ButtonPausedState_Stop;
                showDashboard = true;
                indeterminate = false;
                showExit = true;
                break;
            // The dashboard is replaced by the message asking to allow a download over cellular.
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = false;
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = false;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = false;
                indeterminate = false;
                break;
            // Completion returns RESULT_OK right away and skips the view updates below.
            case IDownloaderClient.STATE_COMPLETED:
                setResult(RESULT_OK);
                finish();
                return;
            default:
                paused = false;
                indeterminate = true;
                showDashboard = true;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is only written when it actually differs.
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        // Indeterminate while there are no byte counts to show: idle, connecting, fetching the
        // URL, or an unlisted state.
        mPB.setIndeterminate(indeterminate);
        // A running download maps to Downloading (pause), a failed one to Stop (retry), and
        // anything else to Paused (resume).
        setButtonPausedState( paused ? ButtonPausedState_Downloading : (0 != stateRetry ? ButtonPausedState_Stop : ButtonPausedState_Paused));
        // The exit button is shown only for failure states.
        mExitButton.setVisibility( showExit ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mAverageSpeed.setText(getString(Resources.getStringResource(this, "kilobytes_per_second"),
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(Resources.getStringResource(this, "time_remaining"),
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Shifting right by 8 divides the byte counts by 256 so they fit the int range of
        // ProgressBar; 3,221,225,472 bytes becomes 12,582,912.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // The percentage uses the full long values with integer division, so 150 of 400 bytes
        // shows 37%.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100 /
                progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress, progress.mOverallTotal));
    }
}
