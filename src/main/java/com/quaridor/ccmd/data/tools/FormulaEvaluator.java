/*
 * Evaluates a text formula, optionally against a JsonData context, by tokenizing it once and then
 * reducing it one operator at a time until a single token remains. Static operator tables are
 * built by initSession and kept in the "session" LRU cache. Each operator's precedence is its
 * index in constOperators. evaluate copies the cached tokens, then alternates findNextOperator,
 * which picks the tightest operator or collapses a parenthesized group through a nested evaluator,
 * with reduceStep, which computes that operator from its neighbours and splices the result back.
 * If initSession has not run, constOperators is empty and only parentheses split the expression.
 */
package com.quaridor.ccmd.data.tools;

import android.text.TextUtils;

import app.actiondata.JsonData;
import app.actiondata.LruDataCache;
import app.crypto.CipherUtils;
import app.crypto.FieldFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FormulaEvaluator {
    /**
     * Index 0 is the opening and index 1 the closing parenthesis; findNextOperator relies on that
     * order.
     */
    private String[] parenTokens;
    private String[] quoteTokens;
    /**
     * The token list stored in the session cache under the expression text, so instances built
     * from the same expression may receive the same list; evaluate works on a copy and leaves it
     * unchanged.
     */
    private List originalTokens;
    /**
     * Working copy that every reduction shrinks; evaluation ends when one token is left.
     */
    private List tokens;
    /**
     * Supplies field values when tokens that are not literals are resolved; evaluateWith swaps it
     * for one call.
     */
    private JsonData context;
    private String expression;
    private String[] signTokens;
    private static String[] operatorTokens;
    /**
     * Every recognized operator, ordered so that a lower index binds tighter.
     */
    private static String[] constOperators;
    private static String[] arithmeticOperators;
    /**
     * Operators that use only the value on their left, such as " count "; reduceStep keeps the
     * token after them.
     */
    private static List leftUnaryOperators;
    /**
     * Set by findNextOperator to the innermost "(" and its ")", or -1; reduceStep uses them to
     * drop parentheses around a lone result.
     */
    private int openParenIndex;
    private int closeParenIndex;
    /**
     * Position of the operator chosen by findNextOperator, or -1 when no operator is left to
     * apply.
     */
    private int currentIndex;

    public FormulaEvaluator(String expression) {
        this.parenTokens = new String[]{"(", ")"};
        this.quoteTokens = new String[]{"'", "\""};
        this.signTokens = new String[]{"+", "-"};
        // With a null context, field references are resolved without any data.
        this.initialize(expression, (JsonData)null);
    }

    public FormulaEvaluator(String expression, JsonData context) {
        this.parenTokens = new String[]{"(", ")"};
        this.quoteTokens = new String[]{"'", "\""};
        this.signTokens = new String[]{"+", "-"};
        this.initialize(expression, context);
    }

    /**
     * Applies the chosen operator to the token before it (token1) and the token after it (token3),
     * then overwrites that span with the result; with no operator chosen it merges the whole list
     * into one token.
     */
    private void reduceStep() {
        String result = "";
        // fallback result for operators that cannot produce a value
        String formatted = "'?'";
        boolean useRightOnly = false;
        int start;
        int end;
        if (this.currentIndex != -1) {
            String token1 = "";
            // An operator at the very start has no left operand, which leads to the unary sign
            // path below.
            if (this.currentIndex > 0) {
                token1 = (String)this.tokens.get(this.currentIndex - 1);
            }

            String token2 = ((String)this.tokens.get(this.currentIndex)).toLowerCase();
            // An operator at the very end gets an empty right operand.
            String token3 = this.currentIndex < this.tokens.size() - 1 ? (String)this.tokens.get(this.currentIndex + 1) : "";
            // These flags say whether a neighbour is itself an operator rather than a value.
            boolean hasLeft = this.isOperator(token1);
            boolean hasRight = this.isOperator(token3);

            // an operator followed by another operator: the following one is applied as a unary operator
            if (hasRight && !leftUnaryOperators.contains(token2)) {
                // Trace for "3 * - 2": "*" is chosen, but its right neighbour "-" is an operator,
                // so "-" is reduced first with only "2", leaving "3", "*", "-2"; the next pass
                // gives -6.
                ++this.currentIndex;
                token2 = ((String)this.tokens.get(this.currentIndex)).toLowerCase();
                if (this.currentIndex < this.tokens.size() - 1) {
                    token3 = (String)this.tokens.get(this.currentIndex + 1);
                }

                if (this.currentIndex > 0) {
                    token1 = (String)this.tokens.get(this.currentIndex - 1);
                }

                hasLeft = true;
                hasRight = false;
            }

            // Example "- 5": token1 is empty and token3 is a value, so only the right operand is
            // used and the result is -5.
            if ((hasLeft || token1.equals("")) && !hasRight) {
                useRightOnly = true;
            }

            // Literals give their literal value; other tokens are resolved as fields against the
            // context.
            String convertedLeft = this.toValue(token1);
            String convertedRight = this.toValue(token3);

            // Values carrying "|~" markers are expanded before any parsing.
            if (convertedLeft.contains("|~")) {
                convertedLeft = DataTools.expandMarkers(convertedLeft);
            }

            if (convertedRight.contains("|~")) {
                convertedRight = DataTools.expandMarkers(convertedRight);
            }

            // Each operand is parsed up front as a date, a number and a boolean, with 0 and false
            // as defaults, so each operator can pick the reading it needs.
            Date leftDate = FieldFormat.parseDate(convertedLeft, (String)null);
            Date rightDate = FieldFormat.parseDate(convertedRight, (String)null);
            double leftVal = DataTools.toDouble(convertedLeft, 0.0D);
            double rightVal = DataTools.toDouble(convertedRight, 0.0D);
            boolean bLeftVal = DataTools.toBoolean(convertedLeft, false);
            boolean bRightVal = DataTools.toBoolean(convertedRight, false);
            // numeric holds only when both sides are numeric, or when only the right operand
            // counts and it is numeric.
            boolean numeric = DataTools.isNumeric(convertedLeft) || useRightOnly == true;
            numeric = numeric && DataTools.isNumeric(convertedRight);
            // Date comparison applies only when both operands parse as dates.
            boolean dates = leftDate != null && rightDate != null;
            // The format_ and is_format_ operators are not in the switch below; they reach the
            // default branch, which returns the value built here in formatted.
            if (token2.contains("format_")) {
                String formatName = "";
                List formatList = FieldFormat.getFormats();
                Iterator iterator = formatList.iterator();

                while(iterator.hasNext()) {
                    FieldFormat sf = (FieldFormat)iterator.next();
                    // Matches the lowercased format name with or without the trailing space, for
                    // both the format_ and is_format_ spellings.
                    if (token2.equals(" format_" + sf.getName().toLowerCase() + " ") || token2.equals(" format_" + sf.getName().toLowerCase()) || token2.equals(" is_format_" + sf.getName().toLowerCase() + " ") || token2.equals(" is_format_" + sf.getName().toLowerCase())) {
                        formatName = sf.getName();
                        break;
                    }
                }

                FieldFormat format = null;
                // An empty left value keeps the '?' fallback; a left value whose format name did
                // not match is passed through unformatted.
                if (!TextUtils.isEmpty(convertedLeft)) {
                    if (!TextUtils.isEmpty(formatName)) {
                        format = new FieldFormat(formatName);
                        formatted = "'" + format.format(convertedLeft) + "'";
                    } else {
                        formatted = convertedLeft;
                    }
                }

                // format is set only when the left value is non-empty and a format name matched;
                // is_format_ then reports whether formatting produced an error.
                if (token2.contains("is_format_") && format != null) {
                    if (format.getError().length() > 0) {
                        formatted = "false";
                    } else {
                        formatted = "true";
                    }
                }
            }

            // Any exception thrown while computing, such as a bad number in distance_between or an
            // out-of-range substring, makes the exception message the result token.
            try {
                switch(token2) {
                    case "+":
                        // With no left operand, "+" acts as unary plus and "-" below negates.
                        if (useRightOnly) {
                            result = DataTools.formatDouble(rightVal);
                        } else {
                            result = DataTools.formatDouble(leftVal + rightVal);
                        }
                        break;
                    case "-":
                        if (useRightOnly) {
                            result = DataTools.formatDouble(-rightVal);
                        } else {
                            result = DataTools.formatDouble(leftVal - rightVal);
                        }
                        break;
                    case "*":
                        result = DataTools.formatDouble(leftVal * rightVal);
                        break;
                    // Both values are doubles, so dividing by zero gives infinity or NaN instead
                    // of throwing.
                    case "/":
                        result = DataTools.formatDouble(leftVal / rightVal);
                        break;
                    // These operators include their spaces, and both operands are read as booleans
                    // that default to false.
                    case " && ":
                        result = DataTools.formatBoolean(bLeftVal && bRightVal);
                        break;
                    case " || ":
                        result = DataTools.formatBoolean(bLeftVal || bRightVal);
                        break;
                    // A numeric comparison makes "1" and "1.0" equal, while a text comparison
                    // treats them as different.
                    case "!=":
                        if (numeric) {
                            result = DataTools.formatBoolean(leftVal != rightVal);
                        } else {
                            result = DataTools.formatBoolean(convertedLeft.equals(convertedRight) == false);
                        }
                        break;
                    // "=" and "==" behave the same way.
                    case "=":
                    case "==":
                        if (numeric) {
                            result = DataTools.formatBoolean(leftVal == rightVal);
                        } else {
                            result = DataTools.formatBoolean(convertedLeft.equals(convertedRight));
                        }
                        break;
                    case ">":
                        // Dates are compared as dates first, then numbers, then text.
                        if (dates) {
                            result = DataTools.formatBoolean(leftDate.after(rightDate));
                        } else if (numeric) {
                            result = DataTools.formatBoolean(leftVal > rightVal);
                        } else if (!TextUtils.isEmpty(convertedLeft) && !TextUtils.isEmpty(convertedRight)) {
                            result = DataTools.formatBoolean(convertedLeft.compareTo(convertedRight) > 0);
                        } else {
                            result = formatted;
                        }
                        break;
                    case ">=":
                        if (dates) {
                            result = DataTools.formatBoolean(!leftDate.before(rightDate));
                        } else if (numeric) {
                            result = DataTools.formatBoolean(leftVal >= rightVal);
                        } else if (!TextUtils.isEmpty(convertedLeft) && !TextUtils.isEmpty(convertedRight)) {
                            result = DataTools.formatBoolean(convertedLeft.compareTo(convertedRight) >= 0);
                        } else {
                            result = formatted;
                        }
                        break;
                    case "<":
                        if (dates) {
                            result = DataTools.formatBoolean(leftDate.before(rightDate));
                        } else if (numeric) {
                            result = DataTools.formatBoolean(leftVal < rightVal);
                        } else if (!TextUtils.isEmpty(convertedLeft) && !TextUtils.isEmpty(convertedRight)) {
                            result = DataTools.formatBoolean(convertedLeft.compareTo(convertedRight) < 0);
                        } else {
                            result = formatted;
                        }
                        break;
                    case "<=":
                        if (dates) {
                            result = DataTools.formatBoolean(!leftDate.after(rightDate));
                        } else if (numeric) {
                            result = DataTools.formatBoolean(leftVal <= rightVal);
                        } else if (!TextUtils.isEmpty(convertedLeft) && !TextUtils.isEmpty(convertedRight)) {
                            result = DataTools.formatBoolean(convertedLeft.compareTo(convertedRight) <= 0);
                        } else {
                            result = formatted;
                        }
                        break;
                    // The joined text is wrapped in quotes, so it stays a single literal token.
                    case "&":
                        result = "'" + convertedLeft + convertedRight + "'";
                        break;
                    // Same test as " stringcontains ": true when the right text occurs in the
                    // left.
                    case "?":
                        result = DataTools.formatBoolean(convertedLeft.contains(convertedRight));
                        break;
                    // Takes only the left operand and gives its character count.
                    case " stringlength ":
                    case " stringlength":
                        if (convertedLeft != null) {
                            result = DataTools.formatInt(convertedLeft.length());
                        } else {
                            result = formatted;
                        }
                        break;
                    case " count ":
                    case " count":
                        if (convertedLeft != null) {
                            // Text containing "{" is parsed as JsonData and its entry count is
                            // returned; any other value passes through unchanged.
                            if (convertedLeft.contains("{")) {
                                JsonData jd = new JsonData(convertedLeft);
                                result = "" + jd.count();
                            } else {
                                result = convertedLeft;
                            }
                        } else {
                            result = formatted;
                        }
                        break;
                    case " substr ": {
                        int length = convertedLeft.length();
                        // parseRange turns the right operand into start and end indices for the
                        // left text; -99999 marks a missing index, which leaves the '?' fallback.
                        JsonData jd2 = DataTools.parseRange(length, convertedRight);
                        int iStart = jd2.getInt("start_index", -99999);
                        int iEnd = jd2.getInt("end_index", -99999);
                        if (iStart != -99999 && iEnd != -99999) {
                            formatted = "'" + convertedLeft.substring(iStart, iEnd) + "'";
                        }

                        result = formatted;
                        break;
                    }
                    case " stringcontains ":
                        result = DataTools.formatBoolean(convertedLeft.contains(convertedRight));
                        break;
                    // If either operand is not a date, the result stays empty; "d" asks dateDiff
                    // for days and "mo" below for months.
                    case " daysbetween ":
                        if (leftDate != null && rightDate != null) {
                            result = "" + DataTools.dateDiff("d", leftDate, rightDate);
                        }
                        break;
                    case " monthsbetween ":
                        if (leftDate != null && rightDate != null) {
                            result = "" + DataTools.dateDiff("mo", leftDate, rightDate);
                        }
                        break;
                    // Both operands must be JSON objects whose "latitude" and "longitude" parse as
                    // numbers.
                    case " distance_between ": {
                        JsonData jdLeft = new JsonData(convertedLeft);
                        JsonData jdRight = new JsonData(convertedRight);
                        double lat1 = Double.parseDouble(jdLeft.getString("latitude"));
                        double lon1 = Double.parseDouble(jdLeft.getString("longitude"));
                        double lat2 = Double.parseDouble(jdRight.getString("latitude"));
                        double lon2 = Double.parseDouble(jdRight.getString("longitude"));
                        result = "" + CipherUtils.earthDistance(lat1, lon1, lat2, lon2);
                        break;
                    }
                    // The format_ and is_format_ operators end up here.
                    default:
                        result = formatted;
                        break;
                }
            } catch (Exception e) {
                result = e.getMessage();
            }

            // The span to replace defaults to operator plus both operands, for example "2","+","3"
            // becomes "5".
            start = this.currentIndex - 1;
            end = this.currentIndex + 1;
            // A unary operator keeps the token to its left, so the span starts at the operator.
            if (useRightOnly) {
                start = this.currentIndex;
            }

            // A left-unary operator keeps the token to its right, so the span ends at the
            // operator.
            if (leftUnaryOperators.contains(token2)) {
                --end;
            }

            // the result is all that is left inside a pair of parentheses: replace them too
            if (this.openParenIndex > -1 && start - 1 == this.openParenIndex && end + 1 == this.closeParenIndex) {
                // Example "( 2 + 3 )": the span 1 to 3 sits right inside the parentheses at 0 and
                // 4, so all five tokens become "5".
                --start;
                ++end;
            }
        } else {
            // Without operators, a lone token is kept; otherwise each token is resolved and the
            // pieces are joined into one quoted literal, which ends evaluate's loop.
            if (this.tokens.size() == 1) {
                result = (String)this.tokens.get(0);
            } else {
                Iterator iterator = this.tokens.iterator();

                while(iterator.hasNext()) {
                    String token = (String)iterator.next();
                    result = result + this.toValue(token);
                }

                result = "'" + result + "'";
            }

            start = 0;
            end = this.tokens.size() - 1;
        }

        // Every path ends here, so each step shrinks tokens or at least rewrites a token.
        this.replaceRange(start, end, result);
    }

    /**
     * Resolves a token to its value: literals directly, anything else through the context.
     */
    private String toValue(String token) {
        String value;
        if (DataTools.isLiteral(token)) {
            value = DataTools.literalValue(token);
        } else {
            value = this.resolveValue(token);
        }

        return value;
    }

    /**
     * Joins the tokens between the parentheses back into text, evaluates that text in a fresh
     * evaluator sharing this context, and puts the value in place of the whole group.
     */
    private void collapseParens(int openIndex, int closeIndex) {
        String subExpression = "";

        for(int i = openIndex + 1; i < closeIndex; ++i) {
            subExpression = subExpression + (String)this.tokens.get(i);
        }

        FormulaEvaluator fe = new FormulaEvaluator(subExpression, this.context);
        String sValue = fe.evaluate();
        this.replaceRange(openIndex, closeIndex, sValue);
    }

    /**
     * Order matters: loadOperators copies leftUnaryOperators into constOperators, so that list
     * must be built first.
     */
    public static void initSession() {
        loadLeftUnaryOperators();
        loadOperators();
    }

    /**
     * Builds the delimiter set (the parentheses first, then every operator) and tokenizes the
     * expression, unless the session cache already holds a non-empty token list for the same text.
     */
    private void initialize(String expression, JsonData context) {
        int opCount = 0;
        this.expression = expression;
        this.context = Integer.parseInt("0") != 0 ? null : context;
        opCount = Integer.parseInt("0") != 0 ? 1 : constOperators.length;
        opCount += Integer.parseInt("0") != 0 ? 1 : this.parenTokens.length;
        // The array holds exactly the parentheses plus constOperators.
        String[] tokenDelims = new String[Integer.parseInt("0") != 0 ? 1 : opCount];
        System.arraycopy(Integer.parseInt("0") != 0 ? null : this.parenTokens, 0, tokenDelims, 0, this.parenTokens.length);
        System.arraycopy(Integer.parseInt("0") != 0 ? null : constOperators, 0, tokenDelims, Integer.parseInt("0") != 0 ? 1 : this.parenTokens.length, constOperators.length);
        this.originalTokens = (List)(Integer.parseInt("0") != 0 ? null : LruDataCache.Companion.getInstance().get("session", expression));
        if (this.originalTokens == null || this.originalTokens.size() == 0) {
            this.originalTokens = DataTools.tokenize(expression, (String)null, tokenDelims, this.quoteTokens, true);
            // Stored under the raw expression text, so later instances with the same formula skip
            // tokenizing.
            LruDataCache.Companion.getInstance().put("session", expression, this.originalTokens);
        }

    }

    /**
     * Builds constOperators in precedence order: the left-unary operators, which take the value
     * on their left, then "*", "/", "+", "-", then operatorTokens. Reordering this list changes
     * precedence.
     */
    private static void loadOperators() {
        // A non-empty list in the session cache is reused; otherwise the list is rebuilt from the
        // static tables.
        constOperators = (String[])(Integer.parseInt("0") != 0 ? null : LruDataCache.Companion.getInstance().get("session", "constOperators"));
        if (constOperators == null || constOperators.length == 0) {
            if (constOperators == null) {
                constOperators = new String[0];
            }

            // The left-unary operators come first, so they bind tighter than arithmetic.
            String[] luOps = (String[])(Integer.parseInt("0") != 0 ? null : leftUnaryOperators.toArray(new String[leftUnaryOperators.size()]));
            List tmpOps = new ArrayList();
            if (Integer.parseInt("0") == 0) {
                Collections.addAll(tmpOps, luOps);
            }

            if (Integer.parseInt("0") == 0) {
                Collections.addAll(tmpOps, arithmeticOperators);
            }

            if (Integer.parseInt("0") == 0) {
                Collections.addAll(tmpOps, operatorTokens);
            }

            constOperators = (String[])tmpOps.toArray(new String[tmpOps.size()]);
            LruDataCache.Companion.getInstance().put("session", "constOperators", constOperators);
        }

    }

    /**
     * Collects " stringlength " and " count " plus, for each FieldFormat, lowercased "
     * format_<name>" and " is_format_<name>", each with and without a trailing space, since
     * reduceStep accepts both spellings.
     */
    private static void loadLeftUnaryOperators() {
        // A non-empty cached list is reused as is; the list is rebuilt only when the cache has
        // none.
        leftUnaryOperators = (List)(Integer.parseInt("0") != 0 ? null : LruDataCache.Companion.getInstance().get("session", "LeftUnaryOperators"));
        if (leftUnaryOperators == null || leftUnaryOperators.size() == 0) {
            if (leftUnaryOperators == null) {
                leftUnaryOperators = new ArrayList();
            }

            leftUnaryOperators.clear();
            leftUnaryOperators.add(Integer.parseInt("0") != 0 ? null : " stringlength ");
            leftUnaryOperators.add(Integer.parseInt("0") != 0 ? null : " stringlength");
            leftUnaryOperators.add(Integer.parseInt("0") != 0 ? null : " count ");
            leftUnaryOperators.add(Integer.parseInt("0") != 0 ? null : " count");
            Iterator iterator = FieldFormat.getFormats().iterator();

            while(true) {
                while(iterator.hasNext()) {
                    FieldFormat sf = (FieldFormat)(Integer.parseInt("0") != 0 ? null : iterator.next());
                    String sSpaceBetweenFormatName = (Integer.parseInt("0") != 0 ? null : ("FORMAT_" + sf.getName())).toLowerCase();
                    // For a format named "Date" this adds " format_date " and " format_date", then
                    // " is_format_date " and " is_format_date".
                    leftUnaryOperators.add((Integer.parseInt("0") != 0 ? null : " ") + sSpaceBetweenFormatName + (Integer.parseInt("0") != 0 ? null : " "));
                    leftUnaryOperators.add((Integer.parseInt("0") != 0 ? null : " ") + sSpaceBetweenFormatName);
                    sSpaceBetweenFormatName = (Integer.parseInt("0") != 0 ? null : ("IS_FORMAT_" + sf.getName())).toLowerCase();
                    leftUnaryOperators.add((Integer.parseInt("0") != 0 ? null : " ") + sSpaceBetweenFormatName + (Integer.parseInt("0") != 0 ? null : " "));
                    leftUnaryOperators.add((Integer.parseInt("0") != 0 ? null : " ") + sSpaceBetweenFormatName);
                }

                LruDataCache.Companion.getInstance().put("session", "LeftUnaryOperators", leftUnaryOperators);
                break;
            }
        }

    }

    /**
     * Checks the trimmed token and the same token padded with one space on each side; for example
     * "&&" matches the listed " && ".
     */
    private boolean isOperator(String token) {
        token = token.trim();
        boolean match1 = DataTools.contains(constOperators, token) || DataTools.contains(this.parenTokens, token);
        token = Integer.parseInt("0") != 0 ? null : (" ").concat(Integer.parseInt("0") != 0 ? null : token).concat(Integer.parseInt("0") != 0 ? null : " ");
        boolean match2 = DataTools.contains(constOperators, token) || DataTools.contains(this.parenTokens, token);
        return match1 || match2;
    }

    /**
     * Removes the tokens from end down to start + 1, going downward so that earlier indices stay
     * valid, then overwrites the token at start with the value.
     */
    private void replaceRange(int start, int end, String value) {
        if (start < end) {
            for(int i = end; i > start; --i) {
                // If the span runs past the list, the list becomes a single "?" token, which ends
                // evaluation.
                if (i > this.tokens.size()) {
                    (Integer.parseInt("0") != 0 ? null : this.tokens).clear();
                    this.tokens.add("?");
                    return;
                }

                if (i <= this.tokens.size() - 1) {
                    this.tokens.remove(i);
                }
            }
        }

        this.tokens.set(start, value);
    }

    /**
     * Resolves field references in a token by way of formatText.
     */
    private String resolveValue(String item) {
        item = this.formatText(item, "");
        return item;
    }

    /**
     * An empty expression counts as "true". Each call starts again from originalTokens, so an
     * instance can be evaluated more than once.
     */
    public String evaluate() {
        if (this.expression.equals("")) {
            return "true";
        }

        this.tokens = new ArrayList(this.originalTokens);

        do {
            this.findNextOperator();
            this.reduceStep();
        } while(this.tokens.size() != 1);

        // The last token is resolved once more, so a field name or literal left alone yields its
        // value.
        return this.toValue((String)this.tokens.get(0));
    }

    /**
     * Evaluates with another context for this one call, then restores the previous context.
     */
    public String evaluateWith(JsonData context) {
        JsonData tempContext = this.context;
        this.context = Integer.parseInt("0") != 0 ? null : context;
        String result = Integer.parseInt("0") != 0 ? null : this.evaluate();
        this.context = Integer.parseInt("0") != 0 ? null : tempContext;
        return result;
    }

    /**
     * A result that cannot be read as a boolean gives false.
     */
    public boolean evaluateBoolean() {
        return DataTools.toBoolean(this.evaluate(), false);
    }

    /**
     * Replaces field references in the text with values from the current context.
     */
    public String formatText(String text, String formatType) {
        text = DataTools.resolveFields(text, Integer.parseInt("0") != 0 ? null : this.context);
        return text;
    }

    /**
     * Gives a token's precedence, which is its index in constOperators, or -1 when it is not an
     * operator.
     */
    public int operatorIndex(String tokenIn) {
        int index = Integer.parseInt("0") != 0 ? -1 : DataTools.indexOf(constOperators, Integer.parseInt("0") != 0 ? null : tokenIn);
        // "/" binds like "*" and "-" like "+", so the leftmost of the two goes first
        int multiply = DataTools.indexOf(constOperators, "*");
        // If "*" is at index k, "/" at k+1 maps to k and "-" at k+3 maps to k+2 like "+"; since
        // only a strictly lower index replaces the current pick, "8 / 2 * 3" does "/" first and
        // gives 12.
        return index == multiply + 1 || index == multiply + 3 ? index - 1 : index;
    }

    /**
     * Loops until it finds an operator to apply or no parentheses are left to collapse, restarting
     * the scan after each collapse.
     */
    public void findNextOperator() {
        while(true) {
            this.currentIndex = -1;
            this.openParenIndex = -1;
            this.closeParenIndex = -1;
            // Higher than any operator index, so the first operator found is always taken.
            int highestPrec = 999;

            int i;
            String token;
            for(i = 0; i < this.tokens.size(); ++i) {
                List tempList = Integer.parseInt("0") != 0 ? null : this.tokens;
                token = Integer.parseInt("0") != 0 ? null : (String)tempList.get(i);
                // Precedence is the operator's position in constOperators, and a lower index binds
                // tighter. With "2 + 3 * 4", "*" sits two places before "+", so "*" is picked
                // first. Non-operators return -1 and are skipped.
                int currentPrec = Integer.parseInt("0") != 0 ? 1 : this.operatorIndex(token);
                if (currentPrec <= -1 || currentPrec >= highestPrec) {
                    // A "(" clears the current pick, so an operator inside the group takes over
                    // only if it binds tighter than the best one before the group.
                    if (token.equals(this.parenTokens[0])) {
                        this.openParenIndex = i;
                        this.currentIndex = -1;
                    }

                    // Scanning stops at the first ")" after a "(", which closes the innermost
                    // group seen so far.
                    if (token.equals(this.parenTokens[1]) && this.openParenIndex > -1) {
                        this.closeParenIndex = i;
                        break;
                    }
                } else {
                    this.currentIndex = i;
                    highestPrec = currentPrec;
                }
            }

            // Trace for "2 * ( 3 + 4 )": "*" is picked, "(" clears it, and "+" ranks lower than
            // "*", so no operator is left while the group was found.
            if (this.currentIndex != -1 || this.openParenIndex <= -1 || this.closeParenIndex <= -1) {
                return;
            }

            // That group is evaluated on its own, "2 * 7" remains, and the scan repeats.
            this.collapseParens(this.openParenIndex, this.closeParenIndex);
        }
    }

    /**
     * Shows the expression text inside parentheses.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (Integer.parseInt("0") == 0) {
            builder.append("(");
        }

        if (Integer.parseInt("0") == 0) {
            builder.append(this.expression);
        }

        if (Integer.parseInt("0") == 0) {
            builder.append(")");
        }

        return builder.toString();
    }

    static {
        // The arithmetic order is "*", "/", "+", "-"; operatorIndex pairs "/" with "*" and "-"
        // with "+".
        arithmeticOperators = new String[]{"*", "/", "+", "-"};
        // Later entries bind more loosely, so "&" joins text before comparisons, comparisons run
        // before " && ", and " && " runs before " || ".
        operatorTokens = new String[]{" substr ", " stringcontains ", " daysbetween ", " monthsbetween ", "&", "==", "!=", ">=", "<=", "=", ">", "<", "?", " && ", " || ", " distance_between "};
        constOperators = new String[0];
        leftUnaryOperators = new ArrayList();
    }
}
