/*
 * Splits a tokenized SELECT statement into clause objects, one for each start keyword found
 * outside parentheses, and hands each clause the positional parameters whose '?' marks fall inside
 * it. parseSql fills the clause fields through startExpression and createExpression. addWhere can
 * then append further conditions and parameters to the WHERE clause. toSql and getParams walk the
 * clauses in one fixed order, SELECT through LIMIT, so the parameter array follows the clause
 * order of the rebuilt text. The nested ExpressionSpec describes how a clause starts, and
 * ExpressionBase with its subclasses holds the tokens and parameters of one clause.
 */
package belnorix.db.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import belnorix.exception.InvalidStateException;
import belnorix.util.StringUtil;

/**
 * Parse a select sql query into its expressions
 *
 */
public class SelectSqlParser extends BaseTokenizer {
    
    /**
     * Checked in list order by startExpression, which returns the first spec whose keywords match.
     */
    protected List<ExpressionSpec> exprSpecs;
    protected SelectExpression exprSelect = null;
    protected FromExpression exprFrom = null;
    /**
     * Unlike the other clauses, every JOIN found is kept, in input order.
     */
    protected List<JoinExpression> exprJoins = new ArrayList<JoinExpression>();
    protected WhereExpression exprWhere = null;
    protected GroupByExpression exprGroupBy = null;
    protected HavingExpression exprHaving = null;
    protected WindowExpression exprWindow = null;
    protected OrderByExpression exprOrderBy = null;
    protected LimitExpression exprLimit = null;
    /**
     * All positional parameters for the statement; parseSql hands each clause a copy of its own
     * slice.
     */
    protected List<Object> params = new ArrayList<>();

    public SelectSqlParser() {

        exprSpecs = new ArrayList<>();
        exprSpecs.add(new ExpressionSpec(SelectExpression.class, new String[]{"SELECT"}));
        exprSpecs.add(new ExpressionSpec(FromExpression.class, new String[]{"FROM"}));
        // Keywords of several words are matched token by token, which works because the tokenizer
        // makes each word a separate token.
        exprSpecs.add(
            new ExpressionSpec(
                JoinExpression.class,
                new String[]{
                    "JOIN",
                    "INNER JOIN",
                    "INNER STRAIGHT_JOIN",
                    "CROSS JOIN",
                    "CROSS STRAIGHT_JOIN",
                    "LEFT OUTER JOIN",
                    "LEFT JOIN",
                    "RIGHT OUTER JOIN",
                    "RIGHT JOIN",
                    "NATURAL LEFT OUTER JOIN",
                    "NATURAL LEFT JOIN",
                    "NATURAL RIGHT OUTER JOIN",
                    "NATURAL RIGHT JOIN"
                }
            )
        );
        exprSpecs.add(new ExpressionSpec(WhereExpression.class, new String[]{"WHERE"}));
        exprSpecs.add(new ExpressionSpec(GroupByExpression.class, new String[]{"GROUP BY"}));
        exprSpecs.add(new ExpressionSpec(HavingExpression.class, new String[]{"HAVING"}));
        exprSpecs.add(new ExpressionSpec(WindowExpression.class, new String[]{"WINDOW"}));
        exprSpecs.add(new ExpressionSpec(OrderByExpression.class, new String[]{"ORDER BY"}));
        exprSpecs.add(new ExpressionSpec(LimitExpression.class, new String[]{"LIMIT"}));
    }

