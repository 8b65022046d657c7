/*
 * Manages user accounts in base__user with their group links, user-level permissions, activity
 * records, a per-user log table and password-reset tokens. Saving or deleting a user writes an
 * Activity describing the change, then calls updateUserLog to bring base__user_log in line with
 * the current users. Reading a user loads the base row and then attaches its groups and
 * permissions with two more queries. Password reset takes two steps: resetPasswordMail stores a
 * token row with a random secret and mails a link that carries it, and doResetPassword later
 * checks that token through readPasswordResetBySec before it writes the new hashed password.
 */
package itx.erp.base.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.UserPermission;
import itx.erp.helper.ErpConfig;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.model.EmailTemplate;
import itx.erp.webmail.model.ResetPassword;
import itx.erp.webmail.service.EmailService;
import itx.erp.webmail.service.EmailTemplateService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.db.common.SqlConnection;
import belnorix.event.LookupChain;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.exception.RemoteApiException;
import belnorix.model.BaseStringMap;
import belnorix.util.CryptUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

import org.apache.commons.validator.EmailValidator;

public class UserService extends ErpServiceBase {

    /**
     * Fields that Activity.logChange, logNew and logDelete record for a user; the password is not
     * among them and is logged separately in saveUser.
     */
    final String[] userLogFields = new String[] { "activated", "userType",
            "username", "email", "firstname", "lastname", "userGroupNames" };

    protected ErpConfig appConfig;

    public ErpConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(ErpConfig appConfig) {
        this.appConfig = appConfig;
    }

    protected EmailService emailService;

    public EmailService getEmailService() {
        return emailService;
    }

    public void setEmailService(EmailService emailService) {
        this.emailService = emailService;
    }

    protected EmailTemplateService emailTemplateService;

    public EmailTemplateService getEmailTemplateService() {
        return emailTemplateService;
    }

    public void setEmailTemplateService(
            EmailTemplateService emailTemplateService) {
        this.emailTemplateService = emailTemplateService;
    }

    /**
     * Writes the user row, its group links and its permissions, then records an Activity and
     * refreshes the user log. loggedIn_userId is the acting user and may be null, in which case
     * the Activity gets no user id.
     */
    public void saveUser(User u, Integer loggedIn_userId) throws IOException,
            SQLException {
        // The stored state is read before saving so the Activity can compare old and new values; a
        // null id means a new user and leads to the "user-created" branch.
        User old_user = null;
        if (u.getUserId() != null) {
            old_user = readUser(u.getUserId());
        }

        connection.save("base__user", "user_id", u);
        // Group links and permission rows use the user id as read from u after the save.
        connection.saveMTM("base__user_group_link", "user_id", u.getUserId(),
                "user_group_id", u.getGroup());

        // Keeps one permission row per (user, ref_object): an existing row's id is copied onto the
        // permission so the save writes to that row instead of adding a second.
        for (UserPermission up : u.getPermissions()) {
            Integer upid = connection
                    .queryValue(
                            "select user_permission_id from base__user_permission where user_id = ? and ref_object = ?",
                            Integer.class, u.getUserId(), up.getRefObject());

            if (upid != null) {
                up.setUserPermissionId(upid);
            }
            up.setUserId(u.getUserId());
            connection.save("base__user_permission", "user_permission_id", up);
        }

        Activity a = new Activity();
        a.setRefObject(User.class.getName());
        a.setRefId(u.getUserId());
        if (loggedIn_userId != null)
            a.setUserId(loggedIn_userId);

        if (old_user != null) {
            a.setCode("user-updated");
            a.setShortDescription("User updated: " + u.getUsername());
            a.logChange(old_user, u, userLogFields);

            // Only the fact of a change is logged, with "?" and "changed" in place of the old and
            // new password values.
            if (u.getPassword() != null)
                a.addValue("password", "?", "changed");
        } else {
            a.setCode("user-created");
            a.setShortDescription("User created: " + u.getUsername());
            a.logNew(u, userLogFields);
        }
        saveActivity(a);

        updateUserLog();
    }

    /**
     * Matches usernames case-insensitively by lowercasing the input and the column, so "Admin"
     * finds "admin"; returns null for a null name or no match.
     */
    public User readUser(String username) throws SQLException {
        if (username == null)
            return null;

        Integer userId = connection
                .queryValue(
                        "select user_id from base__user where lower(username) = ?",
                        Integer.class, username.toLowerCase());

        if (userId != null) {
            return readUser(userId);
        }

        return null;
    }

