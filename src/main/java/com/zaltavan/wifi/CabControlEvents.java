/*
 * Callbacks a listener implements to receive scale alarm, annunciator, display text, load record
 * and system event updates.
 */
package com.zaltavan.wifi;

public interface CabControlEvents {
    void onAlarmUpdate(ScaleAlarms alarm);
    void onSixCharUpdate(String message);
    void onAnnunciatorUpdate(ScaleAnnunciators annun);
    void onSystemEventRaised(Messages message);
    void onLoadRecordUpdate(String data);
    void on560LoadRecordUpdate(String data);
    void onThreeLineUpdate(String[] data);
}
