/*
 * Buffers events in memory while the SDK is offline and stores them as encrypted JSON-array files
 * in an events folder under the app's files directory, one file per batch, named by UTC seconds.
 * addEvent tags and collects events; when the buffer reaches batchSize, flushEvents turns it into
 * a string, clears it, and queues persistEvents on the serial background executor, which encrypts
 * and writes the file. readOldestEvents decrypts the earliest-modified file, and deleteOldestFile
 * removes it on the same serial queue. Removing expired files, files over the count limit, or all
 * files runs on separate threads, each listing the folder through listEventFiles. eventsPath and
 * utcCalendar are static, so every instance shares them.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineEventStore {
  /**
   * Events waiting to fill a batch; only the synchronized addEvent and flushEvents change it.
   */
  public ArrayList<JSONObject> pendingEvents;
  /**
   * A maxFiles or batchSize of 0 turns the feature off; maxDays is counted in whole UTC days.
   */
  public int batchSize, maxFiles, maxDays;
  /**
   * Set by the last constructor that found a context; while it is null or empty, listing, writing
   * and reading all return early.
   */
  public static String eventsPath;
  /**
   * Shared by every instance and moved to the current time before each use in persistEvents and
   * isOlderThanMaxDays.
   */
  public static final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
  /**
   * Stays null when no context was found; then batches are neither written nor decrypted.
   */
  public SecureCipher encryptor;
  public boolean disabled;

  public OfflineEventStore(int maxDays, int maxFiles, int batchSize) {
    // The application context is preferred; the current activity is the fallback when no
    // application is registered.
    Application app = ABBI.getApp();
    Context context = null;

    if (app != null) {
      context = app.getApplicationContext();
    } else {
      context = SdkController.getInstance().getCurrentActivity();
    }

    if (context != null) {
      encryptor = new SecureCipher(context);
      eventsPath = context.getFilesDir().toString() + "/events";
    }
    pendingEvents = new ArrayList<JSONObject>();
    this.maxDays = maxDays;
    this.maxFiles = maxFiles;
    this.batchSize = batchSize;

    // Offline feature is disabled
    if (maxFiles == 0 || batchSize == 0) {
      // Clears files left from earlier runs, and disabled makes addEvent drop every event from now
      // on.
      deleteAllFiles();
      disabled = true;
      return;
    }

    // Expired files are pruned on a background thread each time a store is built.
    deleteExpiredFiles();
  }


  public final String toJsonString(ArrayList<JSONObject> pendingEvents) {
    JSONArray jsonArray = new JSONArray(pendingEvents);
    return jsonArray.toString();
  }

  public final void deleteAllFiles() {
    (new Thread(new Runnable() {
      public void run() {
        try {
          WalkMeLog.info("Offline - feature flag - delete all files");
          File[] files = listEventFiles();
          // Nothing to delete
          if (files == null || files.length == 0) return;

          for (File f : files) {
            f.delete();
          }
        } catch (Exception e) {
          WalkMeLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
        }
      }
    })).start();
  }

  /**
   * Runs on the serial executor. trimToMaxSize only starts a thread, so pruning runs alongside
   * this write rather than strictly before it.
   */
  public final void persistEvents(final String eventsToStore) {
    if (TextUtils.isEmpty(eventsToStore)) return;

    trimToMaxSize();

    try {
      if (!TextUtils.isEmpty(eventsPath)) {
        File eventsDir = new File(eventsPath);
        eventsDir.mkdirs();
        // Seconds since epoch become the file name; if that name is already taken, the next free
        // second is used so an earlier batch is not replaced.
        utcCalendar.setTime(new Date());
        // For example, if a file named 1000 already exists, 1001 is tried next, and so on until a
        // free name is found.
        long seconds = utcCalendar.getTimeInMillis() / 1000L;
        while (new File(eventsPath + "/" + seconds).exists()) {
          seconds++;
        }
        String timestamp = Long.toString(seconds);

        // With no encryptor, or an empty encryption result, the batch is dropped; flushEvents has
        // already cleared it from memory.
        if (encryptor != null) {
          String encryptedEvents = encryptor.encrypt(eventsToStore);
          if (!TextUtils.isEmpty(encryptedEvents)) {
            writeFile(eventsPath + "/" + timestamp, encryptedEvents);
          }
        }
      }
    } catch (JSONException e) {
      WalkMeLog.error("Couldn't create events directory: " + e.getLocalizedMessage());
    } catch (Exception e) {
      WalkMeLog.error("Couldn't encrypt events file: " + e.getLocalizedMessage());
    }
  }

  /**
   * FileWriter replaces any existing file at the path. The writer is closed again in finally so it
   * is also released when write throws.
   */
  public final synchronized void writeFile(String name, String content) {
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new FileWriter(name));
      writer.write(content);
      writer.close();

      WalkMeLog.info("Offline - flushed events to file successfully");
    } catch (Exception e) {
      WalkMeLog.error("Couldn't write events to file: " + e.getLocalizedMessage());
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception e) {}
      }
    }
  }

  public synchronized void addEvent(JSONObject event) {
    try {
      if (disabled) return;
      
      // Marks the caller's own object, which is also what later gets stored.
      event.put("offline", "1");
      pendingEvents.add(event);
      WalkMeLog.info("Offline - added event of type: " + event.optString("type"));
      // flushEvents empties the list each time it reaches batchSize, so full batches hold exactly
      // batchSize events; a direct flushEvents call can store a smaller batch.
      if (pendingEvents.size() == this.batchSize) {
        flushEvents();
      }
    } catch (Exception e) {
      WalkMeLog.error("Could not add offline event: " + e.getLocalizedMessage());
    }
  }

  public final boolean isOlderThanMaxDays(File f) {
    Date modified = new Date(f.lastModified());
    utcCalendar.setTime(new Date());
    Date dateNow = utcCalendar.getTime();
    // Both times are turned into UTC day numbers before subtracting. With maxDays 7, a file from 8
    // days ago gives 8 > 7 and expires; a file from 7 days ago is kept.
    int daysDiff = (int) (dateNow.getTime()/86400000) - (int) (modified.getTime()/86400000);

    return daysDiff > maxDays;
  }

  public void deleteOldestFile() {
    // Queued on the same serial executor as persistEvents, so this delete runs in order with
    // pending writes.
    BackgroundExecutor.executeSerial(new Runnable() {
      public void run() {
        try {
          File[] files = listEventFiles();
          // Nothing to delete
          if (files == null || files.length == 0) return;

          File f = files[0];
          f.delete();
        } catch (Exception e) {
          WalkMeLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
        }
      }
    });
  }

  /**
   * Each file is checked on its own; one failure ends the pass and leaves the remaining files for
   * the next constructor call.
   */
  public final void deleteExpiredFiles() {
    (new Thread(new Runnable() {
      public void run() {
        try {
          File[] files = listEventFiles();
          // Nothing to delete
          if (files == null || files.length == 0) return;

          for (File f : files) {
            if (isOlderThanMaxDays(f)) {
              f.delete();
              WalkMeLog.info("Offline - deleted a file older than max days allowed");
            }
          }
        } catch (Exception e) {
          WalkMeLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
        }
      }
    })).start();
  }


  /**
   * Deletes at most one file per call, the oldest. With maxFiles 5 and 6 files on disk, the oldest
   * goes and 5 remain; each write calls this first.
   */
  public final synchronized void trimToMaxSize() {
    (new Thread(new Runnable() {
      public void run() {
        try {
          if (!isOverMaxSize()) return;

          File[] files = listEventFiles();

          // Nothing to delete
          if (!(files != null && files.length > 0)) return;

          files[0].delete();
          WalkMeLog.info("Offline - deleted a file after reaching max size allowed");
        } catch (Exception e) {
          WalkMeLog.error("Couldn't delete event file: " + e.getLocalizedMessage());
        }
      }
    })).start();
  }

  public final boolean isOverMaxSize() {
    File[] files = listEventFiles();
    // A missing or empty folder counts as not over the limit.
    if (files == null) return false;
    return files.length > maxFiles;
  }

  synchronized public void flushEvents() {
    if (pendingEvents.size() > 0) {
      // The string is built on the caller's thread before clearing, so the background task works
      // on a snapshot while the list keeps filling.
      final String json = toJsonString(pendingEvents);
      pendingEvents.clear();

      BackgroundExecutor.executeSerial(new Runnable() {
        @Override
        public void run() {
          persistEvents(json);
        }
      });
    }
  }

  /**
   * Returns null for a missing or empty folder. Otherwise files are sorted by last-modified time,
   * oldest first, so index 0 is the oldest. The sort does not use the second-based file names.
   */
  public final File[] listEventFiles() {
    if (TextUtils.isEmpty(eventsPath)) return null;
    File eventDir = new File(eventsPath);
    File[] files = eventDir.listFiles();
    if (files == null || files.length == 0) {
      return null;
    }
    Arrays.sort(files, new Comparator<File>() {
      @Override
      public int compare(final File f1, final File f2) {
        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
      }
    });
    return files;
  }

  /**
   * Reads the whole oldest file into a buffer sized to its length, decrypts it and parses it as a
   * JSONArray. The file is left in place. Returns null when there are no files or no encryptor, or
   * when reading, decrypting or parsing fails.
   */
  public JSONArray readOldestEvents() {
    FileInputStream inputStream = null;

    try {
      File[] files = listEventFiles();

      if (files == null || files.length == 0) return null;
      if (TextUtils.isEmpty(eventsPath)) return null;

      File oldest = files[0];
      String fileName = oldest.getName();
      byte[] bytes = new byte[(int) oldest.length()];
      inputStream = new FileInputStream(eventsPath + "/" + fileName);
      inputStream.read(bytes);
      String fileContent = new String(bytes, Charset.defaultCharset());

      if (encryptor != null) {
        String fileContentDecrypted = encryptor.decrypt(fileContent);
        return new JSONArray(fileContentDecrypted);
      }

      return null;
    } catch (IOException | JSONException e) {
      WalkMeLog.error("Couldn't read events from file: " + e.getLocalizedMessage());
      return null;
    } catch (Exception e) {
      WalkMeLog.error("Couldn't decrypt events file: " + e.getLocalizedMessage());
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
          WalkMeLog.error("failed to close inputStream " + e.getMessage());
        }
      }
    }

    return null;
  }
}