    /**
     * A null or blank address returns an empty list without querying. Each matching id is loaded
     * through readUser(Integer), so the result carries groups and permissions at the cost of three
     * queries per user.
     */
    public List<User> readByEmail(String email) throws SQLException {
        if (email == null || email.trim().length() == 0)
            return new ArrayList<User>();

        List<BaseStringMap> recs = connection.queryList(
                "select user_id from base__user where lower(email) = ?",
                email.toLowerCase());

        List<User> result = new ArrayList<User>();
        for (BaseStringMap rec : recs) {
            User u = readUser(rec.getPropertyInt("user_id"));
            result.add(u);
        }

        return result;

    }

    /**
     * The password column is read here alone because readUser leaves it out of its select.
     */
    public String readPassword(Integer userId) throws SQLException {
        if (userId == null)
            return null;

        return connection.queryValue(
                "select password from base__user where user_id = ?",
                String.class, userId);
    }

    /**
     * Returns null when no row matches; the result set is closed on both paths. The returned User
     * has no password set, since that column is not selected.
     */
    public User readUser(Integer userId) throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user");
        b.addSelectField("user_id");
        b.addSelectField("username");
        b.addSelectField("user_type");
        b.addSelectField("email");
        b.addSelectField("firstname");
        b.addSelectField("lastname");
        b.addSelectField("activated");
        b.addSelectField("edited");
        b.addSelectField("created");

        b.addWhere("user_id = ?", userId);

        ResultSet rs = b.queryResultSet();
        if (!rs.next()) {
            rs.close();
            return null;
        }
        BaseStringMap bsm = SqlConnection.resultSet2StringMap(rs);
        rs.close();

        User u = new User();
        u.setBaseStringMap(bsm);

        List<UserGroup> ugs = readGroupsByUser(u.getUserId());
        u.setGroups(ugs);

        List<UserPermission> ups = readPermissionsByUser(u.getUserId());
        u.setPermissions(ups);

