/*
 * Gives the downloader library's DownloaderService its alarm receiver class, public key and salt.
 * The instance method and other callers both get the key from getPublicKeyStatic. While the static
 * Bytes is null it returns Base64PublicKey; otherwise it returns a String built from
 * DOCMUtil.get(Bytes).
 */
package com.calvotor.docm;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * 拡張ファイルのダウンロードサービス
 */
public class ExpansionDownloaderService extends DownloaderService {
    /** 
     * 公開鍵のバイト列。nullの場合はBase64PublicKeyを使う。
     */
    public static byte[] Bytes = null;
    private static String Base64PublicKey = "XXX";

    /**
     * ダウンローダー用のソルト
     */
    private static byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    @Override
    public String getAlarmReceiverClassName() {
        return ExpansionAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        return getPublicKeyStatic();
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }
    
    public static String getPublicKeyStatic() {
        return ExpansionDownloaderService.Bytes == null ? Base64PublicKey : new String(DOCMUtil.get(Bytes));
    }

}
