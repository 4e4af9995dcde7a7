/*
 * Evaluates a boolean rule expression. The text is expanded, split into tokens, converted to
 * reverse Polish order with the shunting-yard method, and checked for operand and argument counts.
 * It is then built into a tree of RuleItem nodes whose root is evaluated. Every node yields an
 * Integer, and the expression is true when the root's value is above zero. Operators, functions
 * and constants come from shared static tables. Function calls may also be replaced by TRUE or
 * FALSE in a copy of the original text, which is returned with the value in an EvalResult; parse
 * errors surface as the unchecked ExpressionException.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 *
 * 1. Build the rpn stack (condition tree) from the expression code
 * 2. Assign the real function calls to each node in the stack
 * 3. Execute the rpn stack
 * 4. Return the result to the caller
 */
public class EvalRules {
    /**
     * Binary operators by symbol; the tokenizer and the parser both consult this map, so a symbol
     * missing here is rejected as an unknown operator.
     */
    public static Map<String, OperatorTable.Operator> operators = OperatorTable.createOperators();
    /**
     * Functions are looked up with the token upper-cased in the root locale, so only keys stored
     * in upper case can match those lookups.
     */
    public static final Map<String, ConditionRule2> functions = ConditionRegistry.getConditions();
    /**
     * Named constants mapped to integers; a constant token becomes a leaf holding that integer as
     * its name.
     */
    public static final Map<String, Integer> constants = BooleanLookup.createBooleanMap();

    public static Map getFunctions() {
        return functions;
    }

    /**
     * A node with no children is a leaf whose name is its raw token or value, while operator nodes
     * hold their two operands. A positive evaluate result means true.
     */
    public static abstract class RuleItem {
        public String name;
        public RuleItem left;
        public RuleItem right;

        public RuleItem() { }

        public RuleItem(String name) {
            this.name = name;
        }

        public RuleItem(String name, RuleItem left, RuleItem right) {
            this.name = name;
            this.left = left;
            this.right = right;
        }

        public abstract Integer evaluate();

        public String getName() {
            return name;
        }

        public RuleItem getLeft() {
            return left;
        }

        public RuleItem getRight() {
            return right;
        }
    }

    /**
     * Sentinel pushed for each opening parenthesis during evaluation; it is compared by identity
     * so a function call can gather its arguments back to it.
     */
    public static final RuleItem parenthesisMarker = new RuleItem() {
        @Override
        public Integer evaluate() {
            return 0;
        }
    };

    /**
     * Splits the trimmed input into tokens one at a time; previousToken lets a minus sign tell a
     * negative number from subtraction.
     */
    public static class Tokenizer implements Iterator<String> {
        public final String input;
        public int position = 0;
        public String previousToken;

        public Tokenizer(String input) {
            // Trimming matters: the whitespace skip reads the next character without a bounds
            // check, which stays in range only because the text no longer ends in whitespace.
            this.input = input.trim();
        }

        public int getPosition() {
            return position;
        }

        @Override
        public boolean hasNext() {
            return (position < input.length());
        }

        /**
         * Returns the character after the current one, or 0 at the end, so a trailing minus is
         * never taken as a sign.
         */
        public final char peekNext() {
            if (position < input.length() - 1) {
                return input.charAt(position + 1);
            }
            return 0;
        }

        @Override
        public void remove() {
            throw new ExpressionException("remove() not supported");
        }

