/*
 * Builds a table of binary operators over string operands: a map from symbol to an Operator whose
 * apply takes two operand strings and returns 1 for true or 0 for false. The ordering and equality
 * operators all go through the shared compareValues, which compares operands as numbers, then as
 * dotted versions, then as text. CONTAINS and |> unquote their operands and split them on commas.
 * Errors in CONTAINS and |> are logged and yield 0, the logical operators turn a parse failure
 * into 0, and compareValues catches its own errors.
 */
package abbi.io.abbisdk;

import java.util.Map;
import java.util.TreeMap;

public class OperatorTable {

    /**
     * Returns a new map on every call. Priorities run from 2 for || through 4 for &&, 7 for
     * equality and 10 for ordering and |>, up to 30 for CONTAINS.
     */
    public static Map<String, Operator> createOperators() {
        Map<String, Operator> operators = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);//ignore case
        // CONTAINS is the only entry created with the function flag set.
        operators.put("CONTAINS", new Operator(30, true) {

            @Override
            public Integer apply(String left, String right) {
                try {
                    left = this.unquote(left);
                    right = this.unquote(right);
                    boolean isLeftList = this.isListLiteral(left);
                    boolean isRightList = this.isListLiteral(right);
                    // With two plain strings, the result is true when left occurs inside right.
                    // For example, apply("ell", "hello") gives 1 and apply("hello", "ell") gives
                    // 0.
                    if (!isLeftList && !isRightList) {
                        return right.contains(left) ? 1 : 0;
                    } else {
                        // A bracketed side loses its brackets and is split on commas, while a
                        // plain side becomes a one-item list, so "a" CONTAINS "[a,b]" gives 1. An
                        // empty list "[]" splits into a single empty item.
                        String[] leftItems;
                        if (this.isListLiteral(left)) {
                            leftItems = left.substring(1, left.length() - 1).split(",");
                        } else {
                            leftItems = new String[]{left};
                        }

                        String[] rightItems;
                        if (this.isListLiteral(right)) {
                            rightItems = right.substring(1, right.length() - 1).split(",");
                        } else {
                            rightItems = new String[]{right};
                        }

                        String[] leftValues = leftItems;
                        int leftCount = leftItems.length;

                        // every left item must appear among the right items
                        for (int leftIndex = 0; leftIndex < leftCount; ++leftIndex) {
                            String item = leftValues[leftIndex];
                            // Items are unquoted and trimmed before the exact, case-sensitive
                            // match, so "[ 'a' ,b]" yields the items a and b.
                            item = this.unquote(item);
                            boolean found = false;
                            String[] rightValues = rightItems;
                            int rightCount = rightItems.length;

                            for (int rightIndex = 0; rightIndex < rightCount; ++rightIndex) {
                                String other = rightValues[rightIndex];
                                other = this.unquote(other);
                                if (other.equals(item)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                // One missing left item fails the whole test: "[a,c]" CONTAINS
                                // "[a,b]" gives 0.
                                return 0;
                            }
                        }

                        return 1;
                    }
                } catch (Exception e) {
                    // Any exception, such as a null operand, is logged and reads as false.
                    WalkMeLog.error(e.getMessage());
                    return 0;
                }
            }
        });
        operators.put("&&", new Operator(4, false) {

            @Override
            public Integer apply(String left, String right) {
                try {
                    // Both operands must be numeric strings, and any nonzero value counts as true.
                    // For example, "2" && "0.5" gives 1 and "2" && "0" gives 0.
                    double leftValue = Double.parseDouble(left);
                    double rightValue = Double.parseDouble(right);
                    return leftValue != 0.0 && rightValue != 0.0 ? 1 : 0;
                } catch (Exception e) {
                    // A non-numeric operand gives 0 even when the other side alone would decide
                    // the result.
                    return 0;
                }
            }
        });
        operators.put("||", new Operator(2, false) {

            @Override
            public Integer apply(String left, String right) {
                try {
                    // Uses the same numeric truth rule as &&. "0" || "3" gives 1, while "1" ||
                    // "yes" gives 0 because parsing throws.
                    double leftValue = Double.parseDouble(left);
                    double rightValue = Double.parseDouble(right);
                    return leftValue != 0.0 || rightValue != 0.0 ? 1 : 0;
                } catch (Exception e) {
                    return 0;
                }
            }
        });
        // The four ordering operators share priority 10 and differ only in which sign of
        // compareValues they accept.
        operators.put(">", new Operator(10, false) {

            @Override
            public Integer apply(String left, String right) {
                return this.compareValues(left, right) > 0 ? 1 : 0;
            }
        });
        operators.put(">=", new Operator(10, false) {

            @Override
            public Integer apply(String left, String right) {
                return this.compareValues(left, right) >= 0 ? 1 : 0;
            }
        });
        operators.put("<", new Operator(10, false) {

            @Override
            public Integer apply(String left, String right) {
                return this.compareValues(left, right) < 0 ? 1 : 0;
            }
        });
        operators.put("<=", new Operator(10, false) {

            @Override
            public Integer apply(String left, String right) {
                return this.compareValues(left, right) <= 0 ? 1 : 0;
            }
        });
        // = and == behave the same, as do != and <>. Through compareValues, "1.0" = "1" gives 1
        // numerically and "a" = "A" gives 0 by text order.
        operators.put("=", new Operator(7, false) {

            @Override
            public Integer apply(String left, String right) {
                return this.compareValues(left, right) == 0 ? 1 : 0;
            }
        });
        operators.put("==", new Operator(7, false) {

            @Override
            public Integer apply(String left, String right) {
                return this.compareValues(left, right) == 0 ? 1 : 0;
            }
        });
        operators.put("!=", new Operator(7, false) {

            @Override
            public Integer apply(String left, String right) {
                return this.compareValues(left, right) != 0 ? 1 : 0;
            }
        });
        operators.put("<>", new Operator(7, false) {

            @Override
            public Integer apply(String left, String right) {
                return this.compareValues(left, right) != 0 ? 1 : 0;
            }
        });
        // |> reads its left operand as comma-separated integer indexes into the comma-separated
        // flags of its right operand.
        operators.put("|>", new Operator(10, false) {

            // true if any index listed on the left points to "true" in the right list
            @Override
            public Integer apply(String left, String right) {
                try {
                    left = this.unquote(left);
                    right = this.unquote(right);
                    // Items are not trimmed, so only an exact "true" at an index counts; in
                    // "false, true" the item at index 1 is " true".
                    String[] visibilityArray = right.split(",");
                    String[] arrayNameIndexes = left.split(",");
                    String[] indexes = arrayNameIndexes;
                    int indexCount = arrayNameIndexes.length;

                    for (int position = 0; position < indexCount; ++position) {
                        String index = indexes[position];
                        // With left "0,2" and right "false,true,true", index 0 is checked and then
                        // index 2, which returns 1. A non-numeric or out-of-range index throws, is
                        // logged and gives 0 unless an earlier index already matched.
                        boolean isVisible = visibilityArray[Integer.parseInt(index)].equals("true");
                        if (isVisible) {
                            return 1;
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }

                return 0;
            }
        });
        return operators;
    }

    /**
     * Base of every table entry: it holds the priority and function flag plus the parsing helpers
     * that the apply implementations share.
     */
    public abstract static class Operator {
        public final int priority;
        public final boolean function;

        public Operator(int priority, boolean func) {
            this.priority = priority;
            this.function = func;
        }

        public int getPriority() {
            return this.priority;

        }

        /**
         * Every implementation in this table returns 1 or 0.
         */
        public abstract Integer apply(String left, String right);

        /**
         * The sign follows right minus left: positive when right is greater, 0 when equal. Numbers
         * are tried first, then dotted versions, then text order.
         */
        public Integer compareValues(String left, String right) {
            // Numbers are tried first, so "10" against "9" compares 9 with 10 numerically rather
            // than as text. "1.2" and "1.10" both parse as doubles, so they compare as 1.2 and
            // 1.1, not as versions.
            try {
                double leftValue = Double.parseDouble(left);
                double rightValue = Double.parseDouble(right);
                return Double.compare(rightValue, leftValue);
            } catch (Exception e) {
                // not numbers: try dotted version strings, then text order
                try {
                    // A null operand fails both the number parse and unquote and ends in the text
                    // fallback, which returns -1 whenever either side is null. Otherwise the text
                    // fallback compares the unquoted strings.
                    left = this.unquote(left);
                    right = this.unquote(right);
                    String[] pa;
                    // Reached only when a side is not a plain number, for example "1.2.0" or a
                    // quoted "'1.2'".
                    if (this.isVersionString(left) && this.isVersionString(right)) {
                        pa = left.split("\\.");
                        String[] pb = right.split("\\.");
                        int maxLen = Math.max(pa.length, pb.length);

                        for (int i = 0; i < maxLen; ++i) {
                            // da holds the right side's segment and db the left's, which keeps the
                            // right-minus-left sign. A segment beyond int range makes parseInt
                            // throw, and the comparison then falls back to text order.
                            int da = i < pb.length ? Integer.parseInt(pb[i]) : 0;
                            int db = i < pa.length ? Integer.parseInt(pa[i]) : 0;
                            if (da < db) {
                                return -1;
                            }

                            if (da > db) {
                                return 1;
                            }
                        }

                        return 0;
                    }
                } catch (Exception ignored) {
                    //ignore
                }

                // Other text is compared lexically, with the same sign rule.
                return left != null && right != null ? Integer.signum(right.compareTo(left)) : -1;
            }
        }

        public String unquote(String input) {
            // Trims first, then strips one pair of matching single or double quotes only when more
            // than two characters remain. So "'a'" becomes a, while "''" stays as two quote
            // characters; a null input throws.
            String trimmed = input.trim();
            return trimmed.length() > 2 && (trimmed.startsWith("'") && trimmed.endsWith("'") || trimmed.startsWith("\"") && trimmed.endsWith("\"")) ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
        }

        public boolean isListLiteral(String str) {
            // Both brackets are required, so "[" alone or "[a" is not a list.
            return str != null && str.length() >= 2 && str.startsWith("[") && str.endsWith("]");
        }

        public boolean isVersionString(String str) {
            // Accepts digits with optional dot-separated digit groups, such as "1" or "1.2.3";
            // signs, spaces and empty groups do not match.
            return str.matches("[0-9]+(\\.[0-9]+)*");
        }

        public boolean isFunction() {
            return this.function;
        }
    }
}
