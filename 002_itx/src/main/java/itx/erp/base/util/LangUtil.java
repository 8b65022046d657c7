/*
 * Holds a single shared dictionary from English UI phrases and dotted status or field keys to
 * Dutch text, and translates a key by looking it up. getInstance creates the one instance on first
 * use and fills its map through initNl; every later call returns that same object. t returns the
 * Dutch value when the key is present and otherwise hands the key back unchanged, so untranslated
 * text still displays. The map is a ConcurrentHashMap shared by every caller, and getLang exposes
 * it directly. An instance built with new instead of getInstance has a null map until initNl runs,
 * and calling t on it would throw a NullPointerException.
 */
package itx.erp.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LangUtil {

    /**
     * Stays null until the first getInstance call and is then the one instance returned to every
     * caller; being static, it is shared by all users of this class within its class loader.
     */
    protected static LangUtil instance = null;
    /**
     * Null until initNl assigns it. Keys are either literal English phrases or prefix.value keys
     * such as "contract_status.active", which callers build from a category and a stored value.
     */
    protected Map<String, String> lang;

    /**
     * Returns the live map itself, not a copy, so any entry added or replaced through it changes
     * what t returns for every caller.
     */
    public Map<String, String> getLang() {
        return lang;
    }

    /**
     * Falls back to the key itself when no entry exists: t("Save") gives "Opslaan", while
     * t("Unknown") gives "Unknown". A null key makes ConcurrentHashMap.containsKey throw a
     * NullPointerException rather than being returned.
     */
    public String t(String k) {
        String s = k;
        // The lookup is exact and case-sensitive, so "Done" and "done" need separate entries, and
        // a key with extra spaces falls through to the untranslated key.
        if (lang.containsKey(k)) {
            s = lang.get(k);
        }
        return s;
    }

    /**
     * Replaces any existing map with a new ConcurrentHashMap and refills it. getInstance runs it
     * once, right after construction. Values must be non-null because ConcurrentHashMap rejects
     * null values. A later put with a key already in the map overwrites the earlier value.
     */
    protected void initNl() {
        lang = new ConcurrentHashMap<>();
        // Login failure messages, keyed by the exact English sentence the caller passes in.
        lang.put("User not found", "Gebruiker niet gevonden");
        lang.put("Invalid password", "Ongeldig wachtwoord");

        // Keys are "customer_type." followed by the stored customer type value, e.g.
        // "customer_type.business" gives "Zakelijk".
        lang.put("customer_type.personal", "Prive");
        lang.put("customer_type.business", "Zakelijk");

        lang.put("Add Contract", "Contract toevoegen");
        // One entry per contract status value, looked up as "contract_status." plus the status,
        // e.g. "contract_status.expiring" gives "Aflopend".
        lang.put("contract_status.open", "Open");
        lang.put("contract_status.negotiation", "In onderhandeling");
        lang.put("contract_status.reviewal", "Ter beoordeling");
        lang.put("contract_status.accepted", "Geaccepteerd");
        lang.put("contract_status.active", "Actief");
        lang.put("contract_status.expiring", "Aflopend");
        lang.put("contract_status.terminated", "Beeindigd");

        lang.put("Make your choice", "Maak uw keuze");

        lang.put("Changes saved", "Wijzigingen opgeslagen");
        lang.put("Reset selection", "Reset keuze");
        lang.put("Name", "Naam");
        lang.put("Delete", "Verwijder");
        lang.put("Cancel", "Annuleer");
        lang.put("Save", "Opslaan");
        lang.put("Start date", "Start datum");
        lang.put("End date", "Eind datum");
        lang.put("Days shown", "Dagen getoond");

        lang.put("Yes", "Ja");
        lang.put("No", "Nee");

        lang.put("Date", "Datum");
        lang.put("Search...", "Zoek...");
        lang.put("Edited", "Bewerkt");
        lang.put("Created", "Aangemaakt");
        lang.put("Timestamp", "Tijdstip");
        lang.put("Last edited", "Laatst bewerkt");
        lang.put("Created by", "Aangemaakt door");

        lang.put("From", "Van");
        lang.put("Till", "Tot");

        lang.put("Username", "Gebruikersnaam");
        lang.put("Active", "Actief");
        lang.put("Username or e-mail", "Gebruikersnaam of e-mail");
        lang.put("Username, ...", "Gebruikersnaam, ...");

        lang.put("User sessions", "Gebruiker sessies");

        lang.put("No e-mailadres configured", "Geen e-mailadres geconfigureerd");
        lang.put("No results found", "Geen resultaten gevonden");

        lang.put("Contracts", "Contracten");
        lang.put("Permissions", "Rechten");
        lang.put("user", "Gebruiker");
        lang.put("group", "Groep");

        // Lowercase status words sit beside capitalised phrases like "Done" because lookups are
        // case-sensitive. A raw status value and a display label therefore each need their own
        // entry.
        lang.put("open", "Open");
        lang.put("inprogress", "In behandeling");
        lang.put("done", "Voltooid");
        lang.put("inactive", "In-actief");
        lang.put("active", "Actief");
        lang.put("In progress", "In behandeling");
        lang.put("Done", "Voltooid");
        lang.put("Cancelled", "Geannuleerd");
        lang.put("cancelled", "Geannuleerd");
        lang.put("Default selected", "Standaard gekozen");

        lang.put("Weekly", "Wekelijks");
        lang.put("Monthly", "Maandelijks");
        lang.put("Yearly", "Jaarlijks");

        // Singular and plural unit words are separate keys. A caller choosing between "day" and
        // "days" gets "dag" or "dagen"; the chosen form itself is not derived here.
        lang.put("day", "dag");
        lang.put("week", "week");
        lang.put("month", "maand");
        lang.put("year", "jaar");
        lang.put("days", "dagen");
        lang.put("weeks", "weken");
        lang.put("months", "maanden");
        lang.put("years", "jaren");

        // Sunday is stored under both "dayno.0" and "dayno.7", so numbering that counts Sunday as
        // 0 and numbering that runs Monday=1 to Sunday=7 both resolve to "zondag". Any other
        // number falls through and returns the key.
        lang.put("dayno.1", "maandag");
        lang.put("dayno.2", "dinsdag");
        lang.put("dayno.3", "woensdag");
        lang.put("dayno.4", "donderdag");
        lang.put("dayno.5", "vrijdag");
        lang.put("dayno.6", "zaterdag");
        lang.put("dayno.7", "zondag");
        lang.put("dayno.0", "zondag");
        
        // Same numbering as the full day names, with two-letter abbreviations; both "daynoshort.0"
        // and "daynoshort.7" give "zo".
        lang.put("daynoshort.1", "ma");
        lang.put("daynoshort.2", "di");
        lang.put("daynoshort.3", "wo");
        lang.put("daynoshort.4", "do");
        lang.put("daynoshort.5", "vr");
        lang.put("daynoshort.6", "za");
        lang.put("daynoshort.7", "zo");
        lang.put("daynoshort.0", "zo");

        // Months 1 to 9 exist both unpadded and zero-padded, so "month.3" and "month.03" both give
        // "Maart". Months 10 to 12 have only the two-digit form. A key such as "month.003" or
        // "month.13" is not present and comes back untranslated.
        lang.put("month.1", "Januari");
        lang.put("month.01", "Januari");
        lang.put("month.2", "Februari");
        lang.put("month.02", "Februari");
        lang.put("month.3", "Maart");
        lang.put("month.03", "Maart");
        lang.put("month.4", "April");
        lang.put("month.04", "April");
        lang.put("month.5", "Mei");
        lang.put("month.05", "Mei");
        lang.put("month.6", "Juni");
        lang.put("month.06", "Juni");
        lang.put("month.7", "Juli");
        lang.put("month.07", "Juli");
        lang.put("month.8", "Augustus");
        lang.put("month.08", "Augustus");
        lang.put("month.9", "September");
        lang.put("month.09", "September");
        lang.put("month.10", "Oktober");
        lang.put("month.11", "November");
        lang.put("month.12", "December");

        // Same padded and unpadded scheme as the full month names; September is abbreviated to
        // four letters, "Sept", unlike the other three-letter forms.
        lang.put("monthshort.1", "Jan");
        lang.put("monthshort.01", "Jan");
        lang.put("monthshort.2", "Feb");
        lang.put("monthshort.02", "Feb");
        lang.put("monthshort.3", "Mrt");
        lang.put("monthshort.03", "Mrt");
        lang.put("monthshort.4", "Apr");
        lang.put("monthshort.04", "Apr");
        lang.put("monthshort.5", "Mei");
        lang.put("monthshort.05", "Mei");
        lang.put("monthshort.6", "Jun");
        lang.put("monthshort.06", "Jun");
        lang.put("monthshort.7", "Jul");
        lang.put("monthshort.07", "Jul");
        lang.put("monthshort.8", "Aug");
        lang.put("monthshort.08", "Aug");
        lang.put("monthshort.9", "Sept");
        lang.put("monthshort.09", "Sept");
        lang.put("monthshort.10", "Okt");
        lang.put("monthshort.11", "Nov");
        lang.put("monthshort.12", "Dec");

        // Notice moments are keyed by the stored moment value after "noticeMoment.", e.g.
        // "noticeMoment.before_end" gives "Voor einddatum contract".
        lang.put("noticeMoment.on_date", "Op datum");
        lang.put("noticeMoment.since_date_recurrent", "Terugkerend vanaf");
        lang.put("noticeMoment.after_start", "Na start contract");
        lang.put("noticeMoment.before_start", "Voor start contract");
        lang.put("noticeMoment.after_renewal", "Na verlenging contract");
        lang.put("noticeMoment.before_renewal", "Voor verlenging contract");
        lang.put("noticeMoment.before_end", "Voor einddatum contract");
        lang.put("noticeMoment.after_end", "Na einddatum contract");

        lang.put("Delete group", "Verwijder groep");
        lang.put("Are you sure to delete this group?", "Weet je zeker dat je deze groep wilt verwijderen?");

        lang.put("Reset Password Mail", "Reset Wachtwoord E-mail");
        lang.put("Reset Password", "Reset Wachtwoord");
        lang.put("Reset password", "Reset wachtwoord");
        lang.put("Change password", "Wachtwoord wijzigen");
        lang.put("New password", "Nieuw wachtwoord");
        lang.put("Send reset password mail", "Verstuur reset wachtwoord mail");
        lang.put("Are you sure to send this user a reset password mail?", "Weet je zeker dat je de reset-wachtwoord mail wilt versturen?");

        //Activity
        lang.put("activity.customerType", "Klanttype");
        // "activity." keys name record fields, grouped by the sub-collection they belong to
        // (addresses, emails, phones). A field with no entry is shown as its raw
        // "activity.<field>" key.
        lang.put("activity.customerName", "Klantnaam");
        lang.put("activity.contactPerson", "Contactpersoon");
        lang.put("activity.cocNumber", "Kvk nummer");
        lang.put("activity.vatNumber", "Btw nummer");
        lang.put("activity.iban", "IBAN");
        lang.put("activity.bic", "BIC");
        lang.put("activity.note", "Notitie");
        lang.put("activity.addresses.street", "Straat");
        lang.put("activity.addresses.streetNo", "Straat nr");
        lang.put("activity.addresses.zipcode", "Postcode");
        lang.put("activity.addresses.city", "Plaats");
        lang.put("activity.addresses.country", "Land");
        lang.put("activity.emails.emailAddress", "E-mailadres");
        lang.put("activity.emails.description", "E-mailadres omschrijving");
        lang.put("activity.phones.phonenr", "Telefoonnr");
        lang.put("activity.phones.description", "Telefoonnr omschrijving");
        lang.put("activity.permissionDescriptions", "Permissies");

        //Contracts
        lang.put("No customer selected", "Geen relatie geselecteerd");
        // Contract field labels share the "activity." prefix with the customer fields above. They
        // are distinct keys, so neither set overwrites the other.
        lang.put("activity.contractTypeName", "Contract type");
        lang.put("activity.customerId", "Klant #");
        lang.put("activity.name", "Naam");
        lang.put("activity.amountDescription", "Contractwaarde");
        lang.put("activity.startDate", "Start datum");
        lang.put("activity.endDate", "Eind datum");
        lang.put("activity.timeNotice", "Opzegtermijn #");
        lang.put("activity.timeNoticeUnit", "Opzegtermijn");
        lang.put("activity.renewPeriod", "Verlengperiode #");
        lang.put("activity.renewUnit", "Verlengperiode");
        lang.put("activity.autoRenew", "Automatisch verlengen");
        lang.put("activity.status", "Status");

        // Separate price and amount labels exist for the excl_vat and incl_vat variants, chosen by
        // appending the variant to "priceLabel." or "amountLabel.".
        lang.put("priceLabel.excl_vat", "Prijs excl. btw");
        lang.put("priceLabel.incl_vat", "Prijs incl. btw");
        lang.put("amountLabel.excl_vat", "Bedrag excl. btw");
        lang.put("amountLabel.incl_vat", "Bedrag incl. btw");

        // This key is the prefix alone with nothing after the dot. It is matched when a caller
        // appends no pricing method name to "pricingmethod.", and then gives "Los".
        lang.put("pricingmethod.", "Los");
        lang.put("pricingmethod.fixed", "Vast");
        lang.put("pricingmethod.hour", "Uur");
        lang.put("pricingmethod.week", "Week");
        lang.put("pricingmethod.month", "Maand");
        lang.put("pricingmethod.slotplan", "Slot");
        lang.put("pricingmethod.dayprice", "Dagprijs");

        // Offer status values include hyphenated forms such as "not-approved", and the key must
        // match that spelling exactly.
        lang.put("offerStatus.open", "Open");
        lang.put("offerStatus.sent", "Verstuurd");
        lang.put("offerStatus.approved", "Akkoord");
        lang.put("offerStatus.not-approved", "Niet akkoord");
        lang.put("offerStatus.partially-approved", "Gedeeltelijk akkoord");
        lang.put("offerStatus.cancelled", "Geannuleerd");

        // Bare lowercase field names, separate from the capitalised phrases "Name" and
        // "Description" further down.
        lang.put("customerName", "Klant naam");
        lang.put("name", "Naam");
        lang.put("endDate", "Einddatum");
        lang.put("taskDate", "Taakdatum");
        lang.put("description", "Omschrijving");

        lang.put("Permission denied", "Toegang geweigerd");
        lang.put("No permission to open contract", "Geen rechten om het contract te openen");

        lang.put("Description", "Omschrijving");
        lang.put("Long description", "Lange omschrijving");
        lang.put("Rental", "Verhuur");
        lang.put("Add contract", "Contract toevoegen");
        lang.put("Customer name", "Klant naam");
        lang.put("Article name", "Artikel naam");
        lang.put("Period", "Periode");
        lang.put("Recurrent", "Terugkerend");

        lang.put("Price", "Prijs");
        lang.put("Price excl.", "Prijs excl.");
        lang.put("Price incl.", "Prijs incl.");
        lang.put("Pricing method", "Prijsmethode");
        lang.put("No articles selected", "Geen artikelen gekozen");
        lang.put("End", "Einde");
        lang.put("Renewal period", "Verleng periode");
        lang.put("Create offer", "Offerte aanmaken");
        lang.put("Create contract", "Contract aanmaken");
        lang.put("Add article", "Artikel toevoegen");
        lang.put("Add price line", "Prijsregel toevoegen");
        lang.put("Order created", "Order aangemaakt");
        lang.put("Invoice created", "Factuur aangemaakt");

        lang.put("Files", "Bestanden");
        lang.put("No attachments", "Geen bijlages");
        lang.put("View e-mail", "Bekijk e-mail");

        lang.put("Customer", "Klant");
        lang.put("To", "Aan");
        lang.put("Subject", "Onderwerp");

        // E-mail status and recipient type entries, each keyed by its stored value after the
        // prefix.
        lang.put("emailStatus.new", "Nieuw");
        lang.put("emailStatus.draft", "Concept");
        lang.put("emailStatus.sent", "Verzonden");
        lang.put("emailToType.to", "Aan");
        lang.put("emailToType.cc", "Cc");
        lang.put("emailToType.bcc", "Bcc");

        //emailtemplate
        lang.put("Template name", "Template naam");
        lang.put("From name", "Afzender naam");
        lang.put("From email", "Afzender emailadres");
        lang.put("Rental contracts", "Huur contracten");
        lang.put("Notice period", "Opzegtermijn");
        lang.put("Amount", "Aantal");
        lang.put("Vat", "Btw");

        //Permissions
        lang.put("accessMethod.read", "Lezen");
        lang.put("accessMethod.write", "Schrijven");
        // The value contains a non-ASCII character (ë), so it relies on the source file being
        // compiled with a matching character encoding.
        lang.put("Inherited permissions", "Geërfde rechten");

        //rental
        lang.put("Day price", "Dagprijs");
        lang.put("Add price rule", "Prijsregel toevoegen");
        lang.put("Per night", "Per nacht");
        lang.put("Per day", "Per dag");
        lang.put("Fixed", "Vast");
        lang.put("Time-moment", "Tijdstip");

        //Forms
        lang.put("Forms", "Formulieren");
        lang.put("Form name", "Formulier naam");
        lang.put("Form deleted", "Formulier verwijderd");
        lang.put("Add a widget", "Voeg een widget toe");
        lang.put("Description...", "Omschrijving...");
        lang.put("Placeholder description", "Placeholder omschrijving");
        lang.put("Placeholder hours", "Placeholder uren");
        lang.put("Placeholder amount", "Placeholder bedrag");
        lang.put("Are you sure to delete this hour?", "Weet je zeker dat je dit uur wilt verwijderen?");
        lang.put("Note", "Notitie");

        lang.put("Hours", "Uren");
        lang.put("Hour", "Uur");
        lang.put("hour", "uur");
        lang.put("Hours (label)", "Uren (label)");
        lang.put("Amount money", "Bedrag");
        lang.put("Amount money (label)", "Bedrag (label)");
        lang.put("Numbers", "Aantallen");
        lang.put("Numbers (label)", "Aantallen (label)");
        lang.put("Checkbox...", "Selectie vakje...");
        lang.put("Note...", "Notitie...");
        lang.put("Money amount...", "Bedrag...");
        lang.put("Numbers...", "Aantallen...");
        lang.put("Hours...", "Uren...");

        lang.put("Work orders", "Werkbonnen");
        lang.put("Work order list", "Werkbonnen overzicht");
        lang.put("Add work order", "Werkbon toevoegen");
        lang.put("Edit work order", "Bewerk werkbon");
        lang.put("Leads / actions", "Leads / Acties");
        lang.put("Add feedback", "Lead / Actie Toevoegen");
        lang.put("Edit feedback", "Lead / Actie Bewerken");
        // Java string concatenation turns a null value into the text "null". A caller building
        // "feedbacktype." + null therefore gets "feedbacktype.null", which gives "?" instead of
        // the raw key.
        lang.put("feedbacktype.lead", "Lead");
        lang.put("feedbacktype.action", "Actie");
        lang.put("feedbacktype.reminder", "Reminder");
        lang.put("feedbacktype.note", "Note");
        lang.put("feedbacktype.null", "?");
        lang.put("Action", "Actie");

        // Several widget types map to the same short word, e.g. both "SFHourWidget" and
        // "SFHourLabelWidget" give "Uur". The text after "widgetType.description." must match the
        // widget type name exactly.
        lang.put("widgetType.description.WorkHour", "Uur");
        lang.put("widgetType.description.SFHourWidget", "Uur");
        lang.put("widgetType.description.SFHourLabelWidget", "Uur");
        lang.put("widgetType.description.SFNumberWidget", "Aantal");
        lang.put("widgetType.description.SFNumberLabelWidget", "Aantal");
        lang.put("widgetType.description.SFMoneyWidget", "Bedrag");
        lang.put("widgetType.description.SFMoneyLabelWidget", "Bedrag");

        lang.put("Relation", "Relatie");
        lang.put("Relation name", "Relatie naam");
        lang.put("User", "Gebruiker");

        // The value begins with six tab characters before "Van - Tot", and t returns them
        // unchanged to the caller along with the text.
        lang.put("From to", "\t\t\t\t\t\tVan - Tot");
        lang.put("Duration", "Duur");
        lang.put("Start time", "Start tijd");
        lang.put("End time", "Eind tijd");
        lang.put("Add hour", "Uur toevoegen");
        lang.put("Edit hour", "Uur bewerken");
        lang.put("Are you sure to delete this work order?", "Weet je zeker dat je deze werkbon wilt verwijderen?");
        lang.put("Work order deleted", "Werkbon verwijderd");
        lang.put("End time before start time", "Eindtijd ligt voor starttijd");
        lang.put("Add work hour", "Uur toevoegen");
        lang.put("Add lead / action", "Lead / actie toevoegen");

        lang.put("Reporting", "Rapportages");
        lang.put("Work report", "Werk rapportage");
        lang.put("Report status", "Rapport status");
        lang.put("No status selected", "Geen status gekozen");
        // Report status keys add "processed" (Verwerkt), a value not among the plain lowercase
        // status words above.
        lang.put("reportStatus.open", "Open");
        lang.put("reportStatus.inprogress", "In behandeling");
        lang.put("reportStatus.processed", "Verwerkt");
        lang.put("Mail link App", "Verstuur Link App");
        lang.put("Send mail", "Verstuur mail");
        lang.put("Send mail with link to sign on directly to the Report2base App", "Verstuur e-mail met link om direct aan te melden bij de Report2base App");
        lang.put("Mail sent", "Mail verstuurd");
    }

    /**
     * Synchronized, so two threads making the first call cannot both create an instance. Every
     * call takes the lock, including calls after the instance exists.
     */
    public static synchronized LangUtil getInstance() {
        // True only on the first call; afterwards the stored instance is returned without
        // rebuilding the map.
        if (instance == null) {
            instance = new LangUtil();
            // Must run before the instance is handed out. Without it lang stays null and t throws.
            // Callers that arrive meanwhile wait on the lock, so none sees the empty instance.
            instance.initNl();
        }
        return instance;
    }

}
