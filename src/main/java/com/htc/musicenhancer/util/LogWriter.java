/*
 * Collects timestamped log lines and appends them to a text file on external storage, doing all
 * file work on a dedicated HandlerThread. Callers use open, then writeLog any number of times,
 * then close; each call only posts to the NonUiHandler under the instance lock, so the writer
 * thread handles open, lines and close in posting order. Lines gather in a StringBuffer and reach
 * the file once it passes 5000 characters or on close. After close the writer thread quits and
 * UIMSG_CLOSE drops both handlers, so later open and writeLog calls do nothing.
 */
package com.htc.musicenhancer.util;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Calendar;

public class LogWriter {
    static final boolean LOGV = false;

    private static final int MSG_OPEN = 0;
    private static final int MSG_WRITELOG = 1;
    private static final int MSG_CLOSE = 2;
    private static final int MSG_WRITETOFILE = 3;

    private static final int UIMSG_CLOSE = 0;

    /**
     * Byte limit checked only when the file is opened; a longer file is overwritten instead of
     * appended to.
     */
    private static final long MAXIMUM_LOG_SIZE = 3000000; // 3M
    /**
     * Touched only on the writer thread; holds lines not yet written to the file.
     */
    StringBuffer mStringBuffer = null;
    /**
     * Stays null when opening the file failed; writes then skip the file but still clear the
     * buffer.
     */
    BufferedWriter mBufferWriter = null;
    /**
     * Non-null only between open and close; open uses it to refuse a second start.
     */
    private HandlerThread mHandlerThread = null;
    /**
     * Target of every public call; UIMSG_CLOSE sets it to null, which turns later writeLog calls
     * into no-ops.
     */
    private NonUiHandler mNonUiHandler = null;

