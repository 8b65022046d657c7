/*
 * Holds a license check result, its validity and message, together with the license code it was
 * checked for, so a cached result is reused only for that code.
 */
package belnorix.license;

public class LicenseResponse {

    public String licenseCode;
    public Boolean validLicense;
    public String message;

    public LicenseResponse(String licenseCode, Boolean validLicense, String message) {
        this.licenseCode = licenseCode;
        this.validLicense = validLicense;
        this.message = message;
    }


}