        @Override
        public String next() {
            StringBuilder token = new StringBuilder();
            if (this.position >= this.input.length()) {
                previousToken = null;
                return null;
            }
            // skip existing white spaces
            char ch = this.input.charAt(this.position);
            while (Character.isWhitespace(ch) && position < input.length()) {
                ch = input.charAt(++position);
            }

            // Quoted text is one token including both quotes, e.g. 'a b' stays whole; an unclosed
            // quote runs to the end of the input.
            if (ch == '\'') {
                token.append(ch);
                ++position;

                do {
                    if (position >= input.length()) {
                        break;
                    }
                    ch = input.charAt(position);
                    token.append(input.charAt(position++));
                } while (ch != '\'');

                previousToken = token.toString();
                return previousToken;
            } else if (ch == '[') {
                token.append(ch);
                ++position;

                do {
                    if (position >= input.length()) {
                        break;
                    }
                    ch = input.charAt(position);
                    token.append(input.charAt(position++));
                } while (ch != ']');

                previousToken = token.toString();
                return previousToken;

            } else if (Character.isDigit(ch)) {
                // A number may contain digits, letters and dots, plus a sign only right after e or
                // E. So 1e-5 is one token, while in 1-5 the minus ends the number.
                while ((Character.isDigit(ch) || Character.isLetter(ch) || ch == '.' || ch == 'e' || ch == 'E' || (ch == '-' && token.length() > 0 && ('e' == token.charAt(token.length() -1) || 'E' == token.charAt(token.length() -1))) || (ch == '+' && token.length() > 0 && ('e' == token.charAt(token.length() -1) || 'E' == token.charAt(token.length() -1)))) && (position < input.length())) {
                    token.append(input.charAt(position++));
                    ch = position == input.length() ? 0 : input.charAt(position);
                }
            } else if (ch == '-' && Character.isDigit(peekNext()) && ("(".equals(previousToken) || ",".equals(previousToken) || previousToken == null || operators.containsKey(previousToken))) {
                token.append('-');
                ++position;
                token.append(next());
            } else if (Character.isLetter(ch) || ch == '_' || ch == '@' || ch == '.') {
                while ((Character.isLetter(ch) || Character.isDigit(ch) || ch == '_' || ch == '@' || ch == '.') && (position < input.length())) {
                    token.append(input.charAt(position++));
                    ch = position == input.length() ? 0 : input.charAt(position);
                }
            } else if (ch == '!' && input.charAt(position + 1) != '=') {
                boolean found = false;
                for (String functionName : (Set<String>) EvalRules.getFunctions().keySet()) {
                    if (input.length() > position + functionName.length() && input.substring(position, position + functionName.length()).equals(functionName)) {
                        token.append(functionName);
                        position += functionName.length();
                        found = true;
                    }
                }
                if (!found) {
                    token.append("NOT");
                    ++position;
                }
            } else if (ch == '(' || ch == ')' || ch == ',') {
                token.append(ch);
                ++position;
            } else {
                while (!Character.isLetter(ch) && !Character.isDigit(ch) && ch != '_' && !Character.isWhitespace(ch)
                        && ch != '(' && ch != ')' && ch != ',' && ch != '\'' && ch != '[' && (position < input.length())) {
                    token.append(input.charAt(position));
                    ch = ++position == input.length() ? 0 : input.charAt(position);
                    if (ch == '-') {
                        break;
                    }
                }
                if (!operators.containsKey(token.toString())) {
                    throw new ExpressionException("Unknown operator '" + token + "' at position " + (position - token.length() + 1));
                }
            }

            previousToken = token.toString();
            return previousToken;
        }

        /**
         * Reads raw text up to, but not including, the next closing parenthesis, as the single
         * argument of an optional-argument function; the ) is then read as a normal token.
         */
        public String readUntilParen() {
            StringBuilder buffer = new StringBuilder();
            while (this.position < this.input.length() && this.input.charAt(this.position) != ')') {
                buffer.append(this.input.charAt(this.position++));
            }
            previousToken = buffer.toString();
            return previousToken;
        }
    }

