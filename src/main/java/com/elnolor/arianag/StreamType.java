/*
 * Declares the only way remote tracks are played.
 */
package com.elnolor.arianag;

/**
 * How remote tracks are played: streamed from their address.
 */
public enum StreamType
{
  STREAM
}
