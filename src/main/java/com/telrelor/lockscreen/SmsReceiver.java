/*
 * Joins the parts of an incoming SMS into one body, drops it unless SmsConfig allows its sender,
 * cuts out the text between the configured begin and end markers, and rebroadcasts the result with
 * the sender inside the app through LocalBroadcastManager.
 */
package com.telrelor.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

/**
 * Receives SMS_RECEIVED and hands the code framed as SmsConfig says on to the app as the local
 * broadcast "intent_action_sms" with "key_sms_sender" and "key_sms_message".
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) return;
        // A long text arrives in several parts from one sender.
        String sender = messages[0].getOriginatingAddress();
        StringBuilder body = new StringBuilder();
        for (SmsMessage m : messages) body.append(m.getMessageBody());

        SmsConfig config = SmsConfig.INSTANCE;
        // A null or empty sender list lets every sender through; otherwise the address must equal
        // an entry exactly.
        if (config.senders != null && config.senders.length > 0 && !Arrays.asList(config.senders).contains(sender)) return;

        String message = body.toString();
        if (config.begin != null && config.begin.length() > 0) {
            int start = message.indexOf(config.begin);
            if (start < 0) return;
            // The first occurrence of each marker is used and a missing marker drops the message:
            // with begin "code:" and end ".", "Your code: 4821. Thanks" yields " 4821".
            message = message.substring(start + config.begin.length());
        }
        if (config.end != null && config.end.length() > 0) {
            int stop = message.indexOf(config.end);
            if (stop < 0) return;
            message = message.substring(0, stop);
        }

        Intent local = new Intent("intent_action_sms");
        local.putExtra("key_sms_sender", sender);
        local.putExtra("key_sms_message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(local);
    }
}
