package myidsdk;

/**
 * Told when a reader's state changes: 8193 reader gone, 8194 reader present without a card,
 * 8195 card inserted. The name is the one MyID.connect takes.
 */
public interface ReaderStateListener {
    void onReaderStateChanged(String readerName, short state);
}
