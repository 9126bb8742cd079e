/*
 * Sends a text message carrying a command to a phone number stored in the app's private "phone"
 * preferences. When no number is stored, sendCommand shows a dialog asking for one, saves the
 * answer and calls itself again, so the message is sent on that second pass. A receiver registered
 * for the sent broadcast shows the outcome as a toast and unregisters itself after its first
 * result. An IllegalArgumentException raised while sending is reported with a toast.
 */
package com.valvirex.iidcontrolbase.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;

public class SMSModel {
    /**
     * Action names shared by the pending intents and the receiver's filter; they must match for
     * the sent result to reach the receiver.
     */
    private static final String SMS_SENT = "SMS_SENT";
    private static final String SMS_DELIVERED = "SMS_DELIVERED";


    private static SMSModel singleton;

    public static SMSModel getSharedInstance() {
        if(singleton == null) {
            singleton = new SMSModel();
        }

        return singleton;
    }

    public void sendCommand(final Context ctx, final String command) {
        try {
            // Both use request code 0 but different actions, so they stay two distinct pending
            // intents.
            PendingIntent sentPI = PendingIntent.getBroadcast(ctx, 0, new Intent(SMS_SENT), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(ctx, 0, new Intent(SMS_DELIVERED), 0);

            SmsManager sms = SmsManager.getDefault();

            SharedPreferences preferences = ctx.getSharedPreferences("phone", Context.MODE_PRIVATE);
            String phoneNumber = preferences.getString("sms_number", "");
            // A missing number reads as the default "" and opens the prompt; confirming a blank
            // entry saves "" and opens the prompt again at once.
            if(phoneNumber.equalsIgnoreCase("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(ctx.getString(R.string.default_sms_explanation));

                final EditText input = new EditText(ctx);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(input);
                builder.setPositiveButton(ctx.getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();

                        SharedPreferences preferences = ctx.getSharedPreferences("phone", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("sms_number", value);
                        editor.apply();

                        // apply updates the in-memory preferences immediately, so the retry reads
                        // the number just typed.
                        SMSModel.getSharedInstance().sendCommand(ctx, command);
                    }
                });
                builder.setNegativeButton(ctx.getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling sends nothing and stores no number.
                        dialog.cancel();
                    }
                });

                builder.show();


                // Returning here skips registering a receiver; the retry from the dialog registers
                // one.
                return;
            }

            BroadcastReceiver smsSent = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Result codes not listed show no toast but still reach the unregister call.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(context, ctx.getString(R.string.sms_sent_successfully), Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            Toast.makeText(context, ctx.getString(R.string.generic_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            Toast.makeText(context, ctx.getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            Toast.makeText(context, ctx.getString(R.string.no_pdu_provided), Toast.LENGTH_SHORT).show();
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            Toast.makeText(context, ctx.getString(R.string.radio_turned_off), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Unregisters after one result, so receivers from earlier sends do not
                    // accumulate.
                    ctx.unregisterReceiver(this);
                }
            };
            // Registered before sending, so the sent broadcast cannot arrive before its receiver
            // exists.
            ctx.registerReceiver(smsSent, new IntentFilter(SMS_SENT));

            sms.sendTextMessage(phoneNumber, null, command, sentPI, deliveredPI);
        } catch (IllegalArgumentException e) {
            Toast.makeText(ctx, ctx.getString(R.string.you_doofed), Toast.LENGTH_SHORT).show();
        }
    }
}