        return u;

    }

    /**
     * Returns only plain user-level permissions: rows tied to a group or to a specific ref_id are
     * filtered out.
     */
    public List<UserPermission> readPermissionsByUser(Integer userId)
            throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user_permission");
        b.addSelectField("user_permission_id");
        b.addSelectField("user_id");
        b.addSelectField("group_id");
        b.addSelectField("ref_object");
        b.addSelectField("ref_id");
        b.addSelectField("access_method");

        b.addWhere("base__user_permission.user_id = ?", userId);
        b.addWhere("base__user_permission.ref_id is null");
        b.addWhere("base__user_permission.group_id is null");

        ResultSet rs = b.queryResultSet();
        QueryResult<UserPermission> t = new QueryResult<UserPermission>();
        t.fill(UserPermission.class, rs);

        return t.getObjects();
    }

    /**
     * Groups are reached through base__user_group_link, so a user with no links gets an empty
     * list.
     */
    public List<UserGroup> readGroupsByUser(Integer userId) throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user_group");
        b.addJoin("base__user_group_link",
                "base__user_group_link.user_group_id = base__user_group.user_group_id",
                null);
        b.addSelectField("base__user_group", "user_group_id");
        b.addSelectField("group_name");
        b.addSelectField("edited");
        b.addSelectField("created");

        b.addWhere("base__user_group_link.user_id = ?", userId);

        ResultSet rs = b.queryResultSet();
        QueryResult<UserGroup> t = new QueryResult<UserGroup>();
        t.fill(UserGroup.class, rs);

        return t.getObjects();
    }

    public void deleteUser(User u, Integer loggedIn_userId) throws SQLException,
            InvalidStateException, IOException {

        // The user is reloaded by id, so the admin check and the logged values use the stored row
        // and not the fields the caller passed in.
        u = readUser(u.getUserId());
        if ("admin".equals(u.getUsername()))
            throw new InvalidStateException("Unable to delete admin");

        // Rows that refer to the user are removed before the base__user row itself, including web
        // sessions, which ends any logins the user has open.
        connection.query("delete from base__capability where user_id = ?",
                u.getUserId());
        connection.query(
                "delete from base__user_permission where user_id = ?",
                u.getUserId());
        connection.query(
                "delete from base__user_group_link where user_id = ?",
                u.getUserId());
        connection.query(
                "delete from base__web_session where user_id = ?",
                u.getUserId());
        connection.query("delete from base__user where user_id = ?",
                u.getUserId());

        Activity a = new Activity();
        a.setRefObject(User.class.getName());
        a.setRefId(u.getUserId());
        if (loggedIn_userId != null)
            a.setUserId(loggedIn_userId);

        a.setCode("user-deleted");
        a.setShortDescription("User deleted: " + u.getUsername());
        a.logDelete(u, userLogFields);
        saveActivity(a);

        updateUserLog();
    }

    /**
     * The "username" option is an exact match; "q" is matched as a substring of username, first
     * name, last name and email joined with spaces, so q "jan" matches a lastname "Jansen". opts
     * is also handed to QueryResult.fill.
     */
    public QueryResult<User> searchUsers(Map<String, Object> opts)
            throws SQLException {
        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("base__user");
        b.addSelectField("user_id");
        b.addSelectField("username");
        b.addSelectField("email");
        b.addSelectField("firstname");
        b.addSelectField("lastname");
        b.addSelectField("activated");
        b.addSelectField("edited");
        b.addSelectField("created");

        if (opts != null) {
            if (opts.containsKey("username")) {
                b.addWhere("username = ?", opts.get("username").toString());
            }
            if (!StringUtil.isEmpty((String) opts.get("q"))) {
                String q = (String) opts.get("q");
                b.addWhere(
                        "concat_ws(' ', username, firstname, lastname, email) LIKE ?",
                        "%" + q + "%");
            }
        }

        ResultSet rs = b.queryResultSet();
        QueryResult<User> t = new QueryResult<User>();
        t.fill(User.class, rs, opts);

        return t;

    }

    /**
     * Returns every base__user column for users linked to the given group.
     */
    public List<User> readByGroup(Integer userGroupId) throws SQLException,
            JTBException {
        String sql = "select u.* from base__user u "
                + "join base__user_group_link ugl on (u.user_id = ugl.user_id) "
                + "where ugl.user_group_id = ? ";
        return queryToList(User.class, sql, userGroupId);
    }

    /**
     * Any one of three rules makes a user an admin: user_type "admin", username "admin", or
     * user_id 1. An unknown id or a null id gives false.
     */
    public boolean isAdmin(Integer userId) throws SQLException {
        if (userId == null)
            return false;
        BaseStringMap rec = connection.queryBsm(
                "select * from base__user where user_id = ?", userId);
        if (rec == null)
            return false;

        if ("admin".equals(rec.getProperty("user_type")))
            return true;
        if ("admin".equals(rec.getProperty("username")))
            return true;
        if ("1".equals(rec.getProperty("user_id")))
            return true;

        return false;
    }

    /**
     * Falls back to a label built from the id, so id 7 with no row gives "user-7".
     */
    public String getUsername(Integer userId) throws SQLException {
        String n = connection.queryValue(
                "select username from base__user where user_id = ?",
                String.class, userId);
        if (n != null)
            return n;
        return "user-" + userId;
    }

    /**
     * Same fallback as getUsername, so group 3 with no row gives "group-3".
     */
    public String getGroupName(Integer userGroupId) throws SQLException {
        String n = connection.queryValue(
                "select group_name from base__user_group where user_group_id = ?",
                String.class, userGroupId);
        if (n != null)
            return n;
        return "group-" + userGroupId;
    }

    /**
     * Treats the input as both a username and an email and mails each match, returning the number
     * of mails sent; a user found by both lookups is mailed and counted twice.
     */
    public int resetPasswordMail(String usernameOrEmail, String requestIp)
            throws SQLException, IOException, JTBException, MessagingException,
            RemoteApiException {

        int resetCount = 0;

        User u = readUser(usernameOrEmail);
        if (u != null) {
            resetPasswordMail(u, requestIp);
            resetCount++;
        }

        List<User> users = readByEmail(usernameOrEmail);
        for (User u2 : users) {
            resetPasswordMail(u2, requestIp);
            resetCount++;
        }

        return resetCount;
    }

    /**
     * An invalid email address throws before anything is stored. The token row is saved before the
     * template lookup, so a missing RESET_PASSWORD template throws after the row exists.
     */
    public ResetPassword resetPasswordMail(User u, String requestIp)
            throws SQLException, IOException, JTBException, MessagingException,
            RemoteApiException {

        if (!EmailValidator.getInstance().isValid(u.getEmail()))
            throw new InvalidStateException("Invalid e-mailadres");

        ResetPassword p = new ResetPassword();
        p.setUserId(u.getUserId());
        p.setUsername(u.getUsername());
        p.setSecurityString(CryptUtil.randomHash());
        p.setRequestIp(requestIp);

        connection.save("webmail__reset_password", "reset_password_id", p);

        EmailTemplate rp = emailTemplateService.readByCode("RESET_PASSWORD");
        if (rp == null)
            throw new InvalidStateException("No reset e-mail template");

        String adminUrl = (String) LookupChain.getInstance().lookup(
                "adminUrl", "http://localhost:" + appConfig.getServerPort()
                        + "/");
        if (adminUrl == null)
            adminUrl = System.getProperty("erp.weburl");

        Map<String, String> vars = new HashMap<String, String>();
        // The sec value in this link is what readPasswordResetBySec and doResetPassword later
        // receive.
        vars.put("link",
                adminUrl + "resetpassword/?sec=" + p.getSecurityToken());

        EmailMessage m = rp.buildmessage(vars);
        m.addTo(u.getEmail(), u.getDisplayName());

        emailService.sendMail(m);
        return p;

    }

    public ResetPassword readPasswordResetBySec(String sec)
            throws SQLException, JTBException {
        // token format: <reset_password_id>.<securityString>
        if (sec == null || sec.indexOf('.') == -1)
            return null;
        // The id is the text before the first dot; for "42.abc" it is "42".
        Integer secid = NumberUtil.tryParseInt(sec.substring(0, sec
                .indexOf('.')));
        ResetPassword rp = queryToObject(ResetPassword.class,
                "select * from webmail__reset_password where reset_password_id = ?",
                secid);
        if (rp == null)
            return null;

        // The secret is everything after the first dot, so "42.a.b" gives the secret "a.b". A
        // stored null secret never matches.
        String str_secret = sec.substring(sec.indexOf('.') + 1);
        if (rp.getSecurityString() == null
                || !rp.getSecurityString().equals(str_secret))
            return null;

        return rp;
    }

    /**
     * Checks run in order: token lookup, minimum length (4 characters, so "abc" fails and "abcd"
     * passes), then any error the token reports. Only after all three pass is the token stamped
     * with the IP and time of use and the password written.
     */
    public User doResetPassword(String securityString, String newPassword,
            String requestIp) throws SQLException, JTBException {
        ResetPassword rp = readPasswordResetBySec(securityString);
        if (rp == null)
            throw new InvalidStateException("Invalid security token");

        if (newPassword == null || newPassword.length() < 4)
            throw new InvalidStateException("No valid password set");

        String err = rp.getTokenError();
        if (err != null) {
            throw new InvalidStateException(err);
        }

        User u = readUser(rp.getUserId());

        connection.query(
                "update webmail__reset_password set used_ip = ?, used = ? where reset_password_id = ?",
                requestIp, new Date(), rp.getResetPasswordId());

        // The stored value is whatever getPassword returns after setPasswordHashed, not the plain
        // text given.
        u.setPasswordHashed(newPassword);
        connection.query("update base__user set password = ? where user_id = ?",
                u.getPassword(), u.getUserId());

        return u;
    }

    /**
     * Brings base__user_log in line with base__user in two passes. Any exception is printed and
     * swallowed, so a failure here never fails the saveUser or deleteUser that called it.
     */
    public void updateUserLog() {
        try {

            // First pass: users with no log row yet get one with the current time as created.
            String sql1 = "select u.user_id "
                    + "from base__user u"
                    + " left join base__user_log ul on (u.user_id = ul.user_id) "
                    + "where ul.user_id is null";

            List<BaseStringMap> recs = connection.queryBsmList(sql1);
            for (BaseStringMap rec : recs) {
                connection
                        .query("insert into base__user_log (user_id, created) values (?, ?)",
                                rec.getPropertyInt("user_id"), new Date());
            }

            // Second pass: log rows whose user no longer exists and that are not yet marked
            // deleted get the current time as deleted; rows already marked are skipped, so the
            // first deletion time is kept.
            String sql2 = "select ul.user_id "
                    + "from base__user_log ul"
                    + " left join base__user u on (ul.user_id = u.user_id) "
                    + "where u.user_id is null and ul.deleted is null";

            recs = connection.queryBsmList(sql2);
            for (BaseStringMap rec : recs) {
                connection.query(
                        "update base__user_log set deleted = ? where user_id = ?",
                        new Date(), rec.getPropertyInt("user_id"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