    /**
     * Tokens before the first start keyword belong to no clause and are dropped. In the sample in
     * main, the one '?' lies in the first JOIN, so with params blabla and hoho that clause gets
     * [blabla] and hoho goes to no clause. More params than marks is accepted; fewer throws
     * InvalidStateException.
     */
    public void parseSql(String sql, Object... params) throws IOException, InvalidStateException {

        setParams(params);
        parse(sql);
        removeWhiteTokens();
        List<String> tokens = getTokens();

        int i = 0;
        // Depth from the '(' and ')' counts in each token; a keyword inside a subquery or function
        // call sees a depth above 0 and is treated as an ordinary token.
        int parenthesis = 0;
        ExpressionBase curExpr = null;
        // markStart is the index in params of the first mark of the current clause, and markCount
        // counts the marks seen since that clause started.
        int markStart = 0;
        int markCount = 0;
        int totalMarkCount = 0;
        for (i = 0; i < tokens.size(); i++) {
            parenthesis += StringUtil.occurrences(tokens.get(i), '(');
            int c = StringUtil.occurrences(tokens.get(i), '?');
            markCount += StringUtil.occurrences(tokens.get(i), '?');
            totalMarkCount += c;
            ExpressionSpec nextEs;
            // if parenthesis count = 0, then (inter)sect with expression startKeywords:
            if (parenthesis == 0 && (nextEs = startExpression(tokens, i)) != null) {
                // Attach current pending params
                if (curExpr != null && markCount > 0) {
                    if (this.params.size() < markStart + markCount) {
                        throw new InvalidStateException("Marks / params not equal");
                    }
                    // Each clause gets a copy of its part. With 1 mark in JOIN, 2 in WHERE and
                    // params a, b, c, JOIN gets [a] and WHERE gets [b, c].
                    curExpr.params = new ArrayList<>(this.params.subList(markStart, markStart+markCount));
                }
                // Replaces any earlier clause of the same type, except JOIN, which is appended.
                curExpr = createExpression(nextEs);
                // advance marks
                markStart += markCount;
                markCount = 0;
                int startKeywords = nextEs.startExpression(tokens, i);
                // add the start keywords to the current expression
                for (int counter = 0; i < tokens.size() && counter < startKeywords; counter++) {
                    curExpr.addToken(tokens.get(i));
                    if (counter < startKeywords - 1) {
                        i++;
                    }
                }
            } else {
                // add to current expression
                if (curExpr != null) {
                    curExpr.addToken(tokens.get(i));
                }
                // A ')' lowers the depth only here; keyword tokens contain no parentheses, so
                // nothing is missed on the other branch.
                parenthesis -= StringUtil.occurrences(tokens.get(i), ')');
            }
        }
        if (totalMarkCount > this.params.size()) {
            // illegal state
            throw new InvalidStateException("Marks / params not equal");
        }
        // Attach the pending params of the last expression
        if (curExpr != null && markCount > 0) {
            curExpr.params = new ArrayList<>(this.params.subList(markStart, markStart+markCount));
        }
    }

    /**
     * Fills a new list; the expressions keep the copies handed out earlier.
     */
    public void setParams(Object... params) {
        this.params = new ArrayList<Object>();
        for (Object o : params) {
            this.params.add(o);
        }
    }

    /**
     * Keeps the caller's list itself. Expressions later get copies of their parts.
     */
    public void setParams(List<Object> params) {
        this.params = params;
    }

    /**
     * Call after parseSql: a WHERE found by parseSql replaces exprWhere with a new object, which
     * drops conditions added before. The parameters go after those parsed for WHERE, matching the
     * order in which WhereExpression.toSql writes the conditions.
     */
    public void addWhere(String sql, Object... params) {
        // add to current where expression
        if (this.exprWhere == null) {
            this.exprWhere = new WhereExpression();
        }
        this.exprWhere.addWhere(sql, params);
    }

    /**
     * Writes one line per clause, each ending in a newline, in the fixed order SELECT, FROM,
     * joins, WHERE, GROUP BY, HAVING, WINDOW, ORDER BY, LIMIT, whatever order the input used.
     */
    public String toSql() {
        StringBuilder b = new StringBuilder();
        if (this.exprSelect != null) {
            b.append(exprSelect.toSql());
            b.append("\n");
        }
        if (this.exprFrom != null) {
            b.append(exprFrom.toSql());
            b.append("\n");
        }
        if (this.exprJoins != null) {
            for (JoinExpression je : exprJoins) {
                b.append(je.toSql());
                b.append("\n");
            }
        }
        if (this.exprWhere != null) {
            b.append(exprWhere.toSql());
            b.append("\n");
        }
        if (this.exprGroupBy != null) {
            b.append(exprGroupBy.toSql());
            b.append("\n");
        }
        if (this.exprHaving != null) {
            b.append(exprHaving.toSql());
            b.append("\n");
        }
        if (this.exprWindow != null) {
            b.append(exprWindow.toSql());
            b.append("\n");
        }
        if (this.exprOrderBy != null) {
            b.append(exprOrderBy.toSql());
            b.append("\n");
        }
        if (this.exprLimit != null) {
            b.append(exprLimit.toSql());
            b.append("\n");
        }
        return b.toString();
    }

