/*
 * A TrackInfoTask for bundled assets that reads nothing: in the background it closes the first
 * descriptor it is given and returns ShoutcastMetadata.empty().
 */
package com.elnolor.arianag;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info for a bundled asset. An asset is a file, not a stream, so it has no stream metadata:
 * the result is the empty metadata once the asset's descriptor is closed.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
  public AssetMetadataTask(ResultListener aListener)
  {
    super(aListener);
  }

  @Override
  protected ShoutcastMetadata doInBackground(AssetFileDescriptor... someDescriptors)
  {
    try
    {
      // Closing here releases the descriptor the caller opened; a failed close is only logged, and
      // the empty result is still returned.
      someDescriptors[0].close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return ShoutcastMetadata.empty();
  }
}
