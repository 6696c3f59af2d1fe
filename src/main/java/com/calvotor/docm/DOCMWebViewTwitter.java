/*
 * Shows a full-screen landscape screen in which the page given by the "URL" extra loads in a
 * WebView taking 70% of the display height, with an instruction label, a numeric code box and a
 * Cancel/OK button row below. Pressing OK returns the typed digits, while Cancel and releasing the
 * back key return an empty string. All three go through close, which tears down the WebView and
 * hands the value back as the "PIN" extra with RESULT_OK. closeWebView acts at most once because
 * it clears webView_, so onDestroy can call it again after close without cleaning the view twice.
 */
package com.calvotor.docm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Twitterに関するwebView
 * 
 * (一応Activity)
 */
public class DOCMWebViewTwitter
 extends Activity
{
    //---- フィールド ----

    private WebView webView_;
    /**
     * Kept as a field so closeWebView can detach the WebView from it before cleanup.
     */
    private FrameLayout frameLayout_ = null;
    /**
     * Empty when the intent carries no extras; if extras exist but have no "URL" key,
     * Bundle.getString yields null instead.
     */
    private String uri_; // 開くURL


    //---- Activity の実装 ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All window setup happens before setContentView at the end of onCreate, which
        // requestWindowFeature requires.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ディスプレイサイズを取得する
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // The web area gets 70% of the screen height, so a 1080 px tall display gives 756 px.
        final int height = (int) (metrics.heightPixels * 0.7f);

        // 渡されたパラメータを取得
        Bundle extras = getIntent().getExtras();
        uri_ = "";
        if( extras != null ) {
            uri_ = extras.getString("URL");
        }

        //---- ViewCreate ----

        // 表示のベースになるレイアウト
        LinearLayout topLinearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams toplayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        topLinearLayout.setLayoutParams(toplayoutParams);
        topLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // フレームレイアウトを生成して、その後にWebViewをレイアウトに追加する
        frameLayout_ = new FrameLayout(this);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, height);
        frameLayout_.setLayoutParams(frameLayoutParams);
        frameLayout_.setMinimumHeight(height);
        // The returned WebView is kept in webView_ so it can be loaded below and torn down in
        // closeWebView.
        webView_ = DOCMUtil.addWebView(this, frameLayout_);

        // PIN入力部をレイアウト
        TextView txPin = new TextView(this);
        txPin.setText("Twitter登録を行い、下のボックスに「認証コード」を入力してください\n"+
                       "(すでにお持ちのアカウントを使用する方は認証を行ってください)");
        LinearLayout.LayoutParams pinLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pinLayoutParams.gravity = Gravity.CENTER;
        txPin.setLayoutParams(pinLayoutParams);

        // PINを入力するためのボックス
        final EditText editText = new EditText(this);
        // Number input class makes the soft keyboard offer digits for the code.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setMaxLines(1);
        editText.setMinLines(1);
        editText.setLines(1);
        // getTextSize is in pixels. Below 5 px the box falls back to half the screen width;
        // otherwise it is 32 times the text size, so 24 px text gives a 768 px box.
        final float textSize = editText.getTextSize();
        if (textSize < 5) {
            editText.setWidth((int) (metrics.widthPixels * 0.5f));
        } else {
            editText.setWidth((int) (textSize * 32.0f));
        }
        editText.setHint("認証コード");
        LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editLayoutParams.gravity = Gravity.CENTER;
        editText.setLayoutParams(editLayoutParams);
        
        // ボタンを配置するためのレイアウト
        LinearLayout bottomLinearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLayoutParams.gravity = Gravity.CENTER;
        bottomLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLinearLayout.setLayoutParams(bottomLayoutParams);

        // ボタン作成
        final int okStringId     = Resources.getStringResource(this, "button_ok");
        final int cancelStringId = Resources.getStringResource(this, "button_cancel");
        // ボタンの幅を指定
        int btnWidth = (metrics.widthPixels - 30) / 2;
        if (300 < btnWidth) {
            btnWidth = 300; // Ｘが極端に大きい端末では300以内に。
        }
        Button ok = new Button(this);
        ok.setText(okStringId);
        ok.setWidth(btnWidth);
        Button cancel = new Button(this);
        cancel.setText(cancelStringId);
        cancel.setWidth(btnWidth);
        // レイアウトに追加
        bottomLinearLayout.addView(cancel);
        bottomLinearLayout.addView(ok);

        // Activity に表示ViewをaddViewする
        topLinearLayout.addView(frameLayout_);
        topLinearLayout.addView(txPin);
        topLinearLayout.addView(editText);
        topLinearLayout.addView(bottomLinearLayout);
        
        //---- EventListener ----

        // OKボタンが押された
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing typed gives an empty string, the same value Cancel sends.
                Editable pin = editText.getText();
                close(pin.toString());
            }
        });

        // Cancelボタンが押された
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close("");
            }
        });

        //---- 初期処理 ----

        // WebView にロード
        webView_.loadUrl(uri_);

        setContentView(topLinearLayout);
    }

    /**
     * WebViewを閉じる。
     */
    private void closeWebView() {
        // The null check makes repeated calls harmless; the second call from onDestroy after close
        // finds nothing to do.
        if (webView_ != null) {
            // The pending load is stopped before the view is detached and cleaned.
            webView_.stopLoading();
            // frameLayoutからwebViewを削除
            if (frameLayout_ != null) {
                frameLayout_.removeView(webView_);
            }
            // webViewの後始末実行
            DOCMWebView.cleanWebView(webView_);
            // Cleared so later calls skip the teardown.
            webView_ = null;
        }
    }

    /**
     * Every exit reports RESULT_OK, so the caller can only tell a cancel apart by an empty "PIN"
     * value.
     */
    private void close(final String pin) {
        closeWebView();
        // 認証結果をActivityCallbackとして返す
        Intent intent = new Intent();
        intent.putExtra("PIN", pin);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    /**
     * アクティビティの終了時に呼ばれるメソッド
     * ActivityのonDestroyをオーバーライド
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers destruction that did not pass through close; after close this call does nothing.
        closeWebView();
    }

    /**
     * キーイベントを取得する。
     * ActivityのdispatchKeyEventをオーバーライド。
     * 戻るボタンが離されたら空のPINで閉じる。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent msg) {
        // Only the key release triggers close, so one press closes once rather than on both down
        // and up; the event still goes on to super.
        if (msg.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (msg.getAction() == KeyEvent.ACTION_UP) {
                close("");
            }
        }
        return super.dispatchKeyEvent(msg);
    }
}
