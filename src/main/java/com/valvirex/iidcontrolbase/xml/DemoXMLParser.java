package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.DemoAnswerData;
import com.valvirex.iidcontrolbase.data.DemoMessageData;
import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a bank of question messages, each with its expected answers, from a demo document.
 */
public class DemoXMLParser extends GapXMLParser {

    // Holds a reference to the current message we are building (if any)
    private DemoMessageData currentMessage;
    /**
     * 0 means no year. With a non-empty tool type and year 0, the "minus2009" section also
     * matches, because 0 < 2010.
     */
    private int year = 0;
    private String toolType;
    // Set when readToolType() has already read up to the end of the demo element
    private boolean demoClosed = false;


    // Holds a reference to the master list of question/answer pairs
    private ArrayList<DemoMessageData> messageBank;


    public void setYear(int lyear) {
        year = lyear;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }

    public ArrayList<DemoMessageData> getMessageBank() {
        return messageBank;
    }


    @Override
    public boolean parseXML(String xml) {

        // The bank is rebuilt on every parse, so earlier messages are dropped.
        messageBank = new ArrayList<>();

        try {
            // Prepare the stream to parse
            StringReader xmlStream = new StringReader(xml);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(xmlStream);

            boolean parseSuccess = false;

            // Read all XML objects
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String userTag = parser.getName();
                    if (userTag.equals("demo")) {
                        // The questions are read even when the tool type section failed
                        boolean toolTypeSuccess = readToolType();
                        // readQuestions() is evaluated first, so it runs even when readToolType()
                        // returned false. readToolType() must run before it because both consume
                        // children of the same demo element.
                        parseSuccess = (readQuestions() && toolTypeSuccess);
                    } else {
                        skip();
                    }
                }
            }
            return parseSuccess;
        } catch (Exception ex) {
            return false;
        }


    }


    /**
     * setToolType() must be called with a non-null value before parsing, or the
     * NullPointerException makes parseXML() return false. For example, year 2012 selects
     * "plus2010" and year 2005 selects "minus2009". Only the first matching section is read. The
     * break leaves the parser inside demo, so the remaining siblings are left for readQuestions().
     */
    private boolean readToolType() throws XmlPullParserException, IOException {
        demoClosed = false;
        // Nothing to read when there is neither a tool type nor a year
        if (!toolType.equals("") || year != 0) {
            boolean hasMoreData = true;
            boolean questionsRead = true;
            demoClosed = true;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String serviceTag = parser.getName();
                    // A tag equal to toolType wins regardless of year.
                    if (serviceTag.equals(toolType) ||
                            (serviceTag.equals("plus2010") && year >= 2010) ||
                            (serviceTag.equals("minus2009") && year < 2010)) {
                        demoClosed = false;
                        hasMoreData = readQuestion();
                        break;
                    } else if (serviceTag.equals("questions")) {
                        questionsRead = readQuestion();
                    } else {
                        skip();
                    }
                }
            }
            if (hasMoreData && questionsRead)
                return true;
            else
                return false;
        } else {
            return true;
        }

    }


    private boolean readQuestions() throws XmlPullParserException, IOException {

        boolean hasMoreData = true;
        if (demoClosed) {
            return hasMoreData;
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String serviceTag = parser.getName();
                if (serviceTag.equals("questions")) {
                    hasMoreData = readQuestion();
                } else {
                    skip();
                }
            }
        }

        return hasMoreData;
    }

    private boolean readQuestion() throws XmlPullParserException, IOException {

        boolean hasMoreData = true;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String serviceTag = parser.getName();
                if (serviceTag.equals("question")) {
                    hasMoreData = readQuestionTag();
                } else {
                    skip();
                }
            }
        }

        return hasMoreData;
    }

    private boolean readQuestionTag() throws XmlPullParserException, IOException {
        boolean hasMoreData = true;
        ByteBuffer data = null;

        // Get all the values stored in this question tag
        String sType = parser.getAttributeValue(null, "type");
        String sSub = parser.getAttributeValue(null, "subtype");
        String combinedData = parser.getAttributeValue(null, "message");

        // Split the message data into parts
        String splitData[] = combinedData.split(",");
        int dataLength = splitData.length;
        // message must be present, or a NullPointerException fails the parse. "" splits to one
        // empty part and leaves data null. "," splits to zero parts and gives an empty buffer.
        // Trailing commas are dropped, so "1,2," gives 2 bytes.
        if (dataLength != 1 || !splitData[0].isEmpty()) {
            // This message is a valid size
            data = ByteBuffer.allocate(dataLength);
            for (int i = 0; i < splitData.length; i++) {
                // Each part is a signed decimal byte, -128 to 127. "1,-3" gives {1, -3}. "200" or
                // an empty middle part such as "1,,2" throws. Writing through array() leaves the
                // position at 0.
                data.array()[i] = Byte.parseByte(splitData[i]);
            }
        }

        // Allocate a new message object with these values
        currentMessage = new DemoMessageData(new GapMessageData(Integer.parseInt(sType), Integer.parseInt(sSub), IIDToolConsts.GAP_PROTOCOL_DEST_IIDT, data), new ArrayList<DemoAnswerData>());

        // Read all the offset/answer pairs until we see the closing tag
        while (parser.next() != XmlPullParser.END_TAG) {
            // START_TAG events are answers consumed through their own end tag, so the first
            // END_TAG seen here closes this question.
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String answerTag = parser.getName();
                if (answerTag.equals("answer")) {
                    hasMoreData = readAnswerTag();
                } else {
                    skip();
                }
            }
        }

        // All offset/answer pairs have been read for this message
        messageBank.add(currentMessage);

        // The message is added only after all its answers are read, so a failure partway leaves it
        // out of the bank.
        return hasMoreData;
    }

    private boolean readAnswerTag() throws XmlPullParserException, IOException {
        ByteBuffer answerData = null;

        // Get the values for this offset/answer
        String offsetStr = parser.getAttributeValue(null, "offset");
        String sType = parser.getAttributeValue(null, "type");
        String sSub = parser.getAttributeValue(null, "subtype");
        String combinedData = parser.getAttributeValue(null, "message");

        // Split the message data into parts
        String splitData[] = combinedData.split(",");
        int dataLength = splitData.length;
        if (dataLength != 1 || !splitData[0].isEmpty()) {
            // This message is a valid size
            answerData = ByteBuffer.allocate(splitData.length);
            for (int i = 0; i < splitData.length; i++) {
                answerData.array()[i] = Byte.parseByte(splitData[i]);
            }
        }

        // Store this offset/answer into the current parent message
        currentMessage.getAnswerData().add(new DemoAnswerData(Integer.parseInt(offsetStr), new GapMessageData(Integer.parseInt(sType), Integer.parseInt(sSub), IIDToolConsts.GAP_PROTOCOL_DEST_GUI, answerData)));

        // Discard the rest of the data for the answer
        while (parser.next() != XmlPullParser.END_TAG) {
            // offset, type and subtype have to be integers, with message split the same way as for
            // questions.
            skip();
        }

        return true;
    }
}
