/*
 * Sorts survey networks by signal level, highest first, then by SSID ascending ignoring case;
 * levels are single-digit strings, so comparing them as strings orders them numerically.
 */
package com.braterix.remote.airconditioner.mainapp.setup.wifi;

import java.util.Comparator;

public class SurveyComparator implements Comparator {
    public int compare(Object a, Object b) {
        NetworkInfo2 w1 = (NetworkInfo2)a;
        NetworkInfo2 w2 = (NetworkInfo2)b;
        return compareItems(w1, w2);
    }

    public int compareItems(NetworkInfo2 w1, NetworkInfo2 w2) {
        int result = w2.getSignalLevel().compareTo(w1.getSignalLevel());
        if(result != 0) {
            return result;
        }
        return w1.getSsid().toLowerCase().compareTo(w2.getSsid().toLowerCase());
    }
}
