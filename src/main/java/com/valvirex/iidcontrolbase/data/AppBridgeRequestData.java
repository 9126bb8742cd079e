/*
 * Parses a server reply whose text form carries a "|||"-delimited header and whose raw bytes sit
 * in receivedData, and records the outcome in responseResult. The four characters after the first
 * "|||" are a status. On GOOD, the pending command decides how the payload is handled: it is
 * copied into currentFile.fileData, or written to disk with an optional CRC check. Any other
 * status marks the reply failed, and a FAIL reply with enough fields shows a localized error
 * dialog on the top activity. receivedData must hold the reply bytes for every event that copies a
 * payload.
 */
package com.valvirex.iidcontrolbase.data;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.Buffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class AppBridgeRequestData extends WebRequestData {

    public AppBridgeRequestData(WebEvent incomingCommand)  {
        super( incomingCommand );
    }

    @Override
    public void parseRequest (String transString) {
        int headerPos, statusPos;

        headerPos = transString.indexOf("|||");
        // A reply already marked as no-internet is left untouched, so that result survives even
        // when the text has a header.
        if (this.responseResult ==  WebReply.WEB_REPLY_NO_INTERNET) {
            // no connection, nothing to parse
        } else if (headerPos == -1) {   // no header - major problem
            this.responseResult = WebReply.WEB_REPLY_FAIL;
        } else {
            String status;
            final WebEvent myEvent = this.command;
            // Throws StringIndexOutOfBoundsException when fewer than four characters follow the
            // marker. For "ab|||GOOD|||..." headerPos is 2 and status is the text from index 5 to
            // 9.
            status = transString.substring( headerPos+3, headerPos+7);

            if (status.equals("GOOD")) {
                // A placeholder record lets the payload-copying branches below store fileData even
                // when no target file was prepared.
                if (currentFile == null)  { // no file to write to
                    currentFile = new ExtraFileData("", 0);
                }

                if (myEvent == WebEvent.WEB_UPLOADED_FILE) {
                    this.responseResult = WebReply.WEB_REPLY_VALID;
                    // Skips the marker, the status and the second marker (3 + 4 + 3 = 10), so with
                    // headerPos 2 the payload starts at 12. The character offset is reused as a
                    // byte offset into receivedData, and bytes are copied up to capacity rather
                    // than limit.
                    headerPos += 10;
                    ((Buffer) receivedData).position(headerPos);
                    int messageLen =  receivedData.capacity() - headerPos;
                    byte[] message = new byte[messageLen];
                    receivedData.get(message, 0, messageLen);
                    currentFile.fileData = message;
                } else if ( (myEvent == WebEvent.WEB_GOT_REGISTRATION) || (myEvent == WebEvent.WEB_GOT_ACTIVATION) ||
                    (myEvent == WebEvent.WEB_GOT_VENDORS) || (myEvent == WebEvent.WEB_LOGIN) || (myEvent == WebEvent.WEB_GOT_COMMENT_LIST) ||
                    (myEvent == WebEvent.WEB_GOT_COPI_POSITIONS)) {

                    headerPos += 10;
                    ((Buffer) receivedData).position(headerPos);
                    int messageLen =  receivedData.capacity() - headerPos;
                    byte[] message = new byte[messageLen];
                    receivedData.get(message, 0, messageLen);
                    currentFile.fileData = message;
                    // The decoded payload replaces transString only inside this call; the later
                    // branches handle other events, so none of them sees it.
                    transString = new String(currentFile.fileData, StandardCharsets.UTF_8);
                    this.responseResult = WebReply.WEB_REPLY_VALID;
                }
                if (myEvent == WebEvent.WEB_GOT_BUILDFILE) {
                    long theCRC32;
                    headerPos += 10;
                    // Here the payload is text: a decimal CRC between the header and the next
                    // "|||", then the file body, which is saved as a string.
                    statusPos = transString.indexOf("|||", headerPos);
                    theCRC32 = Long.parseLong(transString.substring(headerPos, statusPos));

                    if (currentFile != null)  {
                        // An existing file is overwritten only when the model is ignoring files;
                        // otherwise responseResult keeps its earlier value.
                        if ((!currentFile.getFile().exists()) || WebDataModel.getSharedInstance().isIgnoringFile()) {
                            GlobalFunctions.saveFileAsString(currentFile.getFile(), transString.substring(statusPos+3));
                            currentFile.setCrc(theCRC32);
                            // A mismatching CRC deletes the written file and clears currentFile,
                            // and the result is not set to valid.
                            if (!currentFile.validateCrc32()) {
                                currentFile.getFile().delete();
                                currentFile = null;
                            } else {
                                this.responseResult = WebReply.WEB_REPLY_VALID;
                            }
                        }
                    }
               }
                if (this.command == WebEvent.WEB_GOT_DB) {
                    String filename;
                    long theCRC32;

                    headerPos += 10;
                    statusPos = transString.indexOf("|||", headerPos);
                    theCRC32 = Long.parseLong(transString.substring(headerPos, statusPos));
                    // The ID is taken from the previous currentFile before it is replaced; for
                    // example, ID 12 gives the name "12.data".
                    int DBfileID = currentFile.getFileID();
                    filename = String.format(Locale.CANADA, "%d.data", DBfileID);
                    currentFile =  new ExtraFileData(filename, "XML", ExtraFileData.FILE_TYPE_DB);
                    currentFile.setFileID(DBfileID);
                    if (currentFile != null)  {
                        ((Buffer) receivedData).position(50);
                        int messageLen =  receivedData.capacity() - 50;
                        byte[] DBdata = new byte[messageLen];
                        receivedData.get(DBdata, 0, messageLen);
                        GlobalFunctions.saveFileAsBytes(currentFile.getFile(), DBdata);

                        currentFile.setCrc(theCRC32);
                        if (!currentFile.validateCrc32()) {
                            currentFile.getFile().delete();
                            currentFile = null;
                        } else {
                            this.responseResult = WebReply.WEB_REPLY_VALID;
                        }
                    }
                }
                if ((this.command == WebEvent.WEB_GOT_IMAGEFILE) && (currentFile != null)) {
                    // Image files are written from offset 50 without any CRC check.
                    if ((!currentFile.getFile().exists()) || WebDataModel.getSharedInstance().isIgnoringFile()) {
                        ((Buffer) receivedData).position(50);
                        int messageLen =  receivedData.capacity() - 50;
                        byte[] DBdata = new byte[messageLen];
                        receivedData.get(DBdata, 0, messageLen);
                        GlobalFunctions.saveFileAsBytes(currentFile.getFile(), DBdata);
                        this.responseResult = WebReply.WEB_REPLY_VALID;
                    }
                }

             } else  {
                this.responseResult = WebReply.WEB_REPLY_FAIL;
                if (status.equals("FAIL"))  {
                    // Fields are split on the literal "|||": "x|||FAIL|||Disk full|||Disque plein"
                    // yields four parts, with index 2 the default message and index 3 the French
                    // one. With fewer than four parts no dialog is shown.
                    String[] messageArray = transString.split("\\|\\|\\|");
                    if (messageArray.length >= 4) {
                        String errorTraslate;
                        BaseActivity myActivity = GlobalFunctions.getTopActivity();
                        if (Locale.getDefault().getLanguage().equals("fr"))
                            errorTraslate = messageArray[3];
                        else
                            errorTraslate = messageArray[2];
                        // The dialog only informs; the OK handler does nothing beyond the
                        // dismissal AlertDialog performs itself.
                        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
                        builder.setTitle(myActivity.getResources().getString(R.string.error_string));
                        builder.setMessage(errorTraslate);
                        builder.setPositiveButton(myActivity.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener()   {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }
    }
}
