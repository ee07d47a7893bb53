// Stand-in for usb-serial-for-android (com.github.mik3y:usb-serial-for-android, not on Maven
// Central): only the members this app calls.
package com.hoho.android.usbserial.util;

import android.os.Process;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a serial port with two threads: one reads and hands each chunk to the listener, one writes
 * what writeAsync collected.
 */
public class SerialInputOutputManager {
    private static final String TAG = SerialInputOutputManager.class.getSimpleName();
    private static final int BUFSIZ = 4096;

    public enum State { STOPPED, STARTING, RUNNING, STOPPING }

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mSerialPort;
    private final Object mReadBufferLock = new Object();
    private final Object mWriteBufferLock = new Object();
    private ByteBuffer mReadBuffer;
    private ByteBuffer mWriteBuffer = ByteBuffer.allocate(BUFSIZ);
    private int mThreadPriority = Process.THREAD_PRIORITY_URGENT_AUDIO;
    private int mReadTimeout = 0;
    private int mWriteTimeout = 0;
    private final AtomicReference<State> mState = new AtomicReference<>(State.STOPPED);
    private volatile Listener mListener;

    public SerialInputOutputManager(UsbSerialPort serialPort) {
        mSerialPort = serialPort;
        mReadBuffer = ByteBuffer.allocate(BUFSIZ);
    }

    public SerialInputOutputManager(UsbSerialPort serialPort, Listener listener) {
        this(serialPort);
        mListener = listener;
    }

    public synchronized void setListener(Listener listener) {
        mListener = listener;
    }

    public synchronized Listener getListener() {
        return mListener;
    }

    public void setThreadPriority(int threadPriority) {
        if (mState.get() != State.STOPPED) {
            throw new IllegalStateException("threadPriority only configurable before SerialInputOutputManager is started");
        }
        mThreadPriority = threadPriority;
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public void setWriteTimeout(int timeout) {
        mWriteTimeout = timeout;
    }

    public void setReadBufferSize(int bufferSize) {
        if (getReadBufferSize() == bufferSize) {
            return;
        }
        synchronized (mReadBufferLock) {
            mReadBuffer = ByteBuffer.allocate(bufferSize);
        }
    }

    public int getReadBufferSize() {
        return mReadBuffer.capacity();
    }

    /**
     * Queues data for the writer thread.
     */
    public void writeAsync(byte[] data) {
        synchronized (mWriteBufferLock) {
            // The buffer grows here to take any amount of data. In the library it has a fixed
            // size, and data that does not fit throws BufferOverflowException.
            if (mWriteBuffer.remaining() < data.length) {
                ByteBuffer bigger = ByteBuffer.allocate(mWriteBuffer.position() + data.length + BUFSIZ);
                mWriteBuffer.flip();
                bigger.put(mWriteBuffer);
                mWriteBuffer = bigger;
            }
            mWriteBuffer.put(data);
            mWriteBufferLock.notifyAll();
        }
    }

    /**
     * Starts the reader and writer threads.
     */
    public void start() {
        if (!mState.compareAndSet(State.STOPPED, State.STARTING)) {
            throw new IllegalStateException("already started");
        }
        mState.set(State.RUNNING);
        new Thread(this::runRead, TAG + "_read").start();
        new Thread(this::runWrite, TAG + "_write").start();
    }

    /**
     * Asks both threads to end; the reader ends after its current read.
     */
    public void stop() {
        if (mState.compareAndSet(State.RUNNING, State.STOPPING)) {
            synchronized (mWriteBufferLock) {
                mWriteBufferLock.notifyAll();
            }
            Log.i(TAG, "Stop requested");
        }
    }

    public State getState() {
        return mState.get();
    }

    private void runRead() {
        Process.setThreadPriority(mThreadPriority);
        try {
            while (mState.get() == State.RUNNING) {
                byte[] buffer;
                synchronized (mReadBufferLock) {
                    buffer = mReadBuffer.array();
                }
                int length = mSerialPort.read(buffer, mReadTimeout);
                if (length > 0) {
                    Listener listener = mListener;
                    if (listener != null) {
                        listener.onNewData(Arrays.copyOf(buffer, length));
                    }
                }
            }
        } catch (Exception e) {
            if (mState.get() == State.RUNNING) {
                Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
                Listener listener = mListener;
                if (listener != null) {
                    listener.onRunError(e);
                }
            }
        } finally {
            mState.compareAndSet(State.RUNNING, State.STOPPING);
            synchronized (mWriteBufferLock) {
                mWriteBufferLock.notifyAll();
            }
        }
    }

    private void runWrite() {
        try {
            while (true) {
                byte[] data;
                synchronized (mWriteBufferLock) {
                    while (mWriteBuffer.position() == 0 && mState.get() == State.RUNNING) {
                        mWriteBufferLock.wait();
                    }
                    if (mWriteBuffer.position() == 0) {
                        break;
                    }
                    data = Arrays.copyOf(mWriteBuffer.array(), mWriteBuffer.position());
                    mWriteBuffer.clear();
                }
                mSerialPort.write(data, mWriteTimeout);
            }
        } catch (IOException | InterruptedException e) {
            if (mState.get() == State.RUNNING) {
                Listener listener = mListener;
                if (listener != null) {
                    listener.onRunError(e instanceof IOException ? (IOException) e : new IOException(e));
                }
            }
        } finally {
            mState.set(State.STOPPED);
        }
    }
}
