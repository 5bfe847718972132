package solvovia.Blar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
