package com.telrelor.lockscreen;

/**
 * What SmsReceiver passes on: the text between begin and end of a message, from the given senders
 * (null or none means any sender).
 */
public enum SmsConfig {
    INSTANCE;

    String begin;
    String end;
    String[] senders;

    public void initializeSmsConfig(String begin, String end, String... senders) {
        this.begin = begin;
        this.end = end;
        // With no senders the array is empty, which SmsReceiver treats as any sender. Until this
        // runs, begin and end are null and the whole text passes.
        this.senders = senders;
    }
}
