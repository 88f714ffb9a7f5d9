/*
 * Keeps its own copy of the MediaPlayer state: each overridden lifecycle call updates it after the
 * real call returns, and the listener wrappers installed in the constructor update it before the
 * caller's listener runs. canPerform only reads this copy. The wrappers call the stored listeners
 * without a null check, so all three listeners must be set before the player can prepare, complete
 * or fail.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A MediaPlayer that follows its own state diagram, so callers can ask canPerform before a call
 * that would be illegal in the current state (such calls throw or put the player in Error).
 */
public class StatefulMediaPlayer extends MediaPlayer {

    private enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED, ERROR, END
    }

    public enum Operation {
        START, PAUSE, SEEK_TO, GET_POSITION, GET_DURATION
    }

    /**
     * Volatile so that canPerform sees the latest write, whichever thread made it.
     */
    private volatile State state = State.IDLE;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    public StatefulMediaPlayer() {
        super();
        // The wrappers move the state before the caller's listener runs.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                preparedListener.onPrepared(mp);
            }
        });
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.PLAYBACK_COMPLETED;
                completionListener.onCompletion(mp);
            }
        });
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.ERROR;
                return errorListener.onError(mp, what, extra);
            }
        });
    }

    /** Whether the operation is legal in the current state of the MediaPlayer state diagram. */
    public boolean canPerform(Operation operation) {
        // Read once, so every comparison below sees one value even if a callback changes the state
        // meanwhile.
        State s = state;
        switch (operation) {
            case PAUSE:
                return s == State.STARTED || s == State.PAUSED;
            case START:
            case SEEK_TO:
            case GET_DURATION:
                return s == State.PREPARED || s == State.STARTED || s == State.PAUSED || s == State.PLAYBACK_COMPLETED;
            // Also true in IDLE and INITIALIZED; for example, INITIALIZED returns true here but
            // false for START.
            default: // GET_POSITION
                return s != State.ERROR && s != State.END && s != State.PREPARING;
        }
    }

    /**
     * Stores the caller's listener instead of replacing the wrapper set in the constructor, so the
     * state update still runs. The other two setters follow the same rule.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // The state changes only after the call succeeds, so if it throws, the state stays
        // unchanged.
        super.setDataSource(path);
        state = State.INITIALIZED;
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        super.setDataSource(fd, offset, length);
        state = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        super.prepareAsync();
        // PREPARING lasts until the prepared wrapper sets PREPARED or the error wrapper sets
        // ERROR.
        state = State.PREPARING;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        state = State.STARTED;
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        state = State.PAUSED;
    }

    @Override
    public void reset() {
        super.reset();
        // Reset is the way out of ERROR: the next setDataSource starts again from IDLE.
        state = State.IDLE;
    }

    @Override
    public void release() {
        super.release();
        state = State.END;
    }
}
