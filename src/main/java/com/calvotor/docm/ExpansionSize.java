package com.calvotor.docm;

/**
 * Size is the expansion file's expected size in bytes. The dummy downloader logs it beside the file
 * name and shows its progress against it.
 */
public class ExpansionSize 
{
  public final static long    Size  = 1;
  public final static byte[]  Hash  = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
}