    // Releases both handlers once closing is requested
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UIMSG_CLOSE:
                    // Uses the same lock as writeLog and close, so no caller can post to
                    // mNonUiHandler while it is being cleared.
                    synchronized (LogWriter.this) {
                        mNonUiHandler.removeCallbacksAndMessages(null);
                        mNonUiHandler = null;
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler = null;
                    }
                    break;
            }
        }
    };

    /**
     * Runs on the writer thread's looper; MSG_OPEN must be handled before any MSG_WRITELOG because
     * it creates mStringBuffer.
     */
    private final class NonUiHandler extends Handler {
        public NonUiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPEN: {
                    mStringBuffer = new StringBuffer();
                    String resultPath = "";
                    resultPath = Environment.getExternalStorageDirectory()
                            + "/.htcmusthumbs/com.htc.music.providers.albumarts/albumarts/"
                            + "MusicEnhancer_Log.txt";
                    try {
                        File fLog = new File(resultPath);
                        if (fLog != null && fLog.exists()) {
                            long length = fLog.length();
                            // An existing file is truncated when over MAXIMUM_LOG_SIZE and
                            // appended to otherwise, e.g. 2500000 bytes appends while 3000001
                            // bytes starts over.
                            if (length > MAXIMUM_LOG_SIZE) {
                                mBufferWriter = new BufferedWriter(new FileWriter(fLog, false));
                            } else {
                                mBufferWriter = new BufferedWriter(new FileWriter(fLog, true));
                            }
                        } else {
                            // FileWriter creates a missing file; if that fails the exception is
                            // logged and mBufferWriter stays null.
                            mBufferWriter = new BufferedWriter(new FileWriter(resultPath, true));
                        }

                    } catch (Exception ex) {
                        Log.w("[EnhancerService]", "Exception in LogWriter. Ex = " + ex.getMessage());
                    }
                    break;
                }

                case MSG_WRITELOG: {
                    Calendar c = Calendar.getInstance();
                    NumberFormat formatter = NumberFormat.getInstance();
                    // Two-digit padding gives stamps like 03-07 09:05:04; milliseconds are then
                    // padded to three digits, so 7 ms prints as 007.
                    formatter.setMinimumIntegerDigits(2);
                    String M = formatter.format(c.get(Calendar.MONTH) + 1);
                    String d = formatter.format(c.get(Calendar.DAY_OF_MONTH));
                    String h = formatter.format(c.get(Calendar.HOUR_OF_DAY));
                    String m = formatter.format(c.get(Calendar.MINUTE));
                    String s = formatter.format(c.get(Calendar.SECOND));
                    formatter.setMinimumIntegerDigits(3);
                    String ml = formatter.format(c.get(Calendar.MILLISECOND));
                    String startTime = M + "-" + d + " " + h + ":" + m + ":" + s + "." + ml + " ";
                    String log = null;
                    // A non-String obj leaves log null, which the concatenation below prints as
                    // null.
                    if (msg.obj instanceof String) {
                        log = (String) msg.obj;
                    }
                    mStringBuffer.append(startTime + log);
                    mStringBuffer.append("\n");
                    // Writes in batches: once more than 5000 characters are buffered, all of them
                    // go to the file and the buffer is emptied.
                    if (mStringBuffer.length() > 5000) {
                        writeToFile();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts the writer thread and opens the log file on it.
     */
    public void open() {
        synchronized (this) {
            // Blocks a second open while running, and any open after UIMSG_CLOSE has released
            // mHandler.
            if (mHandlerThread != null || mHandler == null) {
                return;
            }
            mHandlerThread = new HandlerThread("LogWriter");
            mHandlerThread.start();
            mNonUiHandler = new NonUiHandler(mHandlerThread.getLooper());
            // MSG_OPEN is the first message on the new looper, so the buffer exists before any
            // queued line is handled.
            mNonUiHandler.sendEmptyMessage(MSG_OPEN);
        }
    }

    /**
     * Queues one line for the writer thread; nothing happens before open or after close.
     */
    public void writeLog(String log) {
        synchronized (this) {
            if (mNonUiHandler != null) {
                mNonUiHandler.obtainMessage(MSG_WRITELOG, log).sendToTarget();
            }
        }
    }

    /**
     * After the lines queued so far, writes what is buffered, closes the file and ends the
     * writer thread; then UIMSG_CLOSE releases both handlers.
     */
    public void close() {
        synchronized (this) {
            if (mNonUiHandler == null || mHandlerThread == null) {
                return;
            }
            // Clearing mHandlerThread makes a repeated close return early, while the runnable
            // keeps its own reference to quit the thread.
            final HandlerThread thread = mHandlerThread;
            mHandlerThread = null;
            // Posted behind any pending MSG_WRITELOG messages, so lines queued before close are
            // buffered and written first.
            mNonUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    writeToFile();
                    try {
                        if (mBufferWriter != null) {
                            mBufferWriter.close();
                        }
                    } catch (Exception ex) {
                        Log.w("[EnhancerService]", "Exception in LogWriter close. Ex = " + ex.getMessage());
                    }
                    mBufferWriter = null;
                    // Quitting the looper discards anything queued after this runnable, such as a
                    // line sent after close but before UIMSG_CLOSE.
                    thread.quit();
                    synchronized (LogWriter.this) {
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(UIMSG_CLOSE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the writer thread: moves the buffered lines to the file and empties the buffer.
     */
    private void writeToFile() {
        // Null until MSG_OPEN has run on the writer thread.
        if (mStringBuffer == null) {
            return;
        }
        try {
            if (mBufferWriter != null) {
                mBufferWriter.write(mStringBuffer.toString());
                mBufferWriter.flush();
            }
        } catch (Exception ex) {
            Log.w("[EnhancerService]", "Exception in LogWriter writeToFile. Ex = " + ex.getMessage());
        }
        // The buffer is emptied even when the write threw, so those lines are dropped rather than
        // retried.
        mStringBuffer.setLength(0);
    }
}
