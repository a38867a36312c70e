/*
 * Runs media file operations on a background worker: copying, moving and deleting database
 * objects, renaming, creating folders, and writing caption, orientation or GPS location into
 * photos. onCreate starts and binds PhotoMapService, and onHandleIntent waits on a latch until
 * onServiceReady reports the binding ready before it dispatches on the "operation" extra. Every
 * operation reports through sendProgress to the caller's ResultReceiver: first a start bundle,
 * then one bundle after each object, and for batches a closing bundle with finished equal to
 * total. A "cancel" action sets a volatile flag from onStartCommand, and the batch loops check
 * that flag before each object.
 */
package eu.brisario.photomap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import cluster.ClusterItem;
import app.database.cursor.MediaCursor;
import app.database.ObjectDatabase;
import app.media.MediaEvent;
import geo.GeoPoint2;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import app.metadata.ExifUtils;
import app.scan2.ServiceConnectionAdapter;
import app.scan2.ServiceReadyListener;
import app.storage.FileHandle;
import app.storage.FileOps;

public class ObjectOperationIntentService extends IntentService implements ServiceReadyListener
{
   /**
    * Count of one, released by onServiceReady; onHandleIntent awaits it so no operation reaches
    * serviceBinder.getService() before the bound service has reported ready.
    */
   private final CountDownLatch ready = new CountDownLatch(1);
   /**
    * Volatile because onStartCommand writes it on the main thread while the batch loops read it on
    * the worker thread.
    */
   private volatile boolean cancelled = false;
   /**
    * Created in onCreate and used both to bind and to reach the bound service; onDestroy unbinds
    * only when it is non-null.
    */
   private ServiceConnectionAdapter serviceBinder = null;

   public ObjectOperationIntentService()
   {
      // The name given to IntentService names its single worker thread, which runs intents one at
      // a time in arrival order.
      super("ObjectOperationService");
   }

   // Operation 1 copies, 2 moves and 3 deletes the given objects.
   private void processObjects(Intent intent, int operationID)
   {
      // The receiver must be present, because sendProgress calls send on it without a null check;
      // "objects" must also be non-null, since it is iterated directly.
      ResultReceiver resultReceiver = intent.getParcelableExtra("progressReceiver");
      List<ClusterItem> objects = (ArrayList<ClusterItem>) intent.getSerializableExtra("objects");
      String destination = intent.getStringExtra("destination");
      ObjectDatabase database = ObjectDatabase.getInstance(this);
      // finished counts every object handled, including ones missing from the database, while
      // successes counts only those ending without an error message; with three objects, one
      // missing and one failing, this ends at finished 3, successes 1.
      int finished = 0;
      int successes = 0;
      for (ClusterItem item : objects)
      {
         if (cancelled)
            break;
         MediaCursor mediaCursor = database.queryObjectByKey(item);
         String name;
         String uriString;
         String errorMessage = null;
         Short type;

         // An object no longer in the database counts as finished but not successful, and no
         // progress bundle is sent for it.
         if (!mediaCursor.moveToFirst())
         {
            finished++;
            mediaCursor.close();
            continue;
         }
         type = mediaCursor.getDescriptionType();
         uriString = new String(mediaCursor.getData());
         name = type == null ? Uri.parse(uriString).getLastPathSegment() : mediaCursor.getDescription().getName();
         mediaCursor.close();
         // Sent before the work so the receiver sees the current name; the counts still reflect
         // only earlier objects.
         sendProgress(resultReceiver, finished, successes, objects.size(), name, null);
         if (operationID == 1 || operationID == 2)
         {
            boolean remove = operationID == 2;
            Uri newUri;
            try
            {
               newUri = FileOps.copyFile(this, uriString, destination, remove);
               // A null URI without an exception counts as finished, not successful, leaves the
               // database unchanged and sends no bundle for this object.
               if (newUri == null)
               {
                  finished++;
                  continue;
               }
            }
            catch (IOException e)
            {
               // On failure newUri stays null, so the database update and rescan are skipped and
               // the common tail below reports the message.
               errorMessage = e.getLocalizedMessage();
               newUri = null;
            }
            if (newUri != null)
            {
               // For a move, the old database entry is dropped only after copyFile has returned a
               // new URI.
               if (operationID == 2)
                  database.removeObject(item);
               // Objects without a description type are not rescanned, and their progress is sent
               // here because continue skips the common tail.
               if (type == null)
               {
                  finished++;
                  successes++;
                  sendProgress(resultReceiver, finished, successes, objects.size(), name, null);
                  continue;
               }
               // 3 is a photo, 5 a video
               switch (type)
               {
                  case 3:
                     try
                     {
                        serviceBinder.getService().scanImage(newUri.toString());
                     }
                     catch (IOException e)
                     {
                        Log.d("ObjectOpIntentService", "Error scanning file " + newUri.toString() + ".", e);
                     }
                     break;
                  case 5:
                     try
                     {
                        serviceBinder.getService().refreshUri(newUri.toString());
                     }
                     catch (IOException e)
                     {
                        Log.d("ObjectOpIntentService", "Error scanning file " + newUri.toString() + ".", e);
                     }
                     break;
               }
            }
         }
         else if (operationID == 3)
         {
            try
            {
               // An IOException from opening or deleting is reported as this object's error.
               FileOps.openFile(this, Uri.parse(uriString)).delete();
            }
            catch (IOException e)
            {
               errorMessage = e.getLocalizedMessage();
            }
            // The database entry is removed whether or not the file deletion threw.
            database.removeObject(item);
         }
         finished++;
         if (errorMessage == null)
            successes++;
         sendProgress(resultReceiver, finished, successes, objects.size(), name, errorMessage);
      }
      // Also reached after a cancel break, so the database instance is released on both paths.
      ObjectDatabase.release();
      // finished is set to total even after a cancel or skipped objects, and a null name leaves
      // the "objectname" key out of this bundle.
      sendProgress(resultReceiver, objects.size(), successes, objects.size(), null, null);
   }

