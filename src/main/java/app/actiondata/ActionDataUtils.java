/*
 * Parses and rewrites the reference strings inside action data held in JsonData objects. Several
 * methods split a combined string on '.', '_' and '|' and return one piece of it. They return ""
 * when an expected two-part split fails. applyTempData rewrites an action's source, value and
 * target entries in place: relative references become absolute against a source path plus an index
 * or child key, and it recurses into the actions of SWITCH cases. resolveLoopIndexes fills
 * "[.name]" placeholders from stored loop indexes, and the phrase methods store int entries. Every
 * method is called through the one shared Helper instance and keeps no state between calls.
 */
package app.actiondata;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Declares no members of its own apart from the static helper field, which is the way callers
 * reach every method below.
 */
public abstract class ActionDataUtils {
    /**
     * Shared instance of Helper, built with a null marker because the public constructor never
     * reads the marker.
     */
    public static final Helper helper = new Helper(null);

    /**
     * None of these methods reads or writes a field. Every result depends only on the arguments
     * and the JsonData objects passed in.
     */
    public static final class Helper {
        /**
         * Takes the marker only to reach the private constructor. The argument is never read.
         */
        public Helper(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Helper() {
        }

        /**
         * Builds a node holding the list that data stores under the path's key
         * (the path without its first segment).
         */
        public final JsonData buildPathNode(String path, JsonData data) {
            // splitSource is the string that gets split on '.' below. On the path actually taken
            // it stays equal to path.
            String splitSource = path;
            Intrinsics.checkNotNullParameter(path, "path");
            String flag = "0";
            // guard parses to 0, so the else branch runs: data is null-checked, step becomes 8 and
            // state becomes "1".
            int guard = Integer.parseInt("0");
            String oneFlag = "1";
            int step;
            String state;
            if (guard != 0) {
                step = 11;
                state = "0";
            } else {
                Intrinsics.checkNotNullParameter(data, "data");
                step = 8;
                state = "1";
            }
            int nodeStep = 12;
            int resultStep = 0;
            List list = null;
            String prefix;
            int splitStep;
            // step is 8 at this point, so prefix becomes "" and state goes back to "0". That empty
            // prefix is what a path starting with '.' uses later.
            if (step != 0) {
                prefix = "";
                state = "0";
                splitStep = 0;
            } else {
                splitStep = step + 12;
                prefix = null;
            }
            int delimiterCount;
            // state is "0", so delimiterCount becomes 1. That gives room for the single '.'
            // delimiter set up next.
            if (Integer.parseInt(state) != 0) {
                splitStep += 14;
                delimiterCount = 0;
                splitSource = null;
            } else {
                splitStep += 14;
                delimiterCount = 1;
                state = "1";
            }
            String[] delimiters;
            if (splitStep != 0) {
                delimiters = new String[delimiterCount];
                delimiters[0] = ".";
                state = "0";
            } else {
                delimiters = null;
            }
            List parts;
            // state is back to "0" here, so the whole path is split on '.'.
            if (Integer.parseInt(state) != 0) {
                parts = null;
            } else {
                parts = StringsKt.split(splitSource, delimiters, false, 0);
            }
            // If the split yields no parts, an empty node is returned, with no "key" or "list"
            // entry.
            if (parts.size() == 0) {
                return new JsonData();
            }
            // The first segment and its dot are removed once, so "a.b.c" gives key "b.c". A path
            // starting with '.' uses the empty prefix, so ".x" gives "x". A path without a dot,
            // such as "abc", has no "abc." to remove and stays whole as the key.
            String key = StringsKt.replaceFirst(path, (!StringsKt.startsWith(path, ".", false) ? (String) parts.get(0) : prefix) + ".", "", false);
            JsonData node;
            // The parsed value is 0, so node is created fresh and nodeStep stays 12. That makes
            // the next test fetch the list.
            if (Integer.parseInt("0") != 0) {
                nodeStep = 6;
                oneFlag = "0";
                key = null;
                node = null;
            } else {
                node = new JsonData();
            }
            List values;
            if (nodeStep != 0) {
                // values is whatever data returns from getList under the derived key. The same
                // reference is handed to both putList calls below.
                values = data.getList(key);
            } else {
                resultStep = nodeStep + 8;
                flag = oneFlag;
                node = null;
                values = null;
            }
            if (Integer.parseInt(flag) != 0) {
                resultStep += 10;
            } else {
                // The list is stored under the fixed name "list" here and under the key itself
                // further down, so callers can read it either way.
                node.putList("list", values);
                resultStep += 13;
                list = values;
            }
            if (resultStep != 0) {
                // resultStep is 13 on this path and 10 on the other, never 0, so the derived key
                // is always recorded under "key".
                node.putString("key", key);
            }
            // For path "a.b.c" the returned node holds "list", "key" = "b.c" and "b.c" mapped to
            // the list.
            node.putList(key, list);
            return node;
        }

        /**
         * Returns the part before '|' of the part before '_', after the leading segment is dropped.
         */
        public final String parseSource(String sourceTarget) {
            // sourceTarget must be non-null. The checks below read it only through string splits
            // and searches.
            Intrinsics.checkNotNullParameter(sourceTarget, "sourceTarget");
            String flag = "0";
            Integer.parseInt("0");
            List pipeParts = null;
            String remainder;
            // A leading '.' is simply stripped, so ".name|tag_x" leaves "name|tag_x".
            if (StringsKt.startsWith(sourceTarget, ".", false)) {
                remainder = sourceTarget.substring(1);
                Intrinsics.checkNotNullExpressionValue(remainder, "this as java.lang.String).substring(startIndex)");
            } else {
                int splitStep;
                String[] dotDelimiters;
                if (Integer.parseInt("0") != 0) {
                    splitStep = 5;
                    dotDelimiters = null;
                } else {
                    dotDelimiters = new String[1];
                    splitStep = 6;
                }
                if (splitStep != 0) {
                    dotDelimiters[0] = ".";
                }
                // Otherwise the first '.'-segment and its dot are removed once, so
                // "root.name|tag_x" gives "name|tag_x". Input without a dot has no "segment." to
                // remove and passes through whole.
                remainder = StringsKt.replaceFirst(sourceTarget, StringsKt.split(sourceTarget, dotDelimiters, false, 0).get(0) + ".", "", false);
            }
            // guard parses to 0, so namePart starts as "", result starts as "" and the text
            // searched below is remainder.
            int guard = Integer.parseInt("0");
            String oneFlag = "1";
            int step;
            String state;
            String namePart;
            if (guard != 0) {
                step = 10;
                state = "0";
                namePart = null;
            } else {
                step = 11;
                state = "1";
                namePart = "";
            }
            String searched;
            String result;
            if (step != 0) {
                searched = remainder;
                state = "0";
                result = "";
            } else {
                searched = null;
                result = null;
            }
            // Without a '_' in remainder, namePart stays "". It holds no '|', so the method
            // returns "".
            if (StringsKt.contains(searched, Integer.parseInt(state) != 0 ? null : "_", false)) {
                String[] underscoreDelimiters;
                if (Integer.parseInt("0") != 0) {
                    underscoreDelimiters = null;
                } else {
                    underscoreDelimiters = new String[1];
                }
                underscoreDelimiters[0] = "_";
                List underscoreParts;
                if (Integer.parseInt("0") != 0) {
                    underscoreParts = null;
                } else {
                    underscoreParts = StringsKt.split(remainder, underscoreDelimiters, false, 0);
                }
                // Exactly one '_' is required. "a_b_c" splits into three parts and returns "" at
                // once.
                if (underscoreParts.size() != 2) {
                    return "";
                }
                namePart = (String) underscoreParts.get(0);
            }
            // The part before '_' must hold exactly one '|'. The piece before the '|' is the
            // answer, so "root.name|tag_x" returns "name".
            if (StringsKt.contains(namePart, Integer.parseInt("0") != 0 ? null : "|", false)) {
                int pipeStep;
                String[] pipeDelimiters;
                if (Integer.parseInt("0") != 0) {
                    pipeStep = 12;
                    oneFlag = "0";
                    pipeDelimiters = null;
                } else {
                    pipeDelimiters = new String[1];
                    pipeStep = 2;
                }
                if (pipeStep != 0) {
                    pipeDelimiters[0] = "|";
                } else {
                    flag = oneFlag;
                }
                // flag is still "0" here, so namePart is split on '|'.
                if (Integer.parseInt(flag) == 0) {
                    pipeParts = StringsKt.split(namePart, pipeDelimiters, false, 0);
                }
                if (pipeParts.size() != 2) {
                    return "";
                }
                result = (String) pipeParts.get(0);
            }
            // result is still "" when the part before '_' had no '|'.
            return result;
        }

        /**
         * Returns the part after '|' of the part before '_'.
         */
        public final String parseTarget(String sourceTarget) {
            // Unlike parseSource, no leading segment is dropped: the whole input is searched and
            // split.
            String searched = sourceTarget;
            Intrinsics.checkNotNullParameter(sourceTarget, "sourceTarget");
            String flag = "0";
            int guard = Integer.parseInt("0");
            int splitStep = 5;
            String fiveFlag = "5";
            List pipeParts = null;
            int step;
            String state;
            String namePart;
            if (guard != 0) {
                step = 15;
                state = "0";
                namePart = null;
            } else {
                step = 5;
                state = "5";
                namePart = "";
            }
            String result;
            if (step != 0) {
                state = "0";
                result = "";
                step = 0;
            } else {
                step += 13;
                result = null;
            }
            String underscore;
            // With guard 0, step ends at 14 and underscore holds "_", so the test below searches
            // the input for '_'.
            if (Integer.parseInt(state) != 0) {
                step += 10;
                underscore = null;
                searched = null;
            } else {
                step += 14;
                underscore = "_";
            }
            // Without a '_', namePart stays "", which holds no '|', so "" is returned.
            if (StringsKt.contains(searched, step == 0 ? null : underscore, false)) {
                String splitState;
                String[] underscoreDelimiters;
                if (Integer.parseInt("0") != 0) {
                    splitStep = 11;
                    splitState = "0";
                    underscoreDelimiters = null;
                } else {
                    underscoreDelimiters = new String[1];
                    splitState = "5";
                }
                if (splitStep != 0) {
                    underscoreDelimiters[0] = "_";
                    splitState = "0";
                }
                List underscoreParts;
                if (Integer.parseInt(splitState) != 0) {
                    underscoreParts = null;
                } else {
                    underscoreParts = StringsKt.split(sourceTarget, underscoreDelimiters, false, 0);
                }
                // More or fewer than one '_' returns "" at once.
                if (underscoreParts.size() != 2) {
                    return "";
                }
                namePart = (String) underscoreParts.get(0);
            }
            // The part before '_' must contain exactly one '|'. Any other count returns "".
            if (StringsKt.contains(namePart, Integer.parseInt("0") != 0 ? null : "|", false)) {
                int pipeStep;
                String[] pipeDelimiters;
                if (Integer.parseInt("0") != 0) {
                    pipeStep = 4;
                    fiveFlag = "0";
                    pipeDelimiters = null;
                } else {
                    pipeDelimiters = new String[1];
                    pipeStep = 7;
                }
                if (pipeStep != 0) {
                    pipeDelimiters[0] = "|";
                } else {
                    flag = fiveFlag;
                }
                if (Integer.parseInt(flag) == 0) {
                    pipeParts = StringsKt.split(namePart, pipeDelimiters, false, 0);
                }
                if (pipeParts.size() != 2) {
                    return "";
                }
                // The piece after '|' is returned, so "root.name|tag_x" yields "root.name"'s tag,
                // "tag". "a|b|c_x" yields "" because its first part splits into three.
                result = (String) pipeParts.get(1);
            }
            return result;
        }

        /**
         * Replaces each comma-separated source entry with "source|key", pairing sources and keys by position.
         */
        public final String expandMappings(JsonData actionData) {
            // Both "source" and "key" are read from actionData, and each must be non-null or a
            // null check below throws.
            Intrinsics.checkNotNullParameter(actionData, "actionData");
            int guard = Integer.parseInt("0");
            String loopFlag = "37";
            int step;
            String flag;
            String text;
            if (guard != 0) {
                step = 12;
                flag = "0";
                text = null;
            } else {
                // The "source" string is read first. It later becomes element, the running result.
                text = actionData.getString("source");
                flag = "37";
                step = 8;
            }
            int index = 0;
            int counter;
            String element;
            if (step != 0) {
                // The "key" string moves into text, while element takes the source string.
                String keyValue = actionData.getString("key");
                flag = "0";
                counter = 0;
                element = text;
                text = keyValue;
            } else {
                counter = step + 4;
                element = null;
            }
            String sourceText;
            if (Integer.parseInt(flag) != 0) {
                counter += 4;
                text = null;
                sourceText = null;
            } else {
                Intrinsics.checkNotNullExpressionValue(element, "element");
                counter += 11;
                sourceText = element;
                flag = "37";
            }
            String[] sourceDelimiters;
            if (counter != 0) {
                sourceDelimiters = new String[1];
                flag = "0";
                counter = 0;
            } else {
                counter += 13;
                sourceDelimiters = null;
            }
            if (Integer.parseInt(flag) != 0) {
                counter += 15;
            } else {
                sourceDelimiters[0] = ",";
                counter += 13;
                flag = "37";
            }
            List sourceParts;
            if (counter != 0) {
                // Sources are split on ',' without trimming. Trimming happens only when each pair
                // is built in the loop.
                sourceParts = StringsKt.split(sourceText, sourceDelimiters, false, 0);
                flag = "0";
                counter = 0;
            } else {
                counter += 14;
                sourceParts = null;
            }
            if (Integer.parseInt(flag) != 0) {
                counter += 7;
                sourceParts = null;
            } else {
                Intrinsics.checkNotNull(text);
                counter += 6;
                flag = "37";
            }
            int keyDelimiterCount;
            if (counter != 0) {
                flag = "0";
                counter = 0;
                keyDelimiterCount = 1;
            } else {
                counter += 10;
                text = null;
                keyDelimiterCount = 0;
            }
            String[] keyDelimiters;
            if (Integer.parseInt(flag) != 0) {
                counter += 5;
                keyDelimiters = null;
                loopFlag = flag;
            } else {
                keyDelimiters = new String[keyDelimiterCount];
                keyDelimiters[0] = ",";
                counter += 7;
            }
            List keyParts;
            if (counter != 0) {
                // Keys are split the same way. The loop reads keyParts by position, so there must
                // be at least as many keys as sources or get throws IndexOutOfBoundsException.
                keyParts = StringsKt.split(text, keyDelimiters, false, 0);
                counter = 0;
                loopFlag = "0";
            } else {
                counter += 14;
                keyParts = null;
            }
            Iterable parts;
            if (Integer.parseInt(loopFlag) != 0) {
                counter += 13;
                parts = null;
                keyParts = null;
            } else {
                parts = sourceParts;
                counter += 2;
            }
            // counter is 2 here, so the loop walks the source parts. For example, source "a, b"
            // with key "x ,y" builds "a|x" and then "a|x,b|y".
            for (Object item : counter == 0 ? null : parts) {
                int nextIndex = index + 1;
                // index turns negative only after int overflow, and that case throws.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                String part = (String) item;
                int partStep;
                if (Integer.parseInt("0") != 0) {
                    part = null;
                    partStep = 4;
                    index = 1;
                } else {
                    partStep = 6;
                }
                if (partStep != 0) {
                    // element holds the raw source string until index 0 replaces it, so none of
                    // the original text survives in the output.
                    Intrinsics.checkNotNullExpressionValue(element, "element");
                    // Each "part|key" result is appended in order to the element built so far,
                    // separated by a comma. Both sides are trimmed in the appended text.
                    element = (index == 0 ? "" : element + ",") + StringsKt.trim(part).toString() + "|" + StringsKt.trim((String) keyParts.get(index)).toString();
                } else {
                    element = null;
                }
                // nextIndex was taken before the body ran, so the pairing advances exactly one
                // position per source part.
                index = nextIndex;
            }
            // Splitting always yields at least one part, so element is rebuilt at least once. An
            // empty source yields "|" followed by the first trimmed key.
            Intrinsics.checkNotNullExpressionValue(element, "element");
            return element;
        }

        /**
         * Returns the part after '_', without its first segment unless it starts with '.'.
         */
        public final String parseTargetPath(String sourceTarget) {
            // The input must be non-null. The part after its single '_' is what gets returned.
            Intrinsics.checkNotNullParameter(sourceTarget, "sourceTarget");
            String flag = "0";
            int guard = Integer.parseInt("0");
            int splitStep = 7;
            String otherFlag = "22";
            List list = null;
            int step;
            String state;
            String result;
            if (guard != 0) {
                step = 9;
                state = "0";
                result = null;
            } else {
                step = 7;
                result = "";
                state = "22";
            }
            String searched;
            String underscore;
            // With guard 0, the test below searches sourceTarget for '_'. result starts as "", so
            // input without a '_' returns "".
            if (step != 0) {
                searched = sourceTarget;
                state = "0";
                underscore = "_";
            } else {
                underscore = null;
                searched = null;
            }
            if (StringsKt.contains(searched, Integer.parseInt(state) != 0 ? null : underscore, false)) {
                String splitState;
                String[] underscoreDelimiters;
                if (Integer.parseInt("0") != 0) {
                    splitState = "0";
                    underscoreDelimiters = null;
                } else {
                    underscoreDelimiters = new String[1];
                    splitStep = 15;
                    splitState = "22";
                }
                if (splitStep != 0) {
                    underscoreDelimiters[0] = "_";
                    splitState = "0";
                }
                List underscoreParts;
                if (Integer.parseInt(splitState) != 0) {
                    underscoreParts = null;
                } else {
                    underscoreParts = StringsKt.split(sourceTarget, underscoreDelimiters, false, 0);
                }
                // Exactly one '_' is required. "a_b_c" returns "".
                if (underscoreParts.size() != 2) {
                    return "";
                }
                // The piece after '_' is the path. A path that starts with '.' is returned
                // unchanged.
                result = (String) underscoreParts.get(1);
                if (!StringsKt.startsWith(result, ".", false)) {
                    int dotStep;
                    String[] dotDelimiters;
                    if (Integer.parseInt("0") != 0) {
                        dotStep = 11;
                        otherFlag = "0";
                        dotDelimiters = null;
                    } else {
                        dotDelimiters = new String[1];
                        dotStep = 3;
                    }
                    if (dotStep != 0) {
                        dotDelimiters[0] = ".";
                    } else {
                        flag = otherFlag;
                    }
                    // Only the text of the first dot-segment is removed and its dot stays.
                    // "x_root.a.b" gives ".a.b", while "x_abc" has no dot and gives "".
                    result = StringsKt.replaceFirst(result,
                            (String) (Integer.parseInt(flag) == 0 ? StringsKt.split(result, dotDelimiters, false, 0) : list).get(0), "",
                            false);
                }
            }
            // result is "" when no '_' was found.
            return result;
        }

        /**
         * If phrase is already set, its current value is stored again under "super." + phrase;
         * otherwise i is stored under phrase.
         */
        public final JsonData putPhraseWithSuper(JsonData jsonData, String phrase, int i) {
            // phrase must be non-null. jsonData may be null.
            Intrinsics.checkNotNullParameter(phrase, "phrase");
            if (jsonData != null) {
                // An existing phrase is never overwritten, and i is not written on this path.
                // Instead the value read with getInt (default 0) is copied one "super." level up.
                if (jsonData.has(phrase)) {
                    int existing = jsonData.getInt(phrase, 0);
                    // The recursion climbs until it reaches a free name. {"p":3} gains "super.p" =
                    // 3. {"p":3, "super.p":7} keeps both and gains "super.super.p" = 7.
                    return putPhraseWithSuper(jsonData, "super." + phrase, existing);
                }
            } else {
                // A null jsonData yields a new object holding only phrase mapped to i.
                jsonData = new JsonData();
            }
            jsonData.putInt(phrase, i);
            return jsonData;
        }

        /**
         * Replaces each "[.name]" in path with the current loop index stored for that name.
         */
        public final String resolveLoopIndexes(String path, JsonData jsonData) {
            // path must be non-null. jsonData may be null.
            Intrinsics.checkNotNullParameter(path, "path");
            JsonData loopIndexes;
            if (jsonData != null) {
                // Only the "loopIndexes" child is used. A null jsonData, a missing child or a null
                // key iterator returns path unchanged.
                loopIndexes = jsonData.getJsonData("loopIndexes");
            } else {
                loopIndexes = null;
            }
            if (loopIndexes != null) {
                // One key iterator serves the whole rewrite. Each restart of the outer loop keeps
                // its position, so every name is applied once, in iteration order, to the path
                // left by the names before it.
                Iterator iterator = loopIndexes.keys();
                if (iterator != null) {
                    outer: while (true) {
                        String current = path;
                        while (iterator.hasNext()) {
                            Object next = iterator.next();
                            String flag = "0";
                            int step;
                            String name;
                            String state;
                            if (Integer.parseInt("0") != 0) {
                                step = 5;
                                name = null;
                                state = "0";
                            } else {
                                name = (String) next;
                                state = "12";
                                step = 7;
                            }
                            if (step == 0) {
                                name = null;
                                flag = state;
                            }
                            if (Integer.parseInt(flag) == 0) {
                                // With i = "2" and j = "0", "items[.i].tags[.j]" becomes
                                // "items[2].tags[.j]" and then "items[2].tags[0]". A name that
                                // does not appear leaves the path as it was.
                                path = StringsKt.replace(current, "[." + name + "]", "[" + loopIndexes.getString(name) + "]", false);
                                // Restarting the outer loop reloads current from the updated path
                                // before the next key is read.
                                continue outer;
                            }
                            current = null;
                        }
                        // Reached once the iterator is empty. current then holds every replacement
                        // made.
                        path = current;
                        return path;
                    }
                }
            }
            return path;
        }

        /**
         * Resolves relative source, value and target references of an action against source,
         * the index or child key and the temp data key, also inside the actions of SWITCH cases.
         */
        public final void applyTempData(JsonData actionData, String source, Integer index, String childKey, String tempDataKey) {
            // actionData, source and tempDataKey must be non-null. index and childKey may both be
            // null.
            Intrinsics.checkNotNullParameter(actionData, "actionData");
            if (Integer.parseInt("0") == 0) {
                Intrinsics.checkNotNullParameter(source, "source");
            }
            Intrinsics.checkNotNullParameter(tempDataKey, "tempDataKey");
            String suffix;
            // The suffix ties relative references to one element: index 3 gives "[3]", childKey
            // "c" gives ".c." and neither gives "". When both are given, index takes precedence.
            if (index != null) {
                suffix = "[" + index + "]";
            } else if (childKey != null) {
                suffix = "." + childKey + ".";
            } else {
                suffix = "";
            }
            String flag;
            int step;
            String[] fieldNames;
            if (Integer.parseInt("0") != 0) {
                flag = "0";
                step = 5;
                fieldNames = null;
            } else {
                // Only entries named "source", "value" and "target" are rewritten. Every other key
                // of actionData is left as it was.
                fieldNames = new String[3];
                fieldNames[0] = "source";
                step = 3;
                flag = "28";
            }
            if (step != 0) {
                fieldNames[1] = "value";
                step = 0;
                flag = "0";
            } else {
                step += 15;
            }
            int guard = Integer.parseInt(flag);
            int caseStep = 4;
            if (guard != 0) {
                step += 4;
            } else {
                fieldNames[2] = "target";
                step += 5;
                flag = "28";
            }
            List fields;
            if (step != 0) {
                fields = CollectionsKt.mutableListOf(fieldNames);
                step = 0;
                flag = "0";
            } else {
                step += 9;
                fields = null;
            }
            Iterator keys;
            Iterator keyIterator;
            if (Integer.parseInt(flag) != 0) {
                step += 13;
                keys = null;
                keyIterator = null;
            } else {
                // Every key of actionData is visited. The three names are matched by the contains
                // test inside the loop.
                keys = actionData.keys();
                step += 9;
                keyIterator = keys;
            }
            if (step != 0) {
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            }
            while (true) {
                boolean hasNext = keyIterator.hasNext();
                int valueStep = 8;
                if (!hasNext) {
                    break;
                }
                Object next = keyIterator.next();
                int nameStep;
                String name;
                if (Integer.parseInt("0") != 0) {
                    nameStep = 6;
                    name = null;
                } else {
                    name = (String) next;
                    nameStep = 14;
                }
                if (nameStep == 0) {
                    name = null;
                }
                if (fields.contains(name)) {
                    // All spaces are removed first, so " .name" and ".name" are handled the same
                    // way. The stripped value is written back even when no rule below matches.
                    String value = actionData.getString(name);
                    String valueFlag;
                    String checkName;
                    String search;
                    if (Integer.parseInt("0") != 0) {
                        valueFlag = "0";
                        checkName = null;
                        search = null;
                    } else {
                        checkName = "getString(...)";
                        valueStep = 5;
                        valueFlag = "28";
                        search = value;
                    }
                    if (valueStep != 0) {
                        Intrinsics.checkNotNullExpressionValue(search, checkName);
                        search = " ";
                        valueStep = 0;
                        valueFlag = "0";
                    } else {
                        valueStep += 11;
                    }
                    String replacement;
                    if (Integer.parseInt(valueFlag) != 0) {
                        valueStep += 13;
                        replacement = null;
                    } else {
                        valueStep += 8;
                        replacement = "";
                    }
                    if (valueStep != 0) {
                        value = StringsKt.replace(value, search, replacement, false);
                    }
                    // An empty value skips every rule and is stored back as "".
                    if (value.length() > 0) {
                        // A lone "." stands for the element itself. With source "form" it becomes
                        // "form[3]", or "form.c" when the suffix ".c." loses its trailing dot.
                        if (Intrinsics.areEqual(value, ".")) {
                            if (suffix.length() > 0 && StringsKt.last(suffix) == '.') {
                                value = source + StringsKt.dropLast(suffix, 1);
                            } else {
                                value = source + suffix;
                            }
                        }
                        // A leading '.' makes the rest relative. ".name" becomes "form[3].name",
                        // or "form.c.name" when the suffix already ends with '.' and no extra dot
                        // is added.
                        if (value.charAt(0) == '.') {
                            if (suffix.length() > 0 && StringsKt.last(suffix) == '.') {
                                value = source + suffix + StringsKt.substringAfter(value, '.', "");
                            } else {
                                value = source + suffix + "." + StringsKt.substringAfter(value, '.', "");
                            }
                        }
                        // The exact marker "|~.~|" is wrapped around the element path. It gives
                        // "|~ (form[3]) ~|" with an index, or "|~ form.c ~|" with a child key.
                        if (Intrinsics.areEqual(value, "|~.~|")) {
                            if (suffix.length() > 0 && StringsKt.last(suffix) == '.') {
                                value = "|~ " + source + StringsKt.dropLast(suffix, 1) + " ~|";
                            } else {
                                value = "|~ (" + source + suffix + ") ~|";
                            }
                        }
                        // Any other value starting with "|~." keeps everything after its first
                        // '.'. "|~.x~|" becomes "|~ form[3].x~|".
                        if (StringsKt.startsWith(value, "|~.", false)) {
                            value = suffix.length() > 0 && StringsKt.last(suffix) == '.'
                                    ? "|~ " + source + suffix + StringsKt.substringAfter(value, '.', "") : "|~ " + source + suffix + "." + StringsKt.substringAfter(value, '.', "");
                        }
                        // Every '#' is replaced last, so "#.total" becomes tempDataKey followed by
                        // ".total".
                        value = StringsKt.replace(value, "#", tempDataKey, false);
                    }
                    actionData.putString(name, value);
                }
            }
            // tempDataKey is stored under "dmTempDataKey" on every call, even when no field
            // matched.
            actionData.putString("dmTempDataKey", tempDataKey);
            // The "cmd" value is matched against "SWITCH" ignoring case. A match requires a
            // non-null "cases" list, or the null check throws.
            if (StringsKt.equals(Integer.parseInt("0") != 0 ? null : actionData.getString("cmd"), "SWITCH", true)) {
                List cases = actionData.getJsonList("cases");
                if (Integer.parseInt("0") != 0) {
                    cases = null;
                } else {
                    Intrinsics.checkNotNull(cases);
                    caseStep = 8;
                }
                for (Object caseItem : caseStep != 0 ? (Iterable) cases : null) {
                    String caseFlag;
                    int caseItemStep;
                    JsonData switchCase;
                    if (Integer.parseInt("0") != 0) {
                        caseFlag = "0";
                        caseItemStep = 15;
                        switchCase = null;
                    } else {
                        switchCase = (JsonData) caseItem;
                        caseItemStep = 11;
                        caseFlag = "28";
                    }
                    int actionStep;
                    if (caseItemStep != 0) {
                        caseFlag = "0";
                        actionStep = 0;
                    } else {
                        actionStep = caseItemStep + 7;
                        switchCase = null;
                    }
                    List actions;
                    if (Integer.parseInt(caseFlag) != 0) {
                        actionStep += 8;
                        actions = null;
                    } else {
                        // Every case must hold a non-null "actions" list, or the following check
                        // throws.
                        actions = switchCase.getJsonList("actions");
                        actionStep += 11;
                        caseFlag = "28";
                    }
                    if (actionStep != 0) {
                        Intrinsics.checkNotNull(actions);
                        caseFlag = "0";
                    } else {
                        actions = null;
                    }
                    for (Object actionItem : Integer.parseInt(caseFlag) != 0 ? null : (Iterable) actions) {
                        int actionItemStep;
                        String actionFlag;
                        JsonData action;
                        if (Integer.parseInt("0") != 0) {
                            actionItemStep = 11;
                            actionFlag = "0";
                            action = null;
                        } else {
                            action = (JsonData) actionItem;
                            actionFlag = "28";
                            actionItemStep = 3;
                        }
                        if (actionItemStep != 0) {
                            actionFlag = "0";
                        } else {
                            action = null;
                        }
                        Helper helperRef;
                        if (Integer.parseInt(actionFlag) != 0) {
                            helperRef = null;
                        } else {
                            helperRef = ActionDataUtils.helper;
                            Intrinsics.checkNotNull(action);
                        }
                        // Each nested action gets the same source, index, childKey and
                        // tempDataKey. Nested SWITCH actions recurse further through this same
                        // method.
                        helperRef.applyTempData(action, source, index, childKey, tempDataKey);
                    }
                }
            }
        }

        /**
         * Writes i under phrase only when jsonData is non-null, then returns that same object. A
         * null jsonData is returned as null and no object is created.
         */
        public final JsonData putPhrase(JsonData jsonData, String phrase, int i) {
            Intrinsics.checkNotNullParameter(phrase, "phrase");
            if (jsonData != null) {
                jsonData.putInt(phrase, i);
            }
            return jsonData;
        }
    }
}
