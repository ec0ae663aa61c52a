package com.ixririx.ipjh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.ixririx.ipjh.doorAccessBt.BluetoothManagerBLE;

/**
 * Shows a visitor code whose time portion is advanced once per minute by a time-tick broadcast,
 * counting from baseCode.
 */
public class VisitorProfileFragment extends Fragment {

    private ImageView btIcon;
    private TextView btStatusView, hintUnlockCodeView, codeTextView;
    private LinearLayout codeLayout;

    @Override
    public void onResume() {
        super.onResume();
        if (receiver == null)
            getActivity().registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * Stays null until the first tick; after that each tick edits this string instead of baseCode.
     */
    private String displayCode = null;
    /**
     * Digit counters for the displayed time. They are read from baseCode only while displayCode is
     * null, so later changes to baseCode do not reset them.
     */
    private int retryCount, maxRetries, hundredsDigit, pageCount, lineCount;
    private String baseCode, expiryTime, noteLabel, lastVisitTime, nextVisitTime, checkInTime
            , tenThousandsCounterText, hundredsCounterText, checkInRemark, hundredsDigitText, hostNameCache
            , visitorInfo, visitorNote, visitorDetail;

    BroadcastReceiver receiver;

    @Override
    public void onStart() {
        super.onStart();

        // ACTION_TIME_TICK is sent once a minute, so each onReceive adds exactly one minute.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    if(baseCode != null) {
                        // each tick advances the shown time by one minute, carrying into the higher digits
                        if (baseCode.length() == 6) {
                            // Integer.parseInt throws NumberFormatException if any of these
                            // positions is not a digit.
                            if(displayCode == null) {
                                lastVisitTime = String.valueOf(baseCode.charAt(baseCode.length() - 2));
                                nextVisitTime = String.valueOf(baseCode.charAt(baseCode.length() - 3));
                                hundredsDigitText = String.valueOf(baseCode.charAt(baseCode.length() - 5));
                                hostNameCache = String.valueOf(baseCode.charAt(baseCode.length() - 6));

                                retryCount = Integer.parseInt(lastVisitTime);
                                maxRetries = Integer.parseInt(nextVisitTime);
                                hundredsDigit = Integer.parseInt(hundredsDigitText);
                                pageCount = Integer.parseInt(hostNameCache);
                            }

                            // A units value of 9 with tens of 5 means minute 59, so the minutes
                            // wrap to 00 and carry into the hour. Any other units value of 9
                            // carries only into the minute tens.
                            if (retryCount == 9) {
                                if (maxRetries == 5) {
                                    // Hour units of 9 carries into the hour tens. For example
                                    // "09:59x" becomes "10:00x".
                                    if (hundredsDigit == 9) {
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit = 0;
                                        pageCount++;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        checkInTime = String.valueOf(pageCount);
                                        // The carry branches rebuild from baseCode even if
                                        // displayCode is set. This is correct only because the
                                        // kept characters at 2 and 5 never change.
                                        displayCode = checkInTime + hundredsCounterText + baseCode.substring(2, 3) + noteLabel + expiryTime + baseCode.substring(5);
                                    } else if (hundredsDigit == 3 && pageCount == 2) {
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit = 0;
                                        pageCount = 0;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        checkInTime = String.valueOf(pageCount);
                                        displayCode = "1D " + checkInTime + hundredsCounterText + baseCode.substring(2, 3) + noteLabel + expiryTime + baseCode.substring(5);
                                    } else {
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit = hundredsDigit + 1;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        // On the first tick there is no displayCode yet, so the
                                        // unchanged characters are taken from baseCode.
                                        displayCode = displayCode == null
                                                ? baseCode.substring(0, 1) + hundredsCounterText + baseCode.substring(2, 3) + noteLabel + expiryTime + baseCode.substring(5)
                                                : displayCode.substring(0, 1) + hundredsCounterText + displayCode.substring(2, 3) + noteLabel + expiryTime + displayCode.substring(5);
                                    }

                                } else {
                                    retryCount = 0;
                                    maxRetries++;
                                    expiryTime = String.valueOf(retryCount);
                                    noteLabel = String.valueOf(maxRetries);
                                    displayCode = displayCode == null
                                            ? baseCode.substring(0, 3) + noteLabel + expiryTime + (baseCode.substring(5))
                                            : displayCode.substring(0, 3) + noteLabel + expiryTime + (displayCode.substring(5));
                                }
                            } else {
                                retryCount++;
                                expiryTime = String.valueOf(retryCount);
                                displayCode = displayCode == null
                                        ? baseCode.substring(0, 4) + expiryTime + (baseCode.substring(5))
                                        : displayCode.substring(0, 4) + expiryTime + (displayCode.substring(5));
                            }

                        } else if (baseCode.length() == 9) {
                            if(displayCode == null) {
                                lastVisitTime = String.valueOf(baseCode.charAt(baseCode.length() - 2));
                                nextVisitTime = String.valueOf(baseCode.charAt(baseCode.length() - 3));
                                hundredsDigitText = String.valueOf(baseCode.charAt(baseCode.length() - 5));
                                hostNameCache = String.valueOf(baseCode.charAt(baseCode.length() - 6));
                                // The leading digit counts days and only changes when the time
                                // rolls past 23:59.
                                String tenThousandsDigitText = String.valueOf(baseCode.charAt(0));

                                retryCount = Integer.parseInt(lastVisitTime);
                                maxRetries = Integer.parseInt(nextVisitTime);
                                hundredsDigit = Integer.parseInt(hundredsDigitText);
                                pageCount = Integer.parseInt(hostNameCache);
                                lineCount = Integer.parseInt(tenThousandsDigitText);
                            }

                            if (retryCount == 9) {
                                if (maxRetries == 5) {

                                    if (hundredsDigit == 9) {
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit = 0;
                                        pageCount++;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        checkInTime = String.valueOf(pageCount);
                                        displayCode = displayCode == null
                                                ? baseCode.substring(0, 3) + checkInTime + hundredsCounterText + baseCode.substring(5, 6) + noteLabel + expiryTime + baseCode.substring(8)
                                                : displayCode.substring(0, 3) + checkInTime + hundredsCounterText + displayCode.substring(5, 6) + noteLabel + expiryTime + displayCode.substring(8);
                                    } else if (hundredsDigit == 3 && pageCount == 2) {
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit = 0;
                                        pageCount = 0;
                                        lineCount++;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        checkInTime = String.valueOf(pageCount);
                                        tenThousandsCounterText = String.valueOf(lineCount);

                                        displayCode = displayCode == null
                                                ? tenThousandsCounterText + baseCode.substring(1, 3) + checkInTime + hundredsCounterText + baseCode.substring(5, 6) + noteLabel + expiryTime + baseCode.substring(8)
                                                : tenThousandsCounterText + displayCode.substring(1, 3) + checkInTime + hundredsCounterText + displayCode.substring(5, 6) + noteLabel + expiryTime + displayCode.substring(8);
                                    } else {
                                        retryCount = 0;
                                        maxRetries = 0;
                                        hundredsDigit++;
                                        expiryTime = String.valueOf(retryCount);
                                        noteLabel = String.valueOf(maxRetries);
                                        hundredsCounterText = String.valueOf(hundredsDigit);
                                        displayCode = displayCode == null
                                                ? baseCode.substring(0, 4) + hundredsCounterText + baseCode.substring(5, 6) + noteLabel + expiryTime + baseCode.substring(8)
                                                : displayCode.substring(0, 4) + hundredsCounterText + displayCode.substring(5, 6) + noteLabel + expiryTime + displayCode.substring(8);
                                    }

                                } else {
                                    retryCount = 0;
                                    maxRetries++;
                                    expiryTime = String.valueOf(retryCount);
                                    noteLabel = String.valueOf(maxRetries);
                                    displayCode = displayCode == null
                                            ? baseCode.substring(0, 6) + noteLabel + expiryTime + baseCode.substring(8)
                                            : displayCode.substring(0, 6) + noteLabel + expiryTime + displayCode.substring(8);
                                }
                            } else {
                                // The common case: only the minute units digit changes. For
                                // example "1D 10:14x" becomes "1D 10:15x".
                                retryCount++;
                                expiryTime = String.valueOf(retryCount);
                                displayCode = displayCode == null
                                        ? baseCode.substring(0, 7) + expiryTime + (baseCode.substring(8))
                                        : displayCode.substring(0, 7) + expiryTime + (displayCode.substring(8));
                            }
                        } else {
                            // Any other length is left as is and the view is not updated.
                            return;
                        }

                        // codeTextView must already be bound before the first tick arrives.
                        codeTextView.setText(displayCode);
                    }
                }
            }
        };
        // The receiver is registered on the host returned by getActivity(), so it must be unregistered there
        // too.
        getActivity().registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private BluetoothManagerBLE.ConnectionLostListener connectionLostListener = new BluetoothManagerBLE.ConnectionLostListener() {

        @Override
        public void onConnectionLost() {
            Log.d(logTag, " control fragment update !");
            // Message 888 is passed to controlHandler so the fragment reacts to a lost Bluetooth
            // connection on that handler's thread rather than in this callback.
            controlHandler.obtainMessage(888).sendToTarget();
        }
    };
}