   private void createFolder(Intent intent)
   {
      String folderName;
      Uri parentUri;
      FileHandle parentHandle = null;
      String errorMessage = null;
      ResultReceiver resultReceiver = intent.getParcelableExtra("progressReceiver");

      parentUri = intent.getParcelableExtra("parentUri");
      folderName = intent.getStringExtra("folderName");
      // A single-item operation, so total is 1 and the start bundle has zero finished.
      sendProgress(resultReceiver, 0, 0, 1, folderName, null);
      try
      {
         parentHandle = FileOps.openFile(this, parentUri);
      }
      catch (IOException e)
      {
         errorMessage = e.getLocalizedMessage();
      }
      // createDirectory is attempted only when the parent could be opened; otherwise the open
      // error is reported.
      if (parentHandle != null)
      {
         try
         {
            parentHandle.createDirectory(folderName);
         }
         catch (IOException e)
         {
            errorMessage = e.getLocalizedMessage();
         }
      }
      // successes is 1 only when opening the parent and creating the directory both completed
      // without an exception.
      sendProgress(resultReceiver, 1, errorMessage == null ? 1 : 0, 1, folderName, errorMessage);
   }

   /**
    * Never returns null: a failed open, a null handle, a failing getName or a null name all yield
    * an empty string, so callers can pass the result straight to sendProgress.
    */
   private static String getDisplayName(Context context, Uri uri)
   {
      FileHandle fileHandle = null;

      try
      {
         fileHandle = FileOps.openFile(context, uri);
      }
      catch (IOException e)
      {
         // Ignored
      }
      if (fileHandle == null)
         return "";
      String r;
      try
      {
         r = fileHandle.getName();
      }
      catch (IOException e)
      {
         return "";
      }
      if (r == null)
         return "";
      return r;
   }

   private void renameObject(Intent intent)
   {
      ResultReceiver resultReceiver = intent.getParcelableExtra("progressReceiver");
      Uri uri = intent.getParcelableExtra("uri");
      String newName = intent.getStringExtra("newName");
      // Read from the old URI before the rename runs; both progress bundles report this old name.
      String oldName = getDisplayName(this, uri);
      String errorMessage = null;
      Uri newUri = null;

      sendProgress(resultReceiver, 0, 0, 1, oldName, null);
      try
      {
         newUri = FileOps.renameFile(this, uri.toString(), newName);
      }
      catch (IOException e)
      {
         errorMessage = e.getLocalizedMessage();
      }
      if (newUri != null)
      {
         // Rescan the library that holds the renamed object
         switch(newUri.getScheme())
         {
            case "file":
               serviceBinder.getService().requestScan(5);
               break;
            case "content":
               serviceBinder.getService().requestScan(6);
               break;
            case "smb":
               serviceBinder.getService().requestScan(7);
               break;
            case "dbx":
               serviceBinder.getService().requestScan(8);
               break;
            case "gdrive":
               serviceBinder.getService().requestScan(9);
               break;
            case "onedrv":
               serviceBinder.getService().requestScan(10);
               break;
            case "ftp":
               serviceBinder.getService().requestScan(11);
               break;
         }
      }
      sendProgress(resultReceiver, 1, errorMessage == null ? 1 : 0, 1, oldName, errorMessage);
   }

