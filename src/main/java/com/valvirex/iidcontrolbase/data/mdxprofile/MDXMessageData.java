/*
 * Reads a message from a GPML block: an integer title id and up to four optional parts, each built
 * from the first child under its key ("select", "message", "question", "time"). A part whose child
 * is absent stays null, so a message may carry several parts or none, and callers must check each
 * getter for null.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXMessageData {
    private int titleId;
    private MDXMessageSelectData selectData;
    private MDXMessageMessageData messageData;
    private MDXMessageQuestionData questionData;
    private MDXMessageTimeData timeData;

    public MDXMessageData(GPMLFileBlock builder){
        titleId = builder.getInt("title");

        // Only the first matching child is used. Any further "select" blocks under the same parent
        // are ignored, and the same holds for the other three parts.
        GPMLFileBlock selectObject = builder.getFirstBlock("select");
        if(selectObject != null){
            selectData = new MDXMessageSelectData(selectObject);
        }

        GPMLFileBlock messageObject = builder.getFirstBlock("message");
        if(messageObject != null){
            messageData = new MDXMessageMessageData(messageObject);
        }

        GPMLFileBlock questionObject = builder.getFirstBlock("question");
        if(questionObject != null){
            questionData = new MDXMessageQuestionData(questionObject);
        }

        GPMLFileBlock timeObject = builder.getFirstBlock("time");
        if(timeObject != null){
            timeData = new MDXMessageTimeData(timeObject);
        }
    }

    public int getTitleId() {
        return titleId;
    }

    public MDXMessageSelectData getSelectData() {
        return selectData;
    }

    public MDXMessageMessageData getMessageData() {
        return messageData;
    }

    public MDXMessageQuestionData getQuestionData() {
        return questionData;
    }

    public MDXMessageTimeData getTimeData() {
        return timeData;
    }
}