    /**
     * Checks that the string is not a lone sign, does not start with an exponent letter
     * and consists only of digits, signs, dots and exponent letters.
     */
    public final boolean isNumber(String str) {
        if (str.charAt(0) == '-' && str.length() == 1) {
            return false;
        }
        if (str.charAt(0) == '+' && str.length() == 1) {
            return false;
        }
        if (str.charAt(0) == 'e' || str.charAt(0) == 'E') {
            return false;
        }
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c) && (c != '-') && (c != '.') && (c != 'e') && (c != 'E') && (c != '+')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Implementation of the <i>Shunting Yard</i> algorithm to transform an infix expression
     * to a RPN Token list.
     *
     * @param expression The input expression in infix.
     *
     * @return The expression converted to RPN.
     */
    public final List<String> shuntingYard(String expression) {
        // output holds tokens in RPN order; stack holds pending operators, function names, opening
        // parentheses and plain words.
        List<String> output = new ArrayList<>();
        Stack<String> stack = new Stack<>();
        Tokenizer test = new Tokenizer(expression);

        int stringTokenCount = 0;
        String previousToken = null;
        String firstFunction = null;
        while (test.hasNext()) {
            String token = test.next();
            if (token == null) {
                continue;
            }
            // Quoted and bracketed literals, numbers and constants go straight to the output.
            if ((token.startsWith("'") && token.endsWith("'")) || (token.startsWith("[") && token.endsWith("]"))) {
                output.add(token);
            } else if (isNumber(token) || constants.containsKey(token)) {
                output.add(token);
            } else if (functions.containsKey(token.toUpperCase(Locale.ROOT))) {
                stack.push(token);
                previousToken = token;
                firstFunction = previousToken;
                continue;
            } else if (Character.isLetter(token.charAt(0)) || Character.isDigit(token.charAt(0))) {
                stack.push(token);
            } else if (",".equals(token)) {
                if (previousToken != null && operators.containsKey(previousToken)) {
                    throw new ExpressionException("Missing parameter(s) for operator " + previousToken + " at character position " + (test.getPosition() - 1 - previousToken.length()));
                }
                while (!stack.isEmpty() && !"(".equals(stack.peek())) {
                    output.add(stack.pop());
                }
                if (stack.isEmpty()) {
                    throw new ExpressionException("Parse error for function '" + firstFunction + "'");
                }
            } else if (operators.containsKey(token)) {
                if (",".equals(previousToken) || "(".equals(previousToken)) {
                    throw new ExpressionException("Missing parameter(s) for operator " + token + " at character position " + (test.getPosition() - token.length()));
                }
                OperatorTable.Operator o1 = operators.get(token);
                String token2 = stack.isEmpty() ? null : stack.peek();
                // Pops operators of higher priority, or of equal priority when the incoming
                // operator reports isFunction, before pushing the new one.
                while (token2 != null && operators.containsKey(token2) && ((o1.isFunction() && (o1.getPriority() <= operators.get(token2).getPriority())) || (o1.getPriority() < operators.get(token2).getPriority()))) {
                    output.add(stack.pop());
                    token2 = stack.isEmpty() ? null : stack.peek();
                }
                stack.push(token);
            } else if ("'".equals(token)) {
                // A lone quote token toggles stringTokenCount; the second one emits the stack top.
                if (stringTokenCount > 0) {
                    output.add(stack.pop());
                    stringTokenCount = 0;
                    previousToken = token;
                    continue;
                } else {
                    ++stringTokenCount;
                }
            } else if ("(".equals(token)) {
                // After a function name the ( is also written to the output, marking where that
                // call's arguments begin. For an optional-argument function, the raw text up to )
                // follows as one token. Example: F(a,b) becomes ( a b F.
                if (previousToken != null) {
                    if (isNumber(previousToken)) {
                        throw new ExpressionException("Missing operator at character position " + test.getPosition());
                    }
                    if (functions.containsKey(previousToken.toUpperCase(Locale.ROOT))) {
                        output.add(token);
                        ConditionRule2 conditionRule2 = functions.get(previousToken.toUpperCase(Locale.ROOT));
                        if (conditionRule2 != null && conditionRule2.isOptional()) {
                            output.add(test.readUntilParen());
                        }
                    }
                }
                stack.push(token);
            } else if (")".equals(token)) {
                if (previousToken != null && operators.containsKey(previousToken)) {
                    throw new ExpressionException("Missing parameter(s) for operator " + previousToken + " at character position " + (test.getPosition() - 1 - previousToken.length()));
                }
                while (!stack.isEmpty() && !"(".equals(stack.peek())) {
                    output.add(stack.pop());
                }
                if (stack.isEmpty()) {
                    throw new ExpressionException("Mismatched parentheses");
                }
                stack.pop();
                if (!stack.isEmpty() && functions.containsKey(stack.peek().toUpperCase(Locale.ROOT))) {
                    output.add(stack.pop());
                }
            }
            previousToken = token;
        }
        // A leftover parenthesis or quote was never matched, and any leftover non-operator is
        // unknown.
        while (!stack.isEmpty()) {
            String element = stack.pop();
            if ("(".equals(element) || ")".equals(element) || "'".equals(element)) {
                throw new ExpressionException("Mismatched parentheses");
            }
            if (!operators.containsKey(element)) {
                throw new ExpressionException("Unknown operator or function: " + element);
            }
            output.add(element);
        }
        return output;
    }

