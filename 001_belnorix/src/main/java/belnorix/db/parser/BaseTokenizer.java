/*
 * Splits SQL text into string tokens by walking its UTF-8 bytes once with a small state machine
 * held in State. Quoted strings, line and block comments, runs of whitespace, runs of other text
 * and each of the bytes . ( ) , become separate tokens. parse builds the public tokens list from
 * scratch. removeWhiteTokens and removeBackticks then rewrite that list, so they must run after
 * parse, because the list is null before it. Subclasses call parse and then read or reshape
 * tokens, and use removeBackticks(String) to strip quoting from single names.
 */
package belnorix.db.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tokenize an sql query
 *
 */
public class BaseTokenizer {

    /**
     * Output of parse, shared with subclasses; each parse call replaces it rather than clearing
     * it, and getTokens hands out this same list.
     */
    public List<String> tokens;

    public BaseTokenizer() {
    }

    public List<String> getTokens() {
        return tokens;
    }

    public void setTokens(List<String> tokens) {
        this.tokens = tokens;
    }

    /**
     * Builds a new list without the tokens that trim to empty, so the whitespace runs parse emits
     * are dropped while the other tokens keep their order.
     */
    protected void removeWhiteTokens() {
        List<String> l = new ArrayList<String>();
        for (String t : tokens) {
            if (t.trim().length() > 0) {
                l.add(t);
            }
        }
        tokens = l;
    }

    /**
     * Strips one pair of backticks from each token in place; unlike the String overload, double
     * quotes and brackets are left as they are.
     */
    protected void removeBackticks() {
        for (int x = 0; x < tokens.size(); x++) {
            String t = tokens.get(x);
            if (t.startsWith("`") && t.endsWith("`")) {
                t = t.substring(1, t.length() - 1);
                tokens.set(x, t);
            }
        }
    }

