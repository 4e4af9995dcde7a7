/*
 * Buffers log entry strings in memory and appends them to a private log file; it can also clear
 * that file or export its newest part. addEntry queues each entry on a worker thread, which stores
 * it in the 200-slot entries array and writes the array to the file when it fills. SaveEntriesTask
 * does that append under the static one-permit fileLock. clearEntries and exportLog take the same
 * lock, so appends, deletes and copies don't overlap. A broadcast that the app has left the
 * foreground also flushes the buffer while logging is enabled.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unchecked")
public class FileLogger implements EventBroadcaster.EventListener {

    public static String logFileName = "WMLogger.txt";
    /**
     * Buffer size. entries is declared after it, so its initializer sees 200, and every
     * replacement array uses the same size.
     */
    public int maxEntries = 200;
    /**
     * Index of the next free slot in entries; reset to 0 after each flush or clear.
     */
    public AtomicInteger entryCount = new AtomicInteger(0);
    public String[] entries = new String[maxEntries];
    /**
     * 5,000,000 bytes: the most that copyTail copies from the end of the log.
     */
    public long maxCopyBytes = 5000 * 1000;
    /**
     * Static, so every instance shares one permit. A Semaphore is not reentrant, so code that
     * holds it must not call flushToFile, which takes it again.
     */
    public static Semaphore fileLock = new Semaphore(1);
    public WorkerThread writerThread = null;

    public static Semaphore getLock() {
        return fileLock;
    }

    public static String getLogFileName() {
        return logFileName;
    }

    public FileLogger() {
        // Registers for foreground changes as soon as the logger is built; onBroadcastEvent
        // handles them.
        EventBroadcaster.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
    }

    public void addEntry(final LogEntry entry) {
        // The worker is created on the first entry and reused for all later ones.
        if(writerThread == null) {
            writerThread = new WorkerThread("FileLogger");
        }
        writerThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    //saveToMemory
                    entries[entryCount.getAndIncrement()] = entry.toString();
                    // Example: with maxEntries 200, the 200th entry lands in slot 199, the count
                    // becomes 200, and the full buffer is written; the count then resets to 0.
                    if (entryCount.get() == maxEntries) {
                        //save array to file
                        flushToFile();
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Writes the current array to the file on the calling thread and swaps in a fresh one, so
     * later entries never touch the array being written.
     */
    public final void flushToFile() {
        // The array is replaced only after the write returns, so the filled array stays intact
        // while it is written; replacing it first would write an empty array.
        new SaveEntriesTask().doInBackground(entries);
        entries = new String[maxEntries];
        entryCount.set(0);
    }

    public static class SaveEntriesTask extends AsyncTask<String[], Void, Void> {

        public SaveEntriesTask() {

        }

        @Override
        public Void doInBackground(String[]... arrayEntries) {
            // Only the first array passed is written. A null array or a missing application
            // context ends the task without touching the file.
            String[] entries = arrayEntries[0];
            if(entries == null) return null;

            Context context = SdkCore.getApplicationOrNull();
            if(context == null) return null;

            FileOutputStream outputStream = null;
            OutputStreamWriter writer = null;
            boolean locked = false;
            try {
                // Writing is done while holding the shared file lock. Once acquired, it is
                // released in the finally block.
                getLock().acquire();
                locked = true;
                // The file lives in the app's internal files directory and is created on the first
                // write.
                File file = new File(context.getFilesDir(), logFileName);
                if(!file.exists()) {
                    file.createNewFile();
                }
                // Append mode keeps earlier flushes. Each non-null entry becomes one line, so a
                // partly filled buffer writes only its used slots.
                outputStream = new FileOutputStream(file, true);
                writer = new OutputStreamWriter(outputStream, Charset.defaultCharset());

                for(String entry : entries) {
                    if(entry == null) { continue;  }
                    writer.append(entry).append("\n");
                }
                if(writer != null) {
                    writer.close();
                }
                if(outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                Log.e("Guidebook", "Problem on writing to log file: " + e.getMessage());
            } finally{
                try {
                    if(writer != null){
                        writer.close();
                    }
                    if(outputStream != null){
                        outputStream.close();
                    }
                }catch (Exception e){

                }
                // The permit is released only if acquire succeeded, so an interrupted acquire does
                // not add an extra permit.
                if(locked) {
                    getLock().release();
                }
            }
            return null;
        }
    }

    /**
     * Deletes the log file and empties the buffer under the file lock, but only when a current
     * activity is available to locate the files directory; otherwise nothing changes.
     */
    public void clearEntries() {
        try {
            fileLock.acquire();
            Context context = SdkController.getInstance().getCurrentActivity();
            if(context != null) {
                File file = new File(context.getFilesDir(), logFileName);
                boolean suc = file.delete();
                entries = new String[maxEntries];
                entryCount.set(0);
            }
        } catch (Exception e) {
            Log.e("Guidebook", "Problem on getting log file: " + e.getMessage());
        } finally {
            fileLock.release();
        }
    }

    /**
     * Flushes the buffer and copies the tail of the log to "copy_" plus the file name. The flush
     * is written before the copy is made, so the copy holds every entry so far.
     */
    public File exportLog() {
        File outputFile = null;
        try {

            // The flush must come before acquire. The flush takes fileLock itself, so taking the
            // lock here first would leave this thread blocked on its own permit.
            flushToFile();
            fileLock.acquire();
            Context context = SdkController.getInstance().getCurrentActivity();
            if(context != null) {
                File inputFile = new File(context.getFilesDir(), logFileName);
                // Each export overwrites the previous copy, because copyTail opens the output
                // without append.
                outputFile = new File(context.getFilesDir(), "copy_" + logFileName);
                copyTail(inputFile, outputFile);
            }


        } catch (Exception e) {
            Log.e("Guidebook", "Problem on getting log file: " + e.getMessage());
        } finally {
            fileLock.release();
        }
        return outputFile;
    }

    /**
     * Copies from max(0, length - maxCopyBytes) to the end in 1 KB chunks. Example: a
     * 7,200,000-byte log starts at offset 2,200,000 and yields its last 5,000,000 bytes; a
     * 300,000-byte log clamps the offset to 0 and is copied whole. Errors are logged and can leave
     * a partial copy.
     */
    public final void copyTail(File inputFile, File outputFile) {
        RandomAccessFile raFile = null;
        FileOutputStream outputStream =  null;
        try {
            raFile = new RandomAccessFile(inputFile, "r");
            // copy at most maxCopyBytes from the end of the file
            long counterOffset = raFile.length() - maxCopyBytes;
            if (counterOffset <= 0) counterOffset = 0;
            raFile.seek(counterOffset);
            outputStream = new FileOutputStream(outputFile);
            byte[] buff = new byte[1024];
            int numbytes;
            while ((numbytes = raFile.read(buff)) > 0){
                outputStream.write(buff, 0, numbytes);
            }
            outputStream.close();
            raFile.close();

        } catch (Exception e) {
            Log.e("Guidebook", "Problem on copying log file: " + e.getMessage());
        } finally {
            try {
                if(outputStream != null) {
                    outputStream.close();
                }
                if(raFile != null) raFile.close();
            }catch (Exception e){
            }

        }
    }

    @Override
    public void onBroadcastEvent(String action, Bundle extras) {
        if(action.equals("walkme.sdk.IS_APP_FOREGROUND")){
            // A missing extra defaults to true, so only an explicit false flushes, and only while
            // logging is enabled.
            boolean isAppForeground = extras.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
            if(!isAppForeground && WalkMeLog.enabled) {
                try {
                    flushToFile();
                } catch (final Exception e) {
                    Log.e("Guidebook", "Problem on saveAllEntries: " + e.getMessage());
                }
            }
        }
    }
}