    /**
     * Keeps one operand count per open argument list. Each ( starts a new count, an operand adds
     * one, and a binary operator needs two and leaves one. A function closes its list, checks the
     * count against getId() unless isDismissed(), then adds one result to the enclosing count. For
     * ( a b F with getId() 2 the counts go [0], [0,0], [0,1], [0,2], [1]; at the end exactly one
     * list holding exactly one value must remain.
     */
    public final void validateTokens(List<String> tokens) {
        Stack<Integer> stack = new Stack<>();
        stack.push(0);
        for (String token : tokens) {
            if (operators.containsKey(token)) {
                if (stack.peek() < 2) {
                    throw new ExpressionException("Missing parameter(s) for operator " + token);
                }
                // two operands are replaced by one result
                stack.set(stack.size() - 1, stack.peek() - 1);
            } else if (constants.containsKey(token)) {
                stack.set(stack.size() - 1, stack.peek() + 1);
            } else {
                if (functions.containsKey(token.toUpperCase(Locale.ROOT))) {
                    ConditionRule2 f = functions.get(token.toUpperCase(Locale.ROOT));
                    int paramCount = stack.pop();
                    if (f != null && !f.isDismissed() && paramCount != f.getId()) {
                        throw new ExpressionException("Function " + token + " expected " + (f.getId()) + " parameters, got " + paramCount);
                    }
                    if (stack.size() <= 0) {
                        throw new ExpressionException("Too many function calls, maximum scope exceeded");
                    }
                    stack.set(stack.size() - 1, stack.peek() + 1);
                } else if ("(".equals(token)) {
                    stack.push(0);
                } else {
                    stack.set(stack.size() - 1, stack.peek() + 1);
                }
            }
        }
        if (stack.size() > 1) {
            throw new ExpressionException("Too many unhandled function parameter lists");
        } else if (stack.peek() > 1) {
            throw new ExpressionException("Too many numbers or variables");
        } else if (stack.peek() < 1) {
            throw new ExpressionException("Empty expression");
        }
    }

    /**
     * Fails with ExpressionException before any node is built.
     */
    public final List<String> parseToRpn(String expression) {
        List<String> rpn = shuntingYard(expression);
        validateTokens(rpn);
        return rpn;
    }


