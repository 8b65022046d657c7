/*
 * Decides whether the application may be used: usage is allowed within thirty days of the app's
 * init time or when the license code is valid. checkLicense reuses a cached result for the same
 * code. Otherwise it posts the app's name, uid, license code, init time and version to a license
 * server and reads success, error, message, userMessage and allowUsage from the JSON answer.
 * Results stay in fields that getMessage, getUserMessage and validLicense expose after a check.
 */
package belnorix.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.SQLException;

import belnorix.app.DbAppConfig;
import belnorix.db.common.SqlConnection;
import belnorix.util.BooleanUtil;
import belnorix.util.CacheUtil;
import belnorix.util.RequestUrl;

public class LicenseHandler {

    protected String message;
    protected String userMessage;
    protected boolean allowUsage = false;
    /**
     * Null until a check runs, then true or false.
     */
    protected Boolean validLicense = null;
    protected SqlConnection connection;

    public LicenseHandler(SqlConnection connection) {
        this.connection = connection;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUserMessage() {
        return this.userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    /**
     * True only for a non-null message that holds something other than whitespace.
     */
    public boolean hasUserMessage() {
        return this.userMessage != null && this.userMessage.trim().length() > 0;
    }

    public Boolean validLicense() {
        return this.validLicense;
    }

    /**
     * Any exception, including one from reading the license code, is printed to standard error,
     * and usage is allowed.
     */
    public boolean allowUsage(DbAppConfig appConfig) {
        try {
            return this.allowUsage(appConfig, appConfig.getLicenseCode());
        } catch (Exception ex) {
            System.err.println("Error: LicenseHandler, " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
        return true;
    }

    public boolean allowUsage(DbAppConfig appConfig, String licenseCode) throws SQLException, IOException {
        this.allowUsage = false;
        // The trial window is 30 * 24 * 60 * 60 = 2,592,000 seconds. An app initialized ten days
        // ago has used 864,000 seconds and is allowed before the license check runs.
        long timeUsage = System.currentTimeMillis() - appConfig.getAppInitTime();
        long usageSeconds = timeUsage / 1000;
        if (usageSeconds < 30 * 24 * 60 * 60) {
            this.allowUsage = true;
        }

        // checkLicense may set allowUsage to false when the server says so, but a valid license
        // sets it back to true below. So the server's refusal holds only for an invalid license,
        // and a failed request sets allowUsage to true.
        this.checkLicense(appConfig, licenseCode);
        if (this.validLicense) {
            this.allowUsage = true;
        } else {
            this.message = "No license, please register. See www.registration.example";
        }

        return this.allowUsage;
    }

    public boolean checkLicense(DbAppConfig appConfig) throws SQLException {
        return this.checkLicense(appConfig, appConfig.getLicenseCode());
    }

    public boolean checkLicense(DbAppConfig appConfig, String licenseCode) {
        this.validLicense = false;

        LicenseResponse lr_cache = (LicenseResponse) CacheUtil.getCache("licenseResponse");
        // A cached answer counts only for the same license code; it restores validity and message
        // but not userMessage or the server's allowUsage.
        if (lr_cache != null && lr_cache.licenseCode != null && lr_cache.licenseCode.equals(licenseCode)) {
            this.validLicense = lr_cache.validLicense;
            this.message = lr_cache.message;
            return lr_cache.validLicense;
        }


        try {

            appConfig.getAppName();
            String uid = appConfig.getAppUid();
            RequestUrl u = new RequestUrl("https://gateway.example/license/");
            u.setRequestParam("appName", appConfig.getAppName());
            u.setRequestParam("uid", uid);
            u.setRequestParam("licenseCode", licenseCode);
            u.setRequestParam("appInitTime", Long.toString(appConfig.getAppInitTime()));
            u.setRequestParam("appVersion", Integer.toString(appConfig.getAppVersion()));

            u.post();

            ObjectMapper om = new ObjectMapper();

            JsonNode jn = om.readTree(u.getResponseData());

            // When neither success nor error is true, the license stays invalid and the previous
            // message is kept.
            if (jn.get("success").asBoolean()) {
                this.validLicense = true;
                if (jn.has("message")) {
                    this.message = jn.get("message").asText();
                } else {
                    this.message = "OK";
                }
            } else if (jn.get("error").asBoolean()) {
                this.validLicense = false;
                this.message = jn.get("message").asText();
            }
            if (jn.has("userMessage")) {
                this.userMessage = jn.get("userMessage").asText();
            }
            // The value is read as text and tested with BooleanUtil.isFalse.
            if (jn.has("allowUsage") && BooleanUtil.isFalse(jn.get("allowUsage").asText())) {
                //the server may disallow usage
                this.allowUsage = false;
            }

            LicenseResponse lr = new LicenseResponse(licenseCode, this.validLicense, this.message);
            // Only validity and message are cached, under a fixed key shared by all handlers.
            CacheUtil.setCache("licenseResponse", lr, 3600);


        } catch (Exception ex) {
            // Any failure in the request or parsing marks the license invalid but allows usage,
            // and nothing is cached.
            ex.printStackTrace();
            this.message = "Error: " + ex.getMessage();
            this.allowUsage = true;
            this.validLicense = false;
            return false;
        }

        return this.validLicense;
    }

    public static void main(String[] args) {

    }
}
