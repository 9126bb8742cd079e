/*
 * Reads a profile object's setup. It takes an integer definition; module, session, disconnect
 * session and routine strings; integer time, pre and mid text ids and completion delay; plus an
 * optional sequence from the first "sequence" child. Integer fields come from getInt and string
 * fields from getString, with one key per field.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXProfileSetupData {
    private int definition;
    private String module;
    private String session;
    private String disconnectSession;
    private String routine;
    private int time;
    private int textPre;
    private int textMid;
    private int completionDelay;
    private MDXProfileSequenceData sequence;


    public MDXProfileSetupData(GPMLFileBlock builder){
        definition = builder.getInt("definition");
        module = builder.getString("module");
        session = builder.getString("session");
        disconnectSession = builder.getString("disconnect_session");
        routine = builder.getString("routine");
        time = builder.getInt("time");
        textPre = builder.getInt("text_pre");
        textMid = builder.getInt("text_mid");
        completionDelay = builder.getInt("completion_delay");

        GPMLFileBlock sequenceObject = builder.getFirstBlock("sequence");
        // If there is no sequence child, sequence stays null, so callers of getSequence must check
        // for null before reading operations.
        if(sequenceObject != null){
            sequence = new MDXProfileSequenceData(sequenceObject);
        }
    }


    public String getModule() {
        return module;
    }

    public int getDefinition() {
        return definition;
    }

    public MDXProfileSequenceData getSequence() {
        return sequence;
    }

    public String getSession() {
        return session;
    }
}
