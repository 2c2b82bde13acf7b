package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the transactions of one unique id (device address or UUID hash), one at a time; requests
 * made while one runs wait in a queue and start in turn. State 1 is reserved: "request sent,
 * waiting for the reply with opcode {@link #getExpectedResponseOpcode()}", which
 * McpMessageProcessor decodes.
 * <p>
 * Resends and timeout: while no handled reply arrives, the last
 * packet sent is modified by {@link #modifyPacketForResend} and sent again every second, at most 5
 * times; a second after the last resend, {@link #onTransactionTimeout()} runs and then
 * {@link #transactionComplete()}. A request without any answer therefore fails after 6 s, before
 * the app's own 10-20 s timers. With resend disabled the timer runs the same way without
 * resending. Timers run on one background thread; every state change holds the machine's lock.
 */
abstract class StateMachine {
    private static final String TAG = "Mesh:StateMachine";
    private static final int STATE_WAIT_RESPONSE = 1;
    private static final long RESEND_INTERVAL_MS = 1000;
    private static final int MAX_RESENDS = 5;
    private static final ScheduledExecutorService mTimers =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "Mesh:Timer");
                thread.setDaemon(true);
                return thread;
            });

    private final HashMap<Integer, TransactionState> mStates = new HashMap<>();
    private final ArrayDeque<Runnable> mQueue = new ArrayDeque<>();
    private final int mIdleState;
    private final Handler mClientHandler;
    private int mDeviceId;
    private int mState;
    private int mExpectedOpcode;
    private Packet mLastPacket;
    private boolean mResendEnabled;
    private int mResends;
    private int mTransaction;
    private int mTick;
    private ScheduledFuture<?> mTimer;

    StateMachine(int idleState, int id, Handler clientHandler) {
        mIdleState = idleState;
        mState = idleState;
        mDeviceId = id;
        mClientHandler = clientHandler;
    }

    protected abstract int getEvent(Packet packet);

    protected abstract void modifyPacketForResend(Packet packet);

    abstract void onTransactionTimeout();

    TransactionState newTransactionState(int state, String name) {
        return newTransactionState(state, name, 0);
    }

    TransactionState newTransactionState(int state, String name, int expectedMsg) {
        TransactionState transactionState = new TransactionState(name, expectedMsg);
        mStates.put(state, transactionState);
        return transactionState;
    }

    /**
     * Enters {@code state} and sends {@code packet}, or queues the request while a transaction runs.
     */
    synchronized void startTransaction(final Packet packet, final int state,
                                       final int expectedOpcode) {
        if (mState != mIdleState) {
            mQueue.add(() -> startTransaction(packet, state, expectedOpcode));
            return;
        }
        int transaction = ++mTransaction;
        mExpectedOpcode = expectedOpcode;
        mResendEnabled = true;
        mLastPacket = packet;
        setState(state);
        MTL.getInstance().transmitPacket(packet);
        if (transaction == mTransaction && mState != mIdleState) {
            armTimer();
        }
    }

    /**
     * Runs the current state's action for the packet's event and sends the packet it returns; in
     * state 1 the expected reply goes to McpMessageProcessor when {@code useProcessors}.
     */
    synchronized void processPacket(Packet packet, boolean useProcessors) {
        int event = getEvent(packet);
        TransactionState transactionState = mStates.get(mState);
        StateAction action = transactionState == null ? null : transactionState.mActions.get(event);
        if (action != null) {
            int transaction = mTransaction;
            Packet reply = action.process(packet, null);
            if (reply != null) {
                MTL.getInstance().transmitPacket(reply);
                if (transaction == mTransaction && mState != mIdleState) {
                    mLastPacket = reply;
                    armTimer();
                }
            }
        } else if (useProcessors && mState == STATE_WAIT_RESPONSE && event == mExpectedOpcode
                && McpMessageProcessor.processEvent(event, mClientHandler, packet)) {
            transactionComplete();
        }
    }

    synchronized void reset(int id) {
        mDeviceId = id;
        mQueue.clear();
        transactionComplete();
    }

    synchronized void setState(int state) {
        mState = state;
        TransactionState transactionState = mStates.get(state);
        if (transactionState != null && transactionState.mEntryAction != null) {
            transactionState.mEntryAction.process(null);
        }
    }

    /**
     * Ends the transaction (harmless when idle) and starts the next queued request, if any.
     */
    synchronized void transactionComplete() {
        mState = mIdleState;
        mExpectedOpcode = 0;
        mLastPacket = null;
        mTick++;
        if (mTimer != null) {
            mTimer.cancel(false);
            mTimer = null;
        }
        Runnable next = mQueue.poll();
        if (next != null) {
            next.run();
        }
    }

    synchronized void setResendEnabled(boolean enabled) {
        mResendEnabled = enabled;
    }

    Handler getClientHandler() {
        return mClientHandler;
    }

    synchronized int getDeviceId() {
        return mDeviceId;
    }

    synchronized int getCurrentState() {
        return mState;
    }

    synchronized int getExpectedResponseOpcode() {
        return mExpectedOpcode;
    }

    synchronized TransactionState getCurrentTransactionState() {
        return mStates.get(mState);
    }

    private void armTimer() {
        mResends = 0;
        schedule();
    }

    private void schedule() {
        if (mTimer != null) {
            mTimer.cancel(false);
        }
        final int tick = ++mTick;
        mTimer = mTimers.schedule(() -> onTimer(tick), RESEND_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void onTimer(int tick) {
        if (tick != mTick) {
            return;
        }
        if (mResends++ < MAX_RESENDS) {
            if (mResendEnabled) {
                modifyPacketForResend(mLastPacket);
                MTL.getInstance().transmitPacket(mLastPacket);
            }
            schedule();
        } else {
            TransactionState transactionState = mStates.get(mState);
            Log.w(TAG, "Transaction timed out: id " + mDeviceId + ", state "
                    + (transactionState == null ? mState : transactionState.mName));
            onTransactionTimeout();
            transactionComplete();
        }
    }

    static final class TransactionState {
        private final HashMap<Integer, StateAction> mActions = new HashMap<>();
        private final String mName;
        private final int mExpectedMsg;
        private StateEntryAction mEntryAction;

        private TransactionState(String name, int expectedMsg) {
            mName = name;
            mExpectedMsg = expectedMsg;
        }

        TransactionState addActionForEvent(byte event, StateAction action) {
            mActions.put((int) event, action);
            return this;
        }

        TransactionState setEntryAction(StateEntryAction action) {
            mEntryAction = action;
            return this;
        }

        int getExpectedMsg() {
            return mExpectedMsg;
        }
    }

    /**
     * Handles one event in one state; returns the packet to send in reply, or null.
     */
    abstract static class StateAction {
        abstract Packet process(Packet packet, Bundle data);
    }

    abstract static class StateEntryAction {
        abstract void process(Bundle data);
    }
}