    /**
     * Removes one enclosing pair of backticks, double quotes or square brackets, so "`name`" gives
     * "name" and "[a]" gives "a"; a string shorter than 2 or without a matching pair comes back
     * unchanged.
     */
    protected String removeBackticks(String t) {
        if (t.length() >= 2 && t.charAt(0) == '`' && t.charAt(t.length()-1) == '`') {
            return t.substring(1, t.length()-1);
        }
        if (t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length()-1) == '"') {
            return t.substring(1, t.length()-1);
        }
        if (t.length() >= 2 && t.charAt(0) == '[' && t.charAt(t.length()-1) == ']') {
            return t.substring(1, t.length()-1);
        }
        return t;

    }

    /**
     * Turns the first len bytes of the shared buffer into a token; a zero length adds nothing,
     * which lets callers flush the pending token at every boundary without checking it first.
     */
    protected void addToken(byte[] buf, int len) {
        if (len == 0) { return; }
        String t = new String(buf, 0, len);
        tokens.add(t);
    }

    /**
     * Adds one byte as a single-character token; callers pass only the ASCII bytes . ( ) , so the
     * value maps to the same character.
     */
    protected void addToken(byte c) {
        String t = Character.toString(c);
        tokens.add(t);
    }

    /**
     * Each byte either extends the pending token in state.buf or closes it with addToken. For "x =
     * 'it''s'" the tokens are "x", " ", "=", " " and "'it''s'"; whitespace stays as tokens of its
     * own until removeWhiteTokens runs.
     */
    public void parse(String data) throws IOException {
        tokens = new ArrayList<String>();
        // Split query into string tokens
        State state = new State();
        byte[] bytes = data.getBytes("UTF-8");
        for (int x = 0; x < bytes.length; x++) {
            byte c = bytes[x];

            // Past either end of the input the neighbour counts as a space, so the first and last
            // bytes see whitespace beside them.
            state.nextChar = (x+1 < bytes.length) ? bytes[x+1] : (byte) ' ';
            state.prevChar = (x > 0) ? bytes[x-1] : (byte) ' ';

            // A quote after a backslash is taken literally for this byte only. The flag is cleared
            // at the end of every iteration.
            if (x > 0 && (state.prevChar == '\\' && (c == '"' || c == '\'' || c == '`'))) {
                state.escape = true;
            }
            // Inside a single-quoted string a doubled quote is one literal quote: both bytes are
            // kept and the string goes on, so 'it''s' stays one token and '' is an empty string.
            if (!state.escape && state.inBlock && state.blockChar == '\'' && c == '\'' && state.nextChar == '\'') {
                state.buf[state.len++] = c;
                state.buf[state.len++] = c;
                x++;
                continue;
            }
            // Punctuation and comment starts count only in free text, so a comma inside a string
            // or comment does not split it.
            if (!state.inComment && !state.inCommentBlock && !state.inBlock) {
                // Each of these bytes flushes the pending token and becomes a token of its own, so
                // "a.b" yields "a", "." and "b".
                if (c == '.' || c == '(' || c == ')' || c == ',') {
                    addToken(state.buf, state.len);
                    state.len = 0;
                    addToken(c);
                    continue;
                }
                // Check whether we go in comment state
                if (c == '#' || (c == '-' && state.nextChar == '-')) {
                    // Only the flag is set here; the comment branch below then appends this byte
                    // and the rest, up to and including the newline.
                    state.inComment = true;
                }
                // A block comment runs until a '/' whose previous byte is '*', and both of those
                // bytes are kept in the token.
                if (c == '/' && state.nextChar == '*') {
                    state.inCommentBlock = true;
                }
            }
            if (state.escape) {
                // just add this character
                state.buf[state.len++] = c;
                state.escape = false;
            } else if (!state.inComment && !state.inCommentBlock && !state.inBlock && (c == '"' || c == '\'' || c == '`')) {
                // Character is opening of a string block
                state.inBlock = true;
                state.blockChar = c;
                // Add current pending token
                addToken(state.buf, state.len);
                state.len = 0;
                // The opening quote is kept, so a string token keeps its quotes, for example
                // 'day'.
                state.buf[state.len++] = c;
            } else if (!state.inComment && !state.inCommentBlock && !state.inBlock) {
                // in free text state
                boolean isWhiteSpace1 = state.prevChar == ' ' || state.prevChar == '\t' || state.prevChar == '\r' || state.prevChar == '\n';
                boolean isWhiteSpace2 = c == ' ' || c == '\t' || c == '\r' || c == '\n';
                // A boundary falls wherever the whitespace-ness of this byte differs from that of
                // the previous byte, so "a  b" gives "a", "  " and "b".
                if (x > 0 && isWhiteSpace1 != isWhiteSpace2) {
                    // whitespace => non-whitespace, or other way around
                    // -> add pending token
                    addToken(state.buf, state.len);
                    state.len = 0;
                    state.buf[state.len++] = c;
                    continue;
                }
                // Add to token
                state.buf[state.len++] = c;
            } else if (state.inBlock) {
                // The byte is stored before the check, so the closing quote ends up in the token;
                // only the quote that opened the block closes it, so it's inside double quotes
                // stays whole.
                state.buf[state.len++] = c;
                // In string block state
                if (c == state.blockChar) {
                    // We're out of the block now
                    state.inBlock = false;
                    // Add string block
                    addToken(state.buf, state.len);
                    state.len = 0;
                    continue;
                }
            } else if (state.inComment || state.inCommentBlock) {
                // Add to token
                state.buf[state.len++] = c;

                // The newline belongs to the comment token, and free text resumes with the next
                // byte.
                if (state.inComment && c == '\n') {
                    // End of line comment
                    addToken(state.buf, state.len);
                    state.len = 0;
                    state.inComment = false;
                }
                if (state.inCommentBlock && state.prevChar == '*' && c == '/') {
                    // End of block comment
                    addToken(state.buf, state.len);
                    state.len = 0;
                    state.inCommentBlock = false;
                }
            }
            state.escape = false;
        }
        // Flushes text still pending when the input ends, such as a last word or an unterminated
        // string or comment.
        if (state.len > 0) { addToken(state.buf, state.len); }
    }

    /**
     * Scan state for one parse call: the pending token bytes, the neighbouring bytes, and which
     * kind of region the scan is in.
     */
    public static class State {
        /**
         * A pending token holds at most 4096 bytes; len is the next free index.
         */
        public byte[] buf = new byte[4096];
        public int len = 0;
        public byte prevChar;
        public byte nextChar;
        public boolean inBlock = false;
        /**
         * The quote byte that opened the current string; only this byte closes it.
         */
        public byte blockChar;
        public boolean inComment = false;
        public boolean inCommentBlock = false;
        public boolean escape = false;
    }

    /**
     * Tokenizes a sample CREATE TABLE statement; any exception is printed instead of rethrown.
     */
    public static void main(String[] args) {
        String sql = """
        \t\t\t\tCREATE TABLE `contracts__contract`(
          `contract_id` int NOT NULL AUTO_INCREMENT,
          `contract_type_id` int DEFAULT NULL,
          `company_id` int DEFAULT NULL,
          `person_id` int DEFAULT NULL,
          `file_id` int DEFAULT NULL,
          `name` varchar(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci DEFAULT NULL,
          `start_date` date DEFAULT NULL,
          `end_date` date DEFAULT NULL,
          `time_notice` int DEFAULT NULL,
          `time_notice_unit` enum('day','week','month','year') CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci DEFAULT NULL,
          `renew_period` int DEFAULT NULL,
          `renew_unit` enum('day','week','month','year') CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci DEFAULT NULL,
          `status` varchar(32) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci DEFAULT NULL,
          `note` text CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci,
          `edited` datetime DEFAULT NULL,
          `created` datetime DEFAULT NULL,
          `auto_renew` tinyint(1) DEFAULT NULL,
          `deleted` datetime DEFAULT NULL,
          `parent_contract_id` int DEFAULT NULL,
          `amount_text` varchar( 255) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci DEFAULT NULL,
          `renew_date_temp` date DEFAULT NULL,
          `auto_renew_mail` tinyint(1) DEFAULT '1',
          PRIMARY KEY (`contract_id`)
        ) ENGINE=InnoDB AUTO_INCREMENT=5 DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci
        """;
        try {
            BaseTokenizer t = new BaseTokenizer();
            t.parse(sql);
            for (String s : t.getTokens()) {
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
