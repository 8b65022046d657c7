/*
 * Stores login sessions in base__web_session and resolves them from a client code of the form
 * "<web_session_id>.<session_code>". A session lasts expiry seconds counted from its timestamp;
 * updateTimestamp moves that start forward on use, and cleanupSessions deletes expired rows and
 * any row idle for more than 30 days. An expiry of -1 is never expired by the
 * timestamp-plus-expiry rule. getLocalAdminSession keeps one "local" session for user 1, creating
 * it when none remains after cleanup.
 */
package itx.erp.base.service;

import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.util.CryptUtil;
import belnorix.util.DateUtil;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;

public class WebSessionService extends ErpServiceBase {

    public static final int EXPIRY_1_WEEK = 604800; // 60*60*24*7
    public static final int EXPIRY_1_MONTH = 2678400; // 60*60*24*31

    public QueryResult<WebSession> searchSession(Map<String, Object> opts)
            throws SQLException {

        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__web_session");
        b.addLeftJoin("base__user",
                "base__user.user_id = base__web_session.user_id");

        b.addSelectField("base__web_session", "web_session_id");
        b.addSelectField("base__web_session", "user_id");
        b.addSelectField("base__web_session", "expiry");
        b.addSelectField("base__web_session", "timestamp");
        b.addSelectField("base__user", "username");

        // The q option is matched as a substring of the joined username; sessions with no matching
        // user row have a null username.
        if (MapUtil.hasProperty(opts, "q")) {
            b.addWhere("username LIKE ?", "%" + opts.get("q").toString() + "%");
        }

        b.setRawOrderBy("timestamp desc");

        ResultSet rs = b.queryResultSet();
        QueryResult<WebSession> t = new QueryResult<WebSession>();
        t.fill(WebSession.class, rs, opts);
        return t;
    }

    public WebSession readSessionById(Integer webSessionId) throws SQLException,
            JTBException {
        return super.queryToObject(WebSession.class,
                "select * from base__web_session where web_session_id = ?",
                webSessionId);
    }

    /**
     * The code must split on dots into exactly two parts: "12.abc" looks up id 12 with code "abc",
     * while "12.a.b" or "12" returns null at once. Both the id and the code must match the same
     * row.
     */
    public WebSession readSession(String code) throws SQLException,
            JTBException {
        if (code == null)
            return null;

        String[] tokens = code.split("\\.");
        if (tokens.length != 2)
            return null;

        Integer webSessionId = NumberUtil.tryParseInt(tokens[0]);
        String webSessionCode = tokens[1];

        return super
                .queryToObject(
                        WebSession.class,
                        "select * from base__web_session where web_session_id = ? and session_code = ?",
                        webSessionId, webSessionCode);
    }

    /**
     * The first delete ignores expiry, so a row whose timestamp is over 30 days old is removed
     * even when expiry is -1. The second removes rows past timestamp+expiry: timestamp 1000 with
     * expiry 43200 is deleted once now exceeds 44200.
     */
    public void cleanupSessions() throws IOException, SQLException {
        int t = DateUtil.unixTimestamp().intValue() - 60 * 60 * 24 * 30; // 1 maand
        connection.query("delete from base__web_session where timestamp < ?",
                t);

        int now = DateUtil.unixTimestamp();
        connection
                .query("delete from base__web_session where timestamp+expiry < ? and expiry <> -1",
                        now);
    }

    public WebSession createSession(User user, Integer expiry)
            throws IOException, SQLException {
        return createSession(user, expiry, null);
    }

    public WebSession createSession(User user, Integer expiry, String note)
            throws IOException, SQLException {
        // Without an expiry a session lasts 12 hours, 43200 seconds.
        if (expiry == null)
            expiry = 60 * 60 * 12;
        WebSession s = new WebSession();
        s.setUserId(user.getUserId());
        s.setExpiry(expiry);
        s.setSessionCode(CryptUtil.randomHash());
        s.setTimestamp(DateUtil.unixTimestamp());
        s.setNote(note);

        connection
                .save("base__web_session", "web_session_id", s.getBaseStringMap());

        return s;
    }

    /**
     * Expiry is counted from timestamp, so refreshing it here extends the session by its full
     * expiry from now.
     */
    public void updateTimestamp(WebSession ws) throws IOException, SQLException {
        if (ws == null || ws.getWebSessionId() == null)
            return;
        int now = DateUtil.unixTimestamp();
        connection.query(
                "update base__web_session set timestamp = ? where web_session_id = ?",
                now, ws.getWebSessionId());
    }

    public void destroySession(Integer webSessionId) throws SQLException {
        if (webSessionId == null)
            return;
        connection.query("delete from base__web_session where web_session_id = ?",
                webSessionId);
    }

    public void destroySession(WebSession s) throws SQLException {
        if (s == null)
            return;
        connection.query("delete from base__web_session where web_session_id = ?",
                s.getWebSessionId());
    }

    public void destroySessionsForUser(Integer userId) throws SQLException {
        if (userId == null)
            return;
        connection.query("delete from base__web_session where user_id = ?",
                userId);
    }

    public WebSession getLocalAdminSession() throws IOException, SQLException,
            JTBException {

        // Cleanup runs first, so a local session idle for over 30 days is deleted and a new one
        // created below.
        cleanupSessions();
        WebSession ws = queryToObject(WebSession.class,
                "select * from base__web_session where user_id = 1 and session_type='local'");
        if (ws == null) {
            ws = new WebSession();
            ws.setUserId(1);
            // -1 exempts this session from the timestamp-plus-expiry cleanup.
            ws.setExpiry(-1);
            ws.setSessionCode(CryptUtil.randomHash());
            ws.setSessionType("local");
            ws.setTimestamp(DateUtil.unixTimestamp());
            connection
                    .save("base__web_session", "web_session_id", ws.getBaseStringMap());
        }
        return ws;
    }
}