    /**
     * Concatenates the parameters of each clause in the same order in which toSql writes the
     * clauses.
     */
    public Object[] getParams() {
        List<Object> params = new ArrayList<>();
        if (this.exprSelect != null) {
            params.addAll(exprSelect.params);
        }
        if (this.exprFrom != null) {
            params.addAll(exprFrom.params);
        }
        if (this.exprJoins != null) {
            for (JoinExpression je : exprJoins) {
                params.addAll(je.params);
            }
        }
        if (this.exprWhere != null) {
            params.addAll(exprWhere.params);
        }
        if (this.exprGroupBy != null) {
            params.addAll(exprGroupBy.params);
        }
        if (this.exprHaving != null) {
            params.addAll(exprHaving.params);
        }
        if (this.exprWindow != null) {
            params.addAll(exprWindow.params);
        }
        if (this.exprOrderBy != null) {
            params.addAll(exprOrderBy.params);
        }
        if (this.exprLimit != null) {
            params.addAll(exprLimit.params);
        }
        return params.toArray();
    }

    /**
     * Creating the correct expression class for the ExpressionSpec
     *
     * @param s ExpressionSpec
     * @return The created expression
     */
    public ExpressionBase createExpression(ExpressionSpec s) {
        // Returns null when the spec's class is none of the nine clause types.
        if (s.expr.equals(SelectExpression.class)) {
            exprSelect = new SelectExpression();
            return exprSelect;
        } else if (s.expr.equals(FromExpression.class)) {
            exprFrom = new FromExpression();
            return exprFrom;
        } else if (s.expr.equals(JoinExpression.class)) {
            JoinExpression je = new JoinExpression();
            exprJoins.add(je);
            return je;
        } else if (s.expr.equals(WhereExpression.class)) {
            exprWhere = new WhereExpression();
            return exprWhere;
        } else if (s.expr.equals(GroupByExpression.class)) {
            exprGroupBy = new GroupByExpression();
            return exprGroupBy;
        } else if (s.expr.equals(HavingExpression.class)) {
            exprHaving = new HavingExpression();
            return exprHaving;
        } else if (s.expr.equals(WindowExpression.class)) {
            exprWindow = new WindowExpression();
            return exprWindow;
        } else if (s.expr.equals(OrderByExpression.class)) {
            exprOrderBy = new OrderByExpression();
            return exprOrderBy;
        } else if (s.expr.equals(LimitExpression.class)) {
            exprLimit = new LimitExpression();
            return exprLimit;
        }
        return null;
    }
    
    /**
     * Return the expression spec which starts at the current position
     * @param tokens the query tokens
     * @param p the current position in the tokens
     * @return the matching expression spec, or null if none starts here
     */
    public ExpressionSpec startExpression(List<String> tokens, int p) {
        // Specs are tried in list order, and the first one with a full keyword match wins.
        for (ExpressionSpec spec : this.exprSpecs) {
            int matchCount = spec.startExpression(tokens, p);
            if (matchCount > 0) {
                return spec;
            }
        }
        return null;
    }

    public static class ExpressionSpec {

        public Class expr = null;
        public String[] startKeywords;

        public ExpressionSpec() {
        }

        public ExpressionSpec(Class clazz, String[] keywords) {
            this.expr = clazz;
            this.startKeywords = keywords;
        }