   /**
    * Optional values are left out of the bundle rather than stored as null, and every bundle is
    * sent with the same result code.
    */
   private void sendProgress(ResultReceiver resultReceiver, int finished, int successes, int total, String name, String errorMessage)
   {
      Bundle progress = new Bundle();
      progress.putInt("finished", finished);
      progress.putInt("successes", successes);
      progress.putInt("total", total);
      if (name != null)
         progress.putString("objectname", name);
      if (errorMessage != null)
         progress.putString("error", errorMessage);
      resultReceiver.send(28382, progress);
   }

   private void setCaption(Intent intent)
   {
      ResultReceiver resultReceiver = intent.getParcelableExtra("progressReceiver");
      Uri uri = intent.getParcelableExtra("uri");
      String caption = intent.getStringExtra("caption");
      String name = getDisplayName(this, uri);
      String errorMessage = null;

      sendProgress(resultReceiver, 0, 0, 1, name, null);
      try
      {
         // The public pictures directory is derived from the application's label string and passed
         // to ExifUtils along with the photo URI.
         ExifUtils.setCaption(this, uri, ExifUtils.getPublicPicturesDir(getString(getApplicationInfo().labelRes)), caption);
      }
      catch (IOException e)
      {
         errorMessage = e.getLocalizedMessage();
         Log.d("ObjectOpIntentService", e.getLocalizedMessage());
      }
      try
      {
         // The rescan runs even when writing the caption failed, and its own failure is only
         // logged.
         serviceBinder.getService().scanImage(uri.toString());
      }
      catch (IOException e)
      {
         Log.d("ObjectOpIntentService", "Error scanning file " + uri.toString() + ".", e);
      }
      sendProgress(resultReceiver, 1, errorMessage == null ? 1 : 0, 1, name, errorMessage);
   }

   private void setOrientation(Intent intent)
   {
      ResultReceiver resultReceiver = intent.getParcelableExtra("progressReceiver");
      Uri uri = intent.getParcelableExtra("uri");
      // Falls back to orientation 1 when the extra is absent.
      Short orientation = intent.getShortExtra("orientation", (short) 1);
      String name = getDisplayName(this, uri);
      String errorMessage = null;

      sendProgress(resultReceiver, 0, 0, 1, name, null);
      try
      {
         ExifUtils.setOrientation(this, uri, ExifUtils.getPublicPicturesDir(getString(getApplicationInfo().labelRes)), orientation);
      }
      catch (IOException e)
      {
         errorMessage = e.getLocalizedMessage();
      }
      try
      {
         serviceBinder.getService().scanImage(uri.toString());
      }
      catch (IOException e)
      {
         Log.d("ObjectOpIntentService", "Error scanning file " + uri.toString() + ".", e);
      }
      sendProgress(resultReceiver, 1, errorMessage == null ? 1 : 0, 1, name, errorMessage);
   }

