package com.valvirex.iidcontrolbase.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Crash screen. It reads the crash text from the launching intent's "error" extra, offers to mail
 * a bug report, then asks whether to restart or end the process.
 */
public class AppCrashedActivity extends Activity {

    // ONCREATE
    ////////////////////////////////////////////////////////////////////////////////

    // Set once the restart dialog is shown, so it is only shown once
    private boolean restartDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove the title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Do not finish the activity when the user touches outside of it
        this.setFinishOnTouchOutside(false);

        // Make a builder that explains that the app crashed
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.app_crashed_title));
        b.setMessage(getResources().getString(R.string.app_crashed_message));
        // The dialog can't be cancelled, so back or an outside touch can't skip the choice.
        b.setCancelable(false);

        // Set a listener method to pop up again a dialog
        // that asks if the user wants to close or restart app
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                showRestartDialog();
            }
        });

        // Set up buttons
        b.setPositiveButton(R.string.settings_bug_report, new DialogInterface.OnClickListener() {
            // The report body comes from the "error" extra of the intent that started this screen.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Send a bug report
                AppCrashedActivity.this.sendBugReport(getIntent().getStringExtra("error"));

                // Ask about restarting
                showRestartDialog();
            }
        });
        b.setNegativeButton(R.string.no_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ask about restarting
                showRestartDialog();
            }
        });

        // Show the dialog
        b.show();
    }

    // APP RESTART
    ////////////////////////////////////////////////////////////////////////////////

    // Method to ask if user wants to restart app or not
    private void showRestartDialog() {
        if (restartDialogShown) {
            return;
        }
        restartDialogShown = true;

        // Make the dialog
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.restart_app_title));
        b.setMessage(getResources().getString(R.string.restart_app_message));
        b.setCancelable(false);

        // Exit the process when dismissed
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Ends the whole process, not only this activity.
                System.exit(0);
            }
        });

        // When clicking yes, restart app
        b.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens BaseActivity as a fresh start of the app.
                Intent startApp = new Intent(getApplicationContext(), BaseActivity.class);
                startActivity(startApp);
            }
        });

        // When clicking no, just close
        b.setNegativeButton(R.string.no_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });

        // Show the dialog with all the buttons
        b.show();
    }


    // BUG REPORT
    ////////////////////////////////////////////////////////////////////////////////

    // Sends a bug report by email
    private void sendBugReport(String errorText) {
        // Create the intent and define the data set
        Intent email = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE,
                Uri.parse("mailto:"));

        // Subject
        email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_bug_report));

        // Set the mime type of the email
        email.setType("text/plain");

        // Message of the email
        email.putExtra(Intent.EXTRA_TEXT, "");

        // Destination of the email
        email.putExtra(Intent.EXTRA_EMAIL, new String[] {
                (GlobalFunctions.customSettings.APP().equals("IIDControl") ?
                        "reports@alpha.example" :
                        "reports@beta.example") });

        // Add the bluetooth log as attachment
        ArrayList<Uri> uris = new ArrayList<>();
        // The bluetooth log is attached only if it exists. FileProvider needs the authority
        // package name + ".provider" declared with a path covering this directory, or
        // getUriForFile throws.
        File bluetoothLog = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "bluetooth.txt");
        if (bluetoothLog.exists()) {
            GlobalFunctions.makeFileWorldReadable(bluetoothLog);
            uris.add(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", bluetoothLog));
        }

        // Add the error file as well

        // Write the file
        try {
            // append=false overwrites any earlier error file, so only this crash is sent. A write
            // failure is printed and the file is removed, and the exists() check below then decides
            // whether anything is attached.
            try (FileOutputStream fout = new FileOutputStream(new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "unexpectedError.txt"), false)) {
                fout.write(errorText.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
            new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "unexpectedError.txt").delete();
        }

        // And attach the file
        File f = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "unexpectedError.txt");
        if (f.exists()) {
            GlobalFunctions.makeFileWorldReadable(f);
            uris.add(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f));
        }

        // Grant temporary read access to the attached files
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        email.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NO_HISTORY keeps the mail screen off the back stack once the user leaves it.
        email.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // Add the attachments
        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // Launch email client chooser
        try {
            // The chooser lets the user pick any app that handles ACTION_SEND_MULTIPLE. If none
            // exists, a short toast is shown instead.
            startActivity(Intent.createChooser(email, getResources().getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(AppCrashedActivity.this,
                    String.format(
                            Locale.getDefault(),
                            "%s",
                            getResources().getString(R.string.email_chooser_fail)),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

}
