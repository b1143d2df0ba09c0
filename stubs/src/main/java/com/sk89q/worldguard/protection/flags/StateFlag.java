// Stand-in for WorldGuard: an allow/deny flag with a default for places no region sets it.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag {
    public enum State { ALLOW, DENY }

    private final boolean def;

    public StateFlag(String name, boolean def) {
        super(name);
        this.def = def;
    }

    public boolean getDefault() { return def; }
}
