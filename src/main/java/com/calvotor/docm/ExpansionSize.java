package com.calvotor.docm;

/**
 * Size is logged by the downloader activity beside the expansion file name.
 */
public class ExpansionSize 
{
  public final static long    Size  = 1;
  public final static byte[]  Hash  = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
}
