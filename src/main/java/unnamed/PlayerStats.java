package unnamed;

import java.util.UUID;

/**
 * Mutable PvP statistics for a single player.
 *
 * <p>All primitive fields are {@code volatile} to guarantee visibility across
 * threads.  Simple increment operations on {@code int} are not atomic
 * ({@code x++} is a read followed by a write).
 *
 * <p>Playtime is tracked as an accumulated duration in seconds plus the
 * {@link System#currentTimeMillis()} timestamp when the current session started.
 * The two values are combined lazily in {@link #getPlaytime()}.
 */
public class PlayerStats {

    private final UUID uuid;
    private final String name;

    private volatile int  kills;
    private volatile int  deaths;
    private volatile int  killstreak;
    private volatile int  bestKillstreak;
    private volatile int  elo;

    /**
     * Total accumulated playtime in seconds.
     * Does NOT include the current online session if {@link #sessionStart} > 0.
     */
    private volatile long playtime;

    /**
     * System time (ms) when the current session started, or 0 if no session
     * is active.
     */
    private transient volatile long sessionStart;

    /**
     * Dirty flag — set whenever any field is modified.
     */
    private volatile boolean dirty;

    // ─────────────────────────────────────────────────────────────────────────
    // Constructors
    // ─────────────────────────────────────────────────────────────────────────

    public PlayerStats(UUID uuid, String name, int defaultElo) {
        // New players start with zero counters and the given ELO.
        this(uuid, name, 0, 0, 0, 0, defaultElo, 0L);
    }

    public PlayerStats(UUID uuid, String name,
                       int kills, int deaths, int killstreak, int bestKillstreak,
                       int elo, long playtime) {
        this.uuid            = uuid;
        this.name            = name;
        this.kills           = kills;
        this.deaths          = deaths;
        this.killstreak      = killstreak;
        this.bestKillstreak  = bestKillstreak;
        this.elo             = elo;
        this.playtime        = playtime;
        // No session is running after construction; startSession must be called to count online
        // time.
        this.sessionStart    = 0L;
        // Loaded values start clean, so only later changes mark the object for saving.
        this.dirty           = false;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Getters
    // ─────────────────────────────────────────────────────────────────────────

    public UUID   getUuid()           { return uuid; }
    public String getName()           { return name; }
    public int    getKills()          { return kills; }
    public int    getDeaths()         { return deaths; }
    public int    getKillstreak()     { return killstreak; }
    public int    getBestKillstreak() { return bestKillstreak; }
    public int    getElo()            { return elo; }

    /**
     * Returns stored playtime plus the current active session length.
     */
    public long getPlaytime() {
        // Each volatile is read once, so the check and the sum below use the same start value.
        long stored = playtime;
        long start  = sessionStart;
        // Integer division drops partial seconds, e.g. 2,999 ms adds 2 s.
        if (start > 0) stored += (System.currentTimeMillis() - start) / 1000L;
        return stored;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Dirty flag
    // ─────────────────────────────────────────────────────────────────────────

    public boolean isDirty()           { return dirty; }
    public void    setDirty(boolean v) { this.dirty = v; }

    // ─────────────────────────────────────────────────────────────────────────
    // Mutators — each sets dirty automatically
    // ─────────────────────────────────────────────────────────────────────────

    /** Records a kill: increments kills, killstreak, and best-streak. */
    public void addKill() {
        // Capped at MAX_VALUE - 1, so the next +1 can never wrap negative.
        kills      = Math.min(Integer.MAX_VALUE - 1, kills + 1);
        killstreak = Math.min(Integer.MAX_VALUE - 1, killstreak + 1);
        // Best streak only rises here; setBestKillstreak can change it independently.
        if (killstreak > bestKillstreak) bestKillstreak = killstreak;
        dirty = true;
    }

    /** Records a death: increments deaths and resets killstreak. */
    public void addDeath() {
        deaths     = Math.min(Integer.MAX_VALUE - 1, deaths + 1);
        // A death ends the current streak but leaves bestKillstreak untouched.
        killstreak = 0;
        dirty      = true;
    }

    /**
     * All setters floor negative input at 0.
     */
    public void setKills(int v)          { kills = Math.max(0, v);          dirty = true; }
    public void setDeaths(int v)         { deaths = Math.max(0, v);         dirty = true; }
    public void setKillstreak(int v)     { killstreak = Math.max(0, v);     dirty = true; }
    public void setBestKillstreak(int v) { bestKillstreak = Math.max(0, v); dirty = true; }
    public void setElo(int v)            { elo = Math.max(0, v);            dirty = true; }
    public void setPlaytime(long v)      {
        playtime = Math.max(0L, v);
        // If there is an active session, anchor it to now so it is not double-counted
        if (sessionStart > 0) sessionStart = System.currentTimeMillis();
        dirty = true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Playtime session helpers
    // ─────────────────────────────────────────────────────────────────────────

    /** Records the start of an online session. */
    public void startSession() {
        // Overwrites any running start, so time not yet flushed from an earlier session is
        // dropped. Does not set dirty.
        sessionStart = System.currentTimeMillis();
    }

    /**
     * Flushes elapsed session time into {@link #playtime} without ending
     * the session.
     */
    public void updateSession() {
        long start = sessionStart;
        if (start <= 0) return;
        long now     = System.currentTimeMillis();
        // Only whole seconds are flushed. Below 1 s the start is kept so time keeps building.
        // Otherwise the leftover milliseconds are dropped, e.g. 2,500 ms adds 2 s.
        long elapsed = (now - start) / 1000L;
        if (elapsed > 0) {
            playtime     += elapsed;
            sessionStart  = now;
            dirty         = true;
        }
    }

    /** Ends the session and folds elapsed seconds into {@link #playtime}. */
    public void endSession() {
        updateSession();
        // Flush first so the final partial session is counted before the session is cleared.
        sessionStart = 0L;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Reset
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Resets every stat to its initial value, including ELO.
     * Any active session is re-anchored so the reset does not double-count time.
     */
    public void resetStats(int startElo) {
        kills           = 0;
        deaths          = 0;
        killstreak      = 0;
        bestKillstreak  = 0;
        elo             = Math.max(0, startElo);
        playtime        = 0L;
        if (sessionStart > 0) sessionStart = System.currentTimeMillis();
        dirty           = true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Derived values
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns K/D ratio rounded to two decimal places.
     * When deaths is zero, returns kills as a double to avoid division-by-zero.
     */
    public double getKdr() {
        // Example: 7 kills and 3 deaths give 2.33. With 0 deaths, 7 kills return 7.0.
        return deaths == 0 ? kills
                : Math.round((double) kills / deaths * 100.0) / 100.0;
    }
}
