/*
 * Downloads one URL per queued intent to a file on IntentService's worker thread, keeping WiFi
 * awake meanwhile and reporting each stage as a local broadcast that carries the request's extras.
 * onHandleIntent reads the request, records its URI and timestamp in shared volatile fields, and
 * calls downloadFile, which hands a ProgressListener to HttpDownloader and broadcasts DOWNLOADING,
 * PROGRESS or ERROR. A CANCEL intent is acted on in onStartCommand on the main thread, which
 * matches it against those fields and sets the cancel flags that the worker and listener read.
 * After the download returns, onHandleIntent broadcasts CANCELLED or DOWNLOADED.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{

  public FileDownloader()
  {
    super("FileDownloader");
  }

  /**
   * Written on the main thread by onStartCommand and onDestroy and read on the worker thread after
   * a download, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Timestamp and URI of the request being handled, kept so onStartCommand can compare a CANCEL's
   * extras with them; a timestamp of 0 means the request gave none.
   */
  private volatile long timestamp;
  private volatile String fromUri;
  /**
   * Set in onCreate, which runs before any intent is delivered, so every send method can rely on
   * it.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Returns the file written, the existing file when overwrite is false and it already exists, or
   * null on a null URI or path or on an IOException, after an ERROR broadcast. When filePath is a
   * directory the name comes from the URL, e.g. a URI whose path ends in 001.mp3 into the
   * directory /sdcard/quran gives /sdcard/quran/001.mp3.
   */
  private File downloadFile(final String fromUri, final String filePath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent sourceIntent)
  {
    if(fromUri == null || filePath == null)
    {
      return null;
    }
    File outputFile = new File(filePath);
    if(outputFile.isDirectory())
    {
      final String fileName = URLUtil.guessFileName(fromUri, null, null);
      if(fileName == null)
      {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      outputFile = new File(outputFile, fileName);
    }
    // Skipping here sends no DOWNLOADING broadcast, but onHandleIntent still reports DOWNLOADED
    // for the existing file.
    if(!overwrite && outputFile.exists())
    {
      return outputFile;
    }
    // Keep WiFi awake for the duration of the download.
    WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    try
    {
      if (wifilock != null)
      {
        // Not reference counted, so the single release in finally frees the lock however many
        // times acquire ran.
        wifilock.setReferenceCounted(false);
        try
        {
          wifilock.acquire();
        }
        catch (UnsupportedOperationException e)
        {
          // A lock that cannot be acquired does not stop the download.
          e.printStackTrace();
        }
      }
      final String finalFilePath = outputFile.getAbsolutePath();
      sendDownloading(fromUri, finalFilePath, sourceIntent);
      // A new listener for each download, holding a copy of the request intent; the field lets
      // onStartCommand and onDestroy flag the running transfer.
      this.progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
      // Blocks this worker thread for the transfer; the listener's onProgress result passes the
      // cancel flag back to HttpDownloader.
      HttpDownloader.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
    }
    catch(final IOException e)
    {
      e.printStackTrace();
      sendError(fromUri, e.getMessage(), sourceIntent);
      return null;
    }
    finally
    {
      // Runs after success, an IOException or any other exception, so the lock is released before
      // this method exits.
      if (wifilock != null && wifilock.isHeld())
        wifilock.release();
    }
    return outputFile;
  }

  /**
   * Each send method builds a fresh intent with its action and the default category, copies in
   * every extra of the request, then adds its own; those later puts replace request extras with
   * the same key.
   */
  private void sendDownloading(final String fromUri, final String toPath, final Intent sourceIntent)
  {
    final Intent intent = new Intent();
    intent.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(sourceIntent != null)
    {
      intent.putExtras(sourceIntent.getExtras());
    }
    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendCancelled(final String fromUri, final Intent sourceIntent)
  {
    final Intent intent = new Intent();
    intent.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(sourceIntent != null)
    {
      intent.putExtras(sourceIntent.getExtras());
    }
    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendError(final String fromUri, final String errorMessage, final Intent sourceIntent)
  {
    final Intent intent = new Intent();
    intent.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(sourceIntent != null)
    {
      intent.putExtras(sourceIntent.getExtras());
    }
    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Flags both the worker and the live listener so an ongoing transfer stops sending progress as
    // the service goes away.
    cancelled = true;
    if(progressListener != null)
    {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A CANCEL was handled in onStartCommand; IntentService still queues it here, where it has
    // nothing to download.
    if("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.action.CANCEL".equals(intent.getAction()))
    {
      return;
    }
    // Stored in fields so a CANCEL handled on the main thread can be matched to this request;
    // timestamp defaults to 0 and overwrite to true.
    fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI");
    timestamp = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TIMESTAMP", 0);
    final String toPath = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH");
    final String acceptHeader = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.ACCEPT_HEADER");
    final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.UNACCEPTABLE_MIME_TYPES");
    final boolean overwrite = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.OVERWRITE", true);

    // A missing URI or path is reported as an ERROR here instead of reaching downloadFile, whose
    // own null check would return silently.
    if(fromUri == null || toPath == null)
    {
      sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    final File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // The cancel flag is checked first, so a stopped download is reported as CANCELLED even when a
    // file object came back; a null file without a cancel means ERROR was already sent.
    if(cancelled)
    {
      sendCancelled(fromUri, intent);
    }
    else if(outputFile != null)
    {
      final String finalFilePath = outputFile.getAbsolutePath();
      sendDownloaded(fromUri, finalFilePath, intent);
    }
  }

  private void sendDownloaded(final String fromUri, final String toPath, final Intent sourceIntent)
  {
    final Intent intent = new Intent();
    intent.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(sourceIntent != null)
    {
      intent.putExtras(sourceIntent.getExtras());
    }
    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if(action != null && action.equals("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.action.CANCEL"))
      {
        String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TIMESTAMP", 0);
        // A cancel request older than the current download does not apply to it.
        boolean notStale = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
        // && binds tighter than ||, so a CANCEL with no URI stops whatever is running regardless
        // of timestamp, an empty URI never matches, and otherwise URI and timestamp must match:
        // with a running timestamp of 200, a cancel stamped 150 is ignored while 200, 250 or 0
        // stops it.
        if(fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && notStale)
        {
          cancelled = true;
          if(progressListener != null)
          {
            progressListener.cancelled = true;
          }
          // The broadcast carries the running URI, not the cancel's own, so a URI-less cancel
          // still names the download it stopped.
          sendCancelled(this.fromUri, intent);
          stopSelf();
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  volatile ProgressListener progressListener;

  /**
   * Turns HttpDownloader callbacks for one download into PROGRESS broadcasts; totalBytes stays 0
   * until onTotalBytes is called.
   */
  private final class ProgressListener implements HttpDownloader.Callback
  {
    private String fromUri;
    private long totalBytes;
    private Intent sourceIntent;
    volatile boolean cancelled;

    ProgressListener(final String fromUri, final Intent sourceIntent)
    {
      this.fromUri = fromUri;
      this.sourceIntent = sourceIntent;
    }

    @Override
    public final int getUpdateInterval()
    {
      // E.g. a 100 MB total gives 5242880-byte steps, while a 10 MB total, or a total still 0,
      // gives the 2097152-byte floor.
      return Math.max((int)(0.05 * totalBytes), 2097152); // Send read progress bytes update every 5% of Total Bytes or every 2MB, whichever is greater.
    }

    @Override
    public final void onTotalBytes(final long totalBytes)
    {
      this.totalBytes = totalBytes;
    }

    @Override
    public final boolean onProgress(final long progressBytes)
    {
      if(!cancelled) // If download is cancelled during progress event, then immediately stop to prevent sending unnecessary signals.
      {
        FileDownloader.this.sendProgress(fromUri, totalBytes, progressBytes, sourceIntent);
      }
      // Returns the flag in both cases, so once cancelled no more PROGRESS broadcasts go out and
      // HttpDownloader receives true.
      return cancelled;
    }
  }

  /**
   * totalBytes is 0 here when onTotalBytes was never called, so receivers cannot take it as a real
   * size in that case.
   */
  private void sendProgress(final String fromUri, final long totalBytes, final long progressBytes, final Intent sourceIntent)
  {
    final Intent intent = new Intent();
    intent.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.PROGRESS");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(sourceIntent != null)
    {
      intent.putExtras(sourceIntent.getExtras());
    }
    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PROGRESS_BYTES", progressBytes);
    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TOTAL_BYTES", totalBytes);
    broadcastManager.sendBroadcast(intent);
  }
}
