/*
 * Evaluates a text formula of numbers, named variables, arithmetic, comparisons, & and |, brackets
 * and one ?: choice to a float. parseExpression runs fixed stages over one mutable token list:
 * tokenize splits the text, evaluateBrackets folds bracket pairs into GROUP tokens with child
 * lists, evaluateConditionalPriority wraps the parts of a ?: into groups, evaluateVariables swaps
 * names for setting values, and evaluateGroup reduces the list in place. Each reduction writes its
 * result as text into the left operand and deletes the operator and right operand, so values pass
 * between passes as strings formatted in Locale.CANADA.
 */
package com.valvirex.iidcontrolbase.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GapExpressionParser {

    /**
     * Returns 0 when the text yields no tokens, such as an empty or all-space string. The stages
     * must run in this order: groups must exist before the ?: pass walks them, and names must
     * already be numbers before evaluateGroup, because every operator is reduced only between two
     * NUM tokens. A fully reduced list holds one token, which is read here as the result; for
     * "(1+2)*3" that token is NUM "9.000000", returned as 9.0.
     */
    public static float parseExpression(String expression, HashMap<String, GapExpressionSetting> gapExpressionSettings) {
        ArrayList<GapExpressionToken> tokens = tokenize(expression);
        if (tokens.isEmpty()) {
            return 0;
        }
        evaluateBrackets(tokens, 0);
        evaluateConditionalPriority(tokens, 0);
        evaluateVariables(tokens, gapExpressionSettings);
        evaluateGroup(tokens);

        return Float.parseFloat(tokens.get(0).token);
    }

    /**
     * Scans the characters once, building a pending name or number in sb and emitting it when a
     * character of another kind arrives. tokenType doubles as scanner state: it is either the type
     * of the text being built or the last operator seen, so that a following '=' can merge with
     * it. Operator tokens get a type but no text. Example: "x>=2.5" gives VAR "x", GREATER_EQUAL
     * and NUM "2.5".
     */
    private static ArrayList<GapExpressionToken> tokenize(String expression) {
        ArrayList<GapExpressionToken> result = new ArrayList<>();
        char[] stringArray = expression.toCharArray();
        StringBuilder sb = new StringBuilder();
        GapTokenType tokenType = GapTokenType.NUM;
        int i = 0;
        while (i < stringArray.length) {
            char c = stringArray[i];
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <='Z' || c == '_') {
                tokenType = GapTokenType.VAR;
                sb.append(stringArray[i]);
                i++;
                continue;
            } else if (tokenType != GapTokenType.VAR && (c >= '0' && c <= '9' || c == '.' || c == '-' && sb.length() == 0 && stringArray[i + 1] >= '0' && stringArray[i + 1] <= '9')) {
                // a '-' directly followed by a digit, with no number pending, is the sign of a number
                sb.append(stringArray[i]);
                i++;

                // A digit right after '<', '=' or '>' clears that operator state, so the number is
                // emitted as NUM and a later '=' is not merged into the operator.
                if (tokenType == GapTokenType.LESSER || tokenType == GapTokenType.EQUAL || tokenType == GapTokenType.GREATER) {
                    tokenType = GapTokenType.NUM;
                }
                continue;
            }

            // Any other character ends the pending name or number, which is emitted with the
            // current tokenType.
            if (sb.length() > 0) {
                GapExpressionToken expressionToken = new GapExpressionToken();
                expressionToken.token = sb.toString();
                expressionToken.type = tokenType;
                result.add(expressionToken);
            }
            sb = new StringBuilder();

            // Spaces only end a pending token; they emit nothing and leave tokenType as it is, so
            // "< =" still merges into LESSER_EQUAL.
            if (stringArray[i] != ' ') {
                if (stringArray[i] == '=' && (tokenType == GapTokenType.LESSER || tokenType == GapTokenType.EQUAL || tokenType == GapTokenType.GREATER)) {

                    if (tokenType == GapTokenType.GREATER) {
                        tokenType = GapTokenType.GREATER_EQUAL;
                    }
                    if (tokenType == GapTokenType.LESSER) {
                        tokenType = GapTokenType.LESSER_EQUAL;
                    }
                    // The operator token just emitted is retyped in place instead of adding a
                    // second token, so "==" stays a single EQUAL token.
                    result.get(result.size() - 1).type = tokenType;
                    // Back to NUM so the next characters start fresh and a further '=' becomes its
                    // own EQUAL token.
                    tokenType = GapTokenType.NUM;
                    i++;
                    continue;
                } else if (stringArray[i] == '=') {
                    tokenType = GapTokenType.EQUAL;
                }

                // A '-' reaches this switch only when it is not a sign, so it becomes SUB: in
                // "3-1" the "3" is pending when '-' arrives, giving NUM 3, SUB, NUM 1.
                switch (stringArray[i]) {
                    case '&':
                        tokenType = GapTokenType.AND;
                        break;
                    case '|':
                        tokenType = GapTokenType.OR;
                        break;
                    case '+':
                        tokenType = GapTokenType.ADD;
                        break;
                    case '-':
                        tokenType = GapTokenType.SUB;
                        break;
                    case '/':
                        tokenType = GapTokenType.DIV;
                        break;
                    case '*':
                        tokenType = GapTokenType.MUL;
                        break;
                    case '(':
                        tokenType = GapTokenType.OPEN_BRACKET;
                        break;
                    case ')':
                        tokenType = GapTokenType.CLOSE_BRACKET;
                        break;
                    case '<':
                        tokenType = GapTokenType.LESSER;
                        break;
                    case '>':
                        tokenType = GapTokenType.GREATER;
                        break;
                    case '?':
                        tokenType = GapTokenType.IF;
                        break;
                    case ':':
                        tokenType = GapTokenType.ELSE;
                        break;
                }
                GapExpressionToken expressionToken = new GapExpressionToken();
                expressionToken.type = tokenType;
                result.add(expressionToken);

                i++;
                // keep '<', '=' and '>' so that a following '=' can be merged into them
                if (tokenType != GapTokenType.LESSER && tokenType != GapTokenType.EQUAL && tokenType != GapTokenType.GREATER) {
                    tokenType = GapTokenType.NUM;
                }
                continue;
            }
            i++;
        }
        // Emits a name or number that runs to the end of the text.
        if (sb.length() > 0) {
            GapExpressionToken expressionToken = new GapExpressionToken();
            expressionToken.token = sb.toString();
            expressionToken.type = tokenType;
            result.add(expressionToken);
        }
        return result;
    }

    /**
     * Folds each bracket pair into its OPEN_BRACKET token, retyped as GROUP with the enclosed
     * tokens as its child list. The recursive call from just after '(' first folds any inner pairs
     * and returns the index of the ')' closing the current pair, counted in the list as it stands
     * after that folding. At top level the return value is unused; 0 means no ')' was found.
     * Example: "(1+2)*3" tokens (, 1, +, 2, ), *, 3 get endBracket 4 and become GROUP[1 + 2], *,
     * 3.
     */
    private static int evaluateBrackets(ArrayList<GapExpressionToken> expressionTokens, int startPoint) {
        for (int i = startPoint; i < expressionTokens.size(); i++) {
            if (expressionTokens.get(i).type == GapTokenType.OPEN_BRACKET) {
                int endBracket = evaluateBrackets(expressionTokens, i + 1);
                expressionTokens.get(i).type = GapTokenType.GROUP;
                expressionTokens.get(i).group = new ArrayList<>();
                for (int j = i + 1; j < endBracket; j++) {
                    expressionTokens.get(i).group.add(expressionTokens.get(j));
                }
                // The inner tokens and the CLOSE_BRACKET token are removed, so the group is
                // followed directly by what came after the bracket.
                expressionTokens.subList(i + 1, endBracket + 1).clear();
            } else if (expressionTokens.get(i).type == GapTokenType.CLOSE_BRACKET) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Regroups a ?: so each of its three parts is a single GROUP: the condition, the value before
     * ':' and the value after it. On '?' the tokens from startPoint up to it are wrapped and a
     * recursive call handles the rest; that call wraps the tokens before ':' and, once its loop
     * ends, everything after ':'. Example: "a>1?2:3" ends as GROUP[a > 1], IF, GROUP[2], ELSE,
     * GROUP[3].
     */
    private static int evaluateConditionalPriority(ArrayList<GapExpressionToken> expressionTokens, int startPoint) {
        boolean elseTokenFound = false;
        int elseToken = 0;
        int i = startPoint;
        while (i < expressionTokens.size()) {
            if (expressionTokens.get(i).type == GapTokenType.GROUP) {
                evaluateConditionalPriority(expressionTokens.get(i).group, 0);
                // A group left with one token takes over that token's type, text and child list,
                // so "(5)" turns into NUM "5" in place; every later pass unwraps groups the same
                // way after evaluating them.
                if (expressionTokens.get(i).group.size() == 1) {
                    expressionTokens.get(i).type = expressionTokens.get(i).group.get(0).type;
                    expressionTokens.get(i).token = expressionTokens.get(i).group.get(0).token;
                    expressionTokens.get(i).group = expressionTokens.get(i).group.get(0).group;
                }
            } else if (expressionTokens.get(i).type == GapTokenType.IF) {
                GapExpressionToken token = new GapExpressionToken();
                token.type = GapTokenType.GROUP;
                token.group = new ArrayList<>();

                for (int j = startPoint; j < i; j++) {
                    token.group.add(expressionTokens.get(j));
                }
                expressionTokens.subList(startPoint, i).clear();
                expressionTokens.add(startPoint, token);
                // After the wrap the new group sits at startPoint and '?' at startPoint + 1: with
                // '?' at 3 and startPoint 0, i becomes 1.
                i = i - (i - startPoint - 1);
                // In the example above the call returns 5 on a five-token list, and the i++ below
                // takes i past the end, stopping this loop.
                i = evaluateConditionalPriority(expressionTokens, i + 1);
            } else if (expressionTokens.get(i).type == GapTokenType.ELSE) {
                GapExpressionToken token = new GapExpressionToken();
                token.type = GapTokenType.GROUP;
                token.group = new ArrayList<>();

                for (int j = startPoint; j < i; j++) {
                    token.group.add(expressionTokens.get(j));
                }
                expressionTokens.subList(startPoint, i).clear();
                expressionTokens.add(startPoint, token);

                // The new group is at startPoint and ':' right after it, so elseToken marks the
                // first token of the value after ':'.
                i = i - (i - startPoint - 1);
                elseToken = i + 1;
                elseTokenFound = true;
            }
            i++;
        }
        // The tokens after ':' are wrapped only when the loop has reached the list end, where i
        // equals the list size.
        if (elseTokenFound) {
            GapExpressionToken token = new GapExpressionToken();
            token.type = GapTokenType.GROUP;
            token.group = new ArrayList<>();

            for (int j = elseToken; j < i; j++) {
                token.group.add(expressionTokens.get(j));
            }
            expressionTokens.subList(elseToken, i).clear();
            expressionTokens.add(elseToken, token);
            i = i - (i - elseToken - 1);
        }

        return i;
    }

    /**
     * Replaces every name, including names inside groups, with the raw value of the setting stored
     * under that name, as NUM text.
     */
    private static void evaluateVariables(ArrayList<GapExpressionToken> expressionTokens, HashMap<String, GapExpressionSetting> gapExpressionSettings) {
        for (int i = 0; i < expressionTokens.size(); i++) {
            if (expressionTokens.get(i).type == GapTokenType.GROUP) {
                evaluateVariables(expressionTokens.get(i).group, gapExpressionSettings);
                if (expressionTokens.get(i).group.size() == 1) {
                    expressionTokens.get(i).type = expressionTokens.get(i).group.get(0).type;
                    expressionTokens.get(i).token = expressionTokens.get(i).group.get(0).token;
                    expressionTokens.get(i).group = expressionTokens.get(i).group.get(0).group;
                }
            } else if (expressionTokens.get(i).type == GapTokenType.VAR) {
                GapExpressionSetting gapExpressionSetting = gapExpressionSettings.get(expressionTokens.get(i).token);
                if (gapExpressionSetting == null) {
                    gapExpressionSetting = null;
                }
                float f = gapExpressionSetting.getRawValue();
                // %f in Locale.CANADA writes six decimals with a '.' separator, which
                // Float.parseFloat reads back; a raw value of 2.5 becomes "2.500000".
                expressionTokens.get(i).token = String.format(Locale.CANADA, "%f", f);
                expressionTokens.get(i).type = GapTokenType.NUM;
            }
        }
    }

    /**
     * Passes run in precedence order: * /, then + -, then comparisons, then & |, then ?:. So
     * comparisons bind tighter than & and |.
     */
    private static void evaluateGroup(ArrayList<GapExpressionToken> expressionTokens) {
        // evaluateMultiDiv, the first pass, evaluates each nested group in full through
        // evaluateGroup, so later passes meet only groups it could not reduce to one token.
        evaluateMultiDiv(expressionTokens);
        evaluateAddSub(expressionTokens);
        evaluateComparisons(expressionTokens);
        evaluateAndOr(expressionTokens);
        evaluateConditional(expressionTokens);
    }

    /**
     * Reduces * and / from left to right, applying an operator only when both neighbours are NUM.
     * The result goes into the left operand, the operator and right operand are removed, and i--
     * makes the loop look next at what followed them, so "8/2/2" becomes "4.000000" / 2 and then
     * "2.000000". Each result is rounded to six decimals by %f, so 1/3 becomes "0.333333".
     */
    private static void evaluateMultiDiv(ArrayList<GapExpressionToken> expressionTokens) {
        for (int i = 0; i < expressionTokens.size(); i++) {
            if (expressionTokens.get(i).type == GapTokenType.GROUP) {
                evaluateGroup(expressionTokens.get(i).group);
                // Example "2*(3+1)": the group at index 2 collapses to NUM "4.000000", i is set to
                // 0, and the loop's i++ revisits the MUL at index 1, giving "8.000000".
                if (expressionTokens.get(i).group.size() == 1) {
                    expressionTokens.get(i).type = expressionTokens.get(i).group.get(0).type;
                    expressionTokens.get(i).token = expressionTokens.get(i).group.get(0).token;
                    expressionTokens.get(i).group = expressionTokens.get(i).group.get(0).group;
                    // look at the operator before the collapsed token again
                    i = Math.max(i - 2, -1);
                }
            } else if (expressionTokens.get(i).type == GapTokenType.MUL && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                float f = Float.parseFloat(expressionTokens.get(i - 1).token) * Float.parseFloat(expressionTokens.get(i + 1).token);
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%f", f);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            } else if (expressionTokens.get(i).type == GapTokenType.DIV && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                float f = Float.parseFloat(expressionTokens.get(i - 1).token) / Float.parseFloat(expressionTokens.get(i + 1).token);
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%f", f);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            }
        }
    }

    /**
     * The same left-to-right reduction for + and -, run after * and / so those bind tighter:
     * "2+3*4" arrives here as 2 + "12.000000" and gives "14.000000".
     */
    private static void evaluateAddSub(ArrayList<GapExpressionToken> expressionTokens) {
        for (int i = 0; i < expressionTokens.size(); i++) {
            if (expressionTokens.get(i).type == GapTokenType.GROUP) {
                evaluateGroup(expressionTokens.get(i).group);
                if (expressionTokens.get(i).group.size() == 1) {
                    expressionTokens.get(i).type = expressionTokens.get(i).group.get(0).type;
                    expressionTokens.get(i).token = expressionTokens.get(i).group.get(0).token;
                    expressionTokens.get(i).group = expressionTokens.get(i).group.get(0).group;
                    // After a group collapses, i-- re-examines only the collapsed token, which is
                    // now a plain value.
                    i--;
                }
            } else if (expressionTokens.get(i).type == GapTokenType.ADD && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                float f = Float.parseFloat(expressionTokens.get(i - 1).token) + Float.parseFloat(expressionTokens.get(i + 1).token);
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%f", f);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            } else if (expressionTokens.get(i).type == GapTokenType.SUB && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                float f = Float.parseFloat(expressionTokens.get(i - 1).token) - Float.parseFloat(expressionTokens.get(i + 1).token);
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%f", f);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            }
        }
    }

    /**
     * Counts an operand as true when parseOperand gives a nonzero value and writes "true" or
     * "false" into the left operand; "x<1 & y>2" arrives here as "true" & "false" from
     * evaluateComparisons and gives "false".
     */
    private static void evaluateAndOr(ArrayList<GapExpressionToken> expressionTokens) {
        for (int i = 0; i < expressionTokens.size(); i++) {
            if (expressionTokens.get(i).type == GapTokenType.GROUP) {
                evaluateGroup(expressionTokens.get(i).group);
                if (expressionTokens.get(i).group.size() == 1) {
                    expressionTokens.get(i).type = expressionTokens.get(i).group.get(0).type;
                    expressionTokens.get(i).token = expressionTokens.get(i).group.get(0).token;
                    expressionTokens.get(i).group = expressionTokens.get(i).group.get(0).group;
                    i--;
                }
            } else if (expressionTokens.get(i).type == GapTokenType.AND && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                boolean b = parseOperand(expressionTokens.get(i - 1).token) != 0.0f && parseOperand(expressionTokens.get(i + 1).token) != 0.0f;
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%b", b);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            } else if (expressionTokens.get(i).type == GapTokenType.OR && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                boolean b = parseOperand(expressionTokens.get(i - 1).token) != 0.0f || parseOperand(expressionTokens.get(i + 1).token) != 0.0f;
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%b", b);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            }
        }
    }

    /**
     * Compares the two operands as floats and writes "true" or "false" via %b into the left
     * operand, so "3.000000 >= 3" gives "true". The token keeps type NUM, which lets & and | take
     * it as an operand in the next pass.
     */
    private static void evaluateComparisons(ArrayList<GapExpressionToken> expressionTokens) {
        for (int i = 0; i < expressionTokens.size(); i++) {
            if (expressionTokens.get(i).type == GapTokenType.GROUP) {
                evaluateGroup(expressionTokens.get(i).group);
                if (expressionTokens.get(i).group.size() == 1) {
                    expressionTokens.get(i).type = expressionTokens.get(i).group.get(0).type;
                    expressionTokens.get(i).token = expressionTokens.get(i).group.get(0).token;
                    expressionTokens.get(i).group = expressionTokens.get(i).group.get(0).group;
                    i--;
                }
            } else if (expressionTokens.get(i).type == GapTokenType.LESSER && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                boolean b = Float.parseFloat(expressionTokens.get(i - 1).token) < Float.parseFloat(expressionTokens.get(i + 1).token);
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%b", b);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            } else if (expressionTokens.get(i).type == GapTokenType.LESSER_EQUAL && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                boolean b = Float.parseFloat(expressionTokens.get(i - 1).token) <= Float.parseFloat(expressionTokens.get(i + 1).token);
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%b", b);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            } else if (expressionTokens.get(i).type == GapTokenType.EQUAL && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                boolean b = Float.parseFloat(expressionTokens.get(i - 1).token) == Float.parseFloat(expressionTokens.get(i + 1).token);
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%b", b);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            } else if (expressionTokens.get(i).type == GapTokenType.GREATER && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                boolean b = Float.parseFloat(expressionTokens.get(i - 1).token) > Float.parseFloat(expressionTokens.get(i + 1).token);
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%b", b);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            } else if (expressionTokens.get(i).type == GapTokenType.GREATER_EQUAL && expressionTokens.get(i - 1).type == GapTokenType.NUM && expressionTokens.get(i + 1).type == GapTokenType.NUM) {
                boolean b = Float.parseFloat(expressionTokens.get(i - 1).token) >= Float.parseFloat(expressionTokens.get(i + 1).token);
                expressionTokens.get(i - 1).token = String.format(Locale.CANADA, "%b", b);
                expressionTokens.subList(i, i + 2).clear();
                i--;
            }
        }
    }

    /**
     * Picks one value of a ?: once the earlier passes have reduced each part to a single token. It
     * records the token before '?' as the condition, the token before ':' as elseElement and the
     * last token as afterElement, then replaces the whole list with the chosen one. A list without
     * both '?' and ':' is left unchanged. Example: "true", IF, "2", ELSE, "3" becomes "2".
     */
    private static void evaluateConditional(ArrayList<GapExpressionToken> expressionTokens) {
        GapExpressionToken ifElement = null;
        GapExpressionToken elseElement = null;
        int i = 0;
        while (i < expressionTokens.size()) {
            if (expressionTokens.get(i).type == GapTokenType.GROUP) {
                evaluateGroup(expressionTokens.get(i).group);
                if (expressionTokens.get(i).group.size() == 1) {
                    expressionTokens.get(i).type = expressionTokens.get(i).group.get(0).type;
                    expressionTokens.get(i).token = expressionTokens.get(i).group.get(0).token;
                    expressionTokens.get(i).group = expressionTokens.get(i).group.get(0).group;
                    // No i++ here, so the unwrapped token at the same index is examined again.
                    continue;
                }
            } else if (expressionTokens.get(i).type == GapTokenType.IF) {
                ifElement = expressionTokens.get(i - 1);
            } else if (expressionTokens.get(i).type == GapTokenType.ELSE) {
                elseElement = expressionTokens.get(i - 1);
            }
            i++;
        }
        if (ifElement != null && elseElement != null) {
            // The loop has ended with i equal to the list size, so this is the last token, the
            // value after ':'.
            GapExpressionToken afterElement = expressionTokens.get(i - 1);
            expressionTokens.clear();
            // The text "true", in any case, or nonzero number text such as "1.000000" picks the
            // first choice.
            if (parseOperand(ifElement.token) != 0.0f) {
                expressionTokens.add(elseElement);
            } else {
                expressionTokens.add(afterElement);
            }
        }
    }

    /**
     * Reads a number token. The "true" and "false" text written by comparisons and & | reads as
     * 1 and 0.
     */
    private static float parseOperand(String token) {
        if ("true".equalsIgnoreCase(token)) {
            return 1.0f;
        }
        if ("false".equalsIgnoreCase(token)) {
            return 0.0f;
        }
        return Float.parseFloat(token);
    }

    /**
     * type says how to read a token, token holds the text of a name or number (operator and new
     * GROUP tokens leave it null), and group holds a GROUP's child tokens.
     */
    private static class GapExpressionToken {
        public GapTokenType type;
        public String token;
        public ArrayList<GapExpressionToken> group;
    }
    /**
     * The tokenizer never emits GROUP: evaluateBrackets sets it on '(' tokens and
     * evaluateConditionalPriority sets it on new tokens. GREATER_EQUAL and LESSER_EQUAL come only
     * from merging a following '='.
     */
    private enum GapTokenType {
        OPEN_BRACKET, CLOSE_BRACKET, ADD, SUB, MUL, DIV, VAR, NUM, IF, ELSE, AND, OR, GROUP, EQUAL, GREATER, GREATER_EQUAL, LESSER, LESSER_EQUAL
    }
}