    /**
     * Tokens are expanded before parsing, but replacements are made in resultExpression, the
     * unexpanded input, so a call is replaced only where its rebuilt text appears in the input as
     * given.
     */
    public EvalResult evaluate(String expression) {
        String resultExpression = expression;
        boolean lastEvalValue = true;
        boolean expressionReplaced = false;

        // expand tokens before parsing
        expression = ExpressionEvaluator.expandTokens(expression);
        List<String> rpn = parseToRpn(expression);
        Stack<RuleItem> stack = new Stack<>();
        for (String token : rpn) {
            RuleItem leaf = null;
            if (operators.containsKey(token)) {
                // The first pop is the operand that came later in the expression, and it is stored
                // as the left child.
                final RuleItem leftClosure = stack.pop();
                final RuleItem rightClosure = stack.pop();
                stack.push(new RuleItem(token, leftClosure, rightClosure) {
                    @Override
                    public Integer evaluate() {
                        if (getName() != null && getLeft() != null && getRight() != null) {
                            RuleItem left = getLeft();
                            RuleItem right = getRight();
                            // A leaf operand passes its raw token text, such as a quoted string or
                            // name, while a subtree passes its evaluated Integer as text;
                            // operator.apply receives these strings. A missing name, child or
                            // operator gives 0.
                            String leftString  = ((left.getLeft() == null && left.getRight() == null && left.getName() != null) ? left.getName() : left.evaluate().toString());
                            String rightString = ((right.getLeft() == null && right.getRight() == null && right.getName() != null) ? right.getName() : right.evaluate().toString());

                            OperatorTable.Operator operator = operators.get(getName());
                            if (operator != null && leftString != null && rightString != null) {
                                return operator.apply(leftString, rightString);
                            }
                        }
                        return 0;
                    }
                });

            } else if (constants.containsKey(token)) {
                // The leaf's name is the constant's integer as text, which evaluate parses back.
                final String value = constants.get(token).toString();
                leaf = new RuleItem(value) {
                    @Override
                    public Integer evaluate() {
                        return getName() != null ? Integer.parseInt(getName()) : 0;
                    }
                };
                stack.push(leaf);

            } else if (functions.containsKey(token.toUpperCase(Locale.ROOT))) {
                final ConditionRule2 function = functions.get(token.toUpperCase(Locale.ROOT));

                if (function != null) {
                    ArrayList<RuleItem> args = new ArrayList<>(function.isDismissed() ? 0 : function.getId());
                    // Arguments are popped back to the ( marker and inserted at index 0, so args
                    // keeps source order; the marker itself is then removed.
                    while (!stack.isEmpty() && stack.peek() != parenthesisMarker) {
                        args.add(0, stack.pop());
                    }
                    if (stack.peek() == parenthesisMarker) {
                        stack.pop();
                    }
                    // selectBest returns the node that stands for the whole call, and it takes the
                    // arguments' place on the stack.
                    final RuleItem selectedItem = function.selectBest(args);
                    stack.push(selectedItem);

                    // replace the call in the expression by its value when the function allows it
                    if (function.isEnabledFor(selectedItem.evaluate() > 0)) {
                        try {
                            String comparisonElementName = (args.size() > 0 ? args.get(0).getName() : "");
                            StringBuilder additionalValues = new StringBuilder(comparisonElementName); // First element is already appended

                            if (args.size() > 1) {
                                for (int i=1; i<args.size();i++) {
                                    additionalValues
                                            .append(", ")
                                            .append(args.get(i).getName());
                                }
                            }

                            resultExpression = resultExpression.replace(String.format("%s(%s)", token, additionalValues), Boolean.toString(selectedItem.evaluate() > 0).toUpperCase());
                            expressionReplaced = true;
                        } catch (Exception ignored) {}
                    }
                }
            } else {
                // An opening parenthesis becomes the shared marker instead of a leaf.
                if ("(".equals(token)) {
                    stack.push(parenthesisMarker);
                } else {
                    leaf = new RuleItem(token) {
                        @Override
                        public Integer evaluate() {
                            if (getName() != null) {
                                // Numeric text is parsed as an int, with failures giving 0; e.g.
                                // 1.5 passes isNumber but evaluates to 0. Other text evaluates to
                                // its hash code.
                                if (isNumber(getName())) {
                                    try {
                                        return Integer.parseInt(getName());
                                    } catch (Exception ingore) {
                                        return 0;
                                    }
                                } else {
                                    return getName().hashCode();
                                }
                            } else {
                                return 0;
                            }
                        }
                    };
                    stack.push(leaf);
                }
            }
        }
        // The one remaining node is the root; a positive value makes the result true.
        RuleItem root = stack.pop();
        lastEvalValue = root.evaluate() > 0 ? true : false;
        WalkMeLog.verbose(WalkMeLog.LogCategory.SEGMENTATION, "Expression before eval: %s\nExpression after eval: %s", expression , lastEvalValue);

        // The expression field is empty unless at least one call was replaced.
        return new EvalResult(lastEvalValue, expressionReplaced ? resultExpression : "", expressionReplaced);
    }

    /**
     * Unchecked, so parse and validation errors propagate out of evaluate to its caller.
     */
    static public class ExpressionException extends RuntimeException {
        public ExpressionException(String message) {
            super(message);
        }
    }

    /**
     * value can be changed afterwards through setValue, while expression and replaced are fixed at
     * construction.
     */
    static public class EvalResult {
        public boolean value;
        final public String expression;
        public final boolean replaced;

        public EvalResult(boolean value, String expression, boolean replaced) {
            this.value = value;
            this.expression = expression;
            this.replaced = replaced;
        }

        public String getExpression() {
            return expression;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }

        public boolean isReplaced() {
            return replaced;
        }
    }
}
