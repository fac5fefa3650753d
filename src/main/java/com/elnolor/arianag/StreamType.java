package com.elnolor.arianag;

/**
 * How remote tracks are played: streamed from their address, or downloaded first.
 */
public enum StreamType
{
  STREAM, DOWNLOAD
}
