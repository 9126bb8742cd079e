/*
 * Clears RuleInterpreter's alternate texts, then registers one pair for each line that splits into
 * exactly two comma fields, passing the second field before the first.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;

public class AlternatePNParser {

    public void parseFile(String text) {
        RuleInterpreter.clearAlternateTexts();
        String[] lines = text.split("\n");
        for (String s : lines) {
            String[] currentLine = s.split(",");

            if( currentLine.length == 2 ) {
                RuleInterpreter.addAlternateText(currentLine[1], currentLine[0]);
            }
        }
    }
}