   /**
    * A single "uri" takes precedence over the "objects" list; when both are null nothing is done
    * and no progress is sent.
    */
   private void setLocation(Intent intent)
   {
      ResultReceiver resultReceiver = intent.getParcelableExtra("progressReceiver");
      List<ClusterItem> objects = (ArrayList<ClusterItem>) intent.getSerializableExtra("objects");
      Uri uri = intent.getParcelableExtra("uri");
      GeoPoint2 latLong = (GeoPoint2) intent.getSerializableExtra("latLong");

      if (uri != null)
      {
         String name = getDisplayName(this, uri);
         String errorMessage = null;

         sendProgress(resultReceiver, 0, 0, 1, name, null);
         // A null position takes the copyPreservingExif path, which the log message below
         // describes as removing the GPS position.
         if (latLong == null)
         {
            try
            {
               ExifUtils.copyPreservingExif(this, uri, ExifUtils.getPublicPicturesDir(getString(getApplicationInfo().labelRes)));
            }
            catch (IOException e)
            {
               errorMessage = e.getLocalizedMessage();
               Log.d("ObjectOpIntentService", "Error removing GPS position. Keeping the original file.", e);
            }
         }
         else
         {
            try
            {
               // A GeoPoint2 extra supplies latitude and longitude, which are written into the
               // photo at the URI.
               ExifUtils.setGpsLocation(this, uri, ExifUtils.getPublicPicturesDir(getString(getApplicationInfo().labelRes)), latLong.getLatitude(), latLong.getLongitude());
            }
            catch (IOException e)
            {
               errorMessage = e.getLocalizedMessage();
               Log.d("ObjectOpIntentService", "Error setting GPS position. Keeping the original file.", e);
            }
         }
         try
         {
            serviceBinder.getService().scanImage(uri.toString());
         }
         catch (IOException e)
         {
            Log.d("ObjectOpIntentService", "Error scanning file " + uri.toString() + ".", e);
         }
         sendProgress(resultReceiver, 1, errorMessage == null ? 1 : 0, 1, name, errorMessage);
      }
      else if (objects != null)
      {
         ObjectDatabase database = ObjectDatabase.getInstance(this);
         int finished = 0;
         int successes = 0;
         for (ClusterItem item : objects)
         {
            if (cancelled)
               break;
            MediaCursor mediaCursor = database.queryObjectByKey(item);
            String name;
            String uriString;
            String errorMessage = null;
            Short type;

            if (!mediaCursor.moveToFirst())
            {
               finished++;
               mediaCursor.close();
               continue;
            }
            type = mediaCursor.getDescriptionType();
            uriString = new String(mediaCursor.getData());
            name = type == null ? Uri.parse(uriString).getLastPathSegment() : mediaCursor.getDescription().getName();
            mediaCursor.close();
            sendProgress(resultReceiver, finished, successes, objects.size(), name, null);
            // type == null is tested first so the unboxing in type != 3 cannot throw; only type 3,
            // a photo, is processed, and all other objects count as finished with "Not a photo."
            if (type == null || type != 3)
            {
               errorMessage = "Not a photo.";
            }
            else
            {
               if (latLong == null)
               {
                  try
                  {
                     ExifUtils.copyPreservingExif(this, Uri.parse(uriString), ExifUtils.getPublicPicturesDir(getString(getApplicationInfo().labelRes)));
                  }
                  catch (IOException e)
                  {
                     errorMessage = e.getLocalizedMessage();
                  }
               }
               else
               {
                  try
                  {
                     ExifUtils.setGpsLocation(this, Uri.parse(uriString), ExifUtils.getPublicPicturesDir(getString(getApplicationInfo().labelRes)), latLong.getLatitude(), latLong.getLongitude());
                  }
                  catch (IOException e)
                  {
                     errorMessage = e.getLocalizedMessage();
                  }
               }
               try
               {
                  // Each processed photo is rescanned by its URI string whether or not the
                  // location write failed.
                  serviceBinder.getService().scanImage(uriString);
               }
               catch (IOException e)
               {
                  Log.d("ObjectOpIntentService", "Error scanning file " + uriString + ".", e);
               }
            }
            finished++;
            if (errorMessage == null)
               successes++;
            sendProgress(resultReceiver, finished, successes, objects.size(), name, errorMessage);
         }
         ObjectDatabase.release();
         // As in processObjects, the closing bundle reports finished equal to total even after a
         // cancel.
         sendProgress(resultReceiver, objects.size(), successes, objects.size(), null, null);
      }
   }

   @Override
   public void onServiceReady(MediaEvent mediaEvent)
   {
      // The event is ignored; further calls after the first have no effect because the count is
      // already zero.
      ready.countDown();
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      Intent serviceIntent = new Intent(this, PhotoMapService.class);
      // Starting the service before binding keeps PhotoMapService running on its own rather than
      // only while bound.
      startService(serviceIntent);
      // This service is passed as the ServiceReadyListener whose onServiceReady releases the
      // latch.
      serviceBinder = new ServiceConnectionAdapter(this);
      bindService(serviceIntent, serviceBinder, Context.BIND_AUTO_CREATE);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      if (serviceBinder != null)
         unbindService(serviceBinder);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      int operation;

      // The cancel intent set the flag in onStartCommand and carries no operation. It reaches this
      // worker after the batches queued before it, so the flag is cleared for later batches.
      if ("cancel".equals(intent.getAction()))
      {
         cancelled = false;
         return;
      }
      try
      {
         // Waits at most five seconds; on timeout the intent is dropped without any progress
         // bundle. After the first release the latch stays open, so later intents pass at once.
         if (!ready.await(5, TimeUnit.SECONDS))
            return;
      }
      catch (InterruptedException e)
      {
         // Restores the interrupt status before dropping the intent.
         Thread.currentThread().interrupt();
         return;
      }
      // A missing extra gives 0, which matches no case, so the intent is ignored.
      operation = intent.getIntExtra("operation", 0);
      switch (operation)
      {
         case 1:
         case 2:
         case 3:
            processObjects(intent, operation);
            break;
         case 6:
            renameObject(intent);
            break;
         case 7:
            createFolder(intent);
            break;
         case 4:
            setCaption(intent);
            break;
         case 8:
            setOrientation(intent);
            break;
         case 5:
            setLocation(intent);
            break;
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread, so a batch in progress on the worker sees the flag before its
      // next object; the intent is still passed on so that onHandleIntent later clears the flag.
      if ("cancel".equals(intent.getAction()))
         cancelled = true;
      return super.onStartCommand(intent, flags, startId);
   }
}
