/*
 * Gives interactive HTTP a fixed wall-clock budget, measured with System.nanoTime from
 * construction. A daemon Timer calls expire when the budget ends, and check also expires lazily if
 * the timer has not fired yet. A single bound abort Runnable is taken under the lock by whichever
 * of expire or cancel happens first, so it runs at most once. Expired, cancelled and closed are
 * terminal states. The expected order is construct, bind, check or timeout around each step,
 * unbind, then close.
 */
package com.vellebex.reader;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Total wall-clock budget for interactive HTTP. Socket timeouts measure idle gaps, so a
 * service that trickles bytes forever would never trip them; this monitor bounds operator waiting.
 */
final class NetworkDeadline implements AutoCloseable {
    static final int NORMAL_MS = 15_000;

    /** Longer budgets for the endpoints that are allowed to run long. */
    static int budgetFor(String endpoint) {
        // An exact string match is needed; for example, document-read gets 95 s, guard help gets
        // 75 s, and every other endpoint gets 15 s.
        if ("/terminal/document-read".equals(endpoint)) return 95_000;
        if ("/terminal/guard/help".equals(endpoint)) return 75_000;
        return NORMAL_MS;
    }

    /**
     * Extends SocketTimeoutException, so callers that catch timeouts also catch a budget expiry.
     */
    static final class Expired extends SocketTimeoutException {
        Expired() { super("Bağlantının toplam yanıt süresi doldu."); }
    }

    static final class Cancelled extends IOException {
        Cancelled() { super("Telefon isteği iptal edildi."); }
    }

    private final long end;
    private final Timer timer;
    private Runnable abort;
    private boolean expired;
    private boolean cancelled;
    private boolean closed;

    NetworkDeadline(int budgetMs) {
        if (budgetMs <= 0) throw new IllegalArgumentException("Positive deadline required");
        // Remaining time is always computed by subtraction from this value, which keeps it correct
        // if nanoTime wraps.
        end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs);
        timer = new Timer("vellebex-network-deadline", true);
        timer.schedule(new TimerTask() {
            @Override public void run() { expire(); }
        }, budgetMs);
    }

    /**
     * The abort is swapped out under the lock and run outside it, and its runtime exceptions are
     * swallowed.
     */
    private void expire() {
        Runnable aborter;
        synchronized (this) {
            if (closed || expired || cancelled) return;
            expired = true;
            aborter = abort;
            abort = null;
        }
        timer.cancel();
        if (aborter != null) { try { aborter.run(); } catch (RuntimeException ignored) { } }
    }

    /** User-initiated cancellation is never reclassified as a transport timeout. */
    void cancel() {
        Runnable aborter;
        synchronized (this) {
            if (closed || expired || cancelled) return;
            cancelled = true;
            aborter = abort;
            abort = null;
        }
        timer.cancel();
        if (aborter != null) {
            Runnable run = () -> { try { aborter.run(); } catch (RuntimeException ignored) { } };
            // Disconnect on a separate thread so the caller never blocks on the socket.
            Thread canceller = new Thread(run, "vellebex-network-cancel");
            canceller.setDaemon(true);
            canceller.start();
        }
    }

    void check() throws IOException {
        if (end - System.nanoTime() <= 0L) expire();
        synchronized (this) {
            if (expired) throw new Expired();
            // A closed deadline reports Cancelled on any later check.
            if (cancelled || closed) throw new Cancelled();
        }
    }

    /** Return the next per-operation timeout without exceeding the remaining total budget. */
    int timeout(int ceilingMs) throws IOException {
        check();
        long remaining = end - System.nanoTime();
        if (remaining <= 0L) {
            expire();
            throw new Expired();
        }
        long ceilingNs = TimeUnit.MILLISECONDS.toNanos(ceilingMs);
        long bounded = Math.min(ceilingNs, remaining);
        // Rounds up to whole milliseconds with a minimum of 1, because 0 would mean no timeout;
        // for example, 1,500,000 ns left gives 2 ms.
        return (int) Math.max(1L, TimeUnit.NANOSECONDS.toMillis(bounded + 999_999L));
    }

    /**
     * If the deadline is already terminal, the disconnect runs at once and the next check throws.
     */
    void bind(Runnable disconnect) throws IOException {
        check();
        synchronized (this) {
            if (!closed && !expired && !cancelled) {
                abort = disconnect;
                return;
            }
        }
        try { disconnect.run(); } catch (RuntimeException ignored) { }
        check();
    }

    /**
     * Compares by reference, so a caller clears only the abort it bound itself.
     */
    synchronized void unbind(Runnable disconnect) {
        if (abort == disconnect) abort = null;
    }

    /**
     * Close does not run the abort; it only stops the timer and refuses later checks.
     */
    @Override public void close() {
        synchronized (this) {
            closed = true;
            abort = null;
        }
        timer.cancel();
    }
}
