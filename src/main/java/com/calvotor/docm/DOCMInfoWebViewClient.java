package com.calvotor.docm;

/**
 * Client of the info web view (DOCMWebView.WebViewType_InfoWeb). It keeps the rules of the normal
 * web view: links outside the allowed hosts open in another app, and a load error shows the
 * error page.
 */
public class DOCMInfoWebViewClient extends DOCMWebViewClient {
}