        /**
         * Returns the word count of the first keyword that fully matches from pos, for example 2
         * for INNER JOIN, or -1 if none does. Comparison ignores case, and a keyword that runs
         * past the last token does not match.
         */
        public int startExpression(List<String> tokens, int pos) {
            // could be multiple keywords, such as "inner join" and "inner straight_join"
            // Check if all keywords match, separated by whitespace (multiple whitespace characters)
            for (String k : startKeywords) {
                String[] words = k.split(" +");
                int matchCount = 0;
                for (int x = 0; pos + x < tokens.size() &&  x < words.length; x++) {
                    String t = tokens.get(pos+x);
                    if (t.equalsIgnoreCase(words[x])) {
                        matchCount++;
                    } else {
                        break;
                    }
                }
                if (matchCount == words.length) {
                    return matchCount;
                }
            }
            return -1;
        }
    }

    public static class ExpressionBase {

        public List<Object> params = new ArrayList<>();
        /**
         * Tokens as read from the statement, start keywords first, in their original case.
         */
        public List<String> tokens = new ArrayList<>();

        public ExpressionBase() {
        }

        public void addToken(String t) {
            tokens.add(t);
        }

        /**
         * Joins the tokens with single spaces except before '(', so select, count, (, id, )
         * becomes select count( id ).
         */
        public String toSql() {
            StringBuilder b = new StringBuilder();
            for (int x = 0; x < tokens.size(); x++ ) {
                String tok = tokens.get(x);
                if (x > 0 && !("(".equals(tok))) {
                    b.append(" ");
                }
                b.append(tok);
            }
            return b.toString();
        }
    }

    public static class SelectExpression extends ExpressionBase {
    }
    public static class FromExpression extends ExpressionBase {
    }
    public static class JoinExpression extends ExpressionBase {
    }
    public static class WhereExpression extends ExpressionBase {

        /**
         * Conditions added through addWhere; each is written in parentheses and joined with AND
         * after any parsed condition.
         */
        public List<String> whereQueries = new ArrayList<>();

        public WhereExpression() {
        }

        public void addWhere(String sql, Object... params) {
            for (Object o : params) {
                this.params.add(o);
            }
            whereQueries.add(sql);
        }

        @Override
        public String toSql() {
            String sql = super.toSql();
            StringBuilder b = new StringBuilder();
            if (sql.length() > 0) {
                // There was an existing "WHERE" query. Wrap its condition in parentheses
                b.append(sql);
                // The base toSql puts a space after the first token, so the first six characters
                // are the WHERE keyword and its space, and the parenthesis goes right after them.
                // With parsed where bla = bluh and added x=y, the result is where (bla = bluh) AND
                // (x=y).
                b.insert("WHERE ".length(), "(");
                b.append(")");
            }
            for (int x = 0; x < whereQueries.size(); x++) {
                // With no parsed condition, the first added condition opens the clause with WHERE
                // instead of AND.
                if (x == 0 && b.length() == 0) {
                    b.append("WHERE ");
                } else {
                    b.append(" AND ");
                }
                b.append("(").append(whereQueries.get(x)).append(")");
            }
            return b.toString();
        }

    }
    public static class GroupByExpression extends ExpressionBase {
    }
    public static class HavingExpression extends ExpressionBase {
    }
    public static class WindowExpression extends ExpressionBase {
    }
    public static class OrderByExpression extends ExpressionBase {
    }
    public static class LimitExpression extends ExpressionBase {
    }
    /**
     * Parses a sample query with two params, adds a WHERE condition, then prints the JOIN
     * parameter count, which is 1, followed by the rebuilt SQL.
     */
    public static void main(String[] args) {
        String sql = 
				"""
select id, parent_gemeente_id, `key`, title
FROM edu2023_locatie
join x on x=y and x = ?
left join z on z=b
where bla = bluh
order by title
""";
        try {
            SelectSqlParser p = new SelectSqlParser();
            p.parseSql(sql, "blabla", "hoho");
            p.addWhere("x=y");
            System.out.println("size: " + p.exprJoins.get(0).params.size());
            
            // Check outputs sql expressions
            System.out.println("Test: " + p.toSql());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
