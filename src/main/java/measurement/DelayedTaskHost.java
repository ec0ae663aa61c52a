package measurement;

interface DelayedTaskHost {
    void runDelayed(long delayMillis);
}
