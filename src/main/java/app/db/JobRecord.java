/*
 * Holds one job's values in a string array whose positions line up with the COLUMNS names, so an
 * insert can pair name i with value i. AppActivityHelper.insertJob walks both arrays together to
 * build one jobs row.
 */
package app.db;

/**
 * One row of the jobs table, its values in the order of COLUMNS (the table's order, without the
 * id and the columns that are filled later: custsignature, exported_job, exported_sig, riskTemplateid).
 */
public class JobRecord {
    /**
     * These 33 names run parallel to the constructor's array. A new column has to go in at the
     * same position in both places, or every later value lands under the wrong column name.
     */
    static final String[] COLUMNS = {"custcontact", "eid", "companyid", "companyname", "add1", "add2",
            "town", "county", "postcode", "tel", "mobile", "ref1", "ref2", "ref3", "ref4", "ref5",
            "ref6", "ref7", "ref8", "quotecomm", "jobcomm", "internalnotes", "mystatus",
            "appointmentdate", "sitename", "sitecontact", "jobsheetid", "custemail",
            "server_jobtable_id", "sigid", "sitenotes", "appSelectedCustID", "appSelectedSiteID"};

    /**
     * This is package-private, so only app.db code reads it. Any entry may be null, because the
     * constructor stores its arguments as given.
     */
    final String[] values;

    public JobRecord(String custcontact, String eid, String companyid, String companyname, String add1,
                     String add2, String town, String county, String postcode, String tel, String mobile,
                     String ref1, String ref2, String ref3, String ref4, String ref5, String ref6,
                     String ref7, String ref8, String quotecomm, String jobcomm, String internalnotes,
                     String mystatus, String appointmentdate, String sitename, String sitecontact,
                     String jobsheetid, String custemail, String serverJobtableId, String sigid,
                     String sitenotes, String appSelectedCustID, String appSelectedSiteID) {
        // The arguments are copied in parameter order, so serverJobtableId, at index 28, pairs
        // with "server_jobtable_id".
        values = new String[]{custcontact, eid, companyid, companyname, add1, add2, town, county,
                postcode, tel, mobile, ref1, ref2, ref3, ref4, ref5, ref6, ref7, ref8, quotecomm,
                jobcomm, internalnotes, mystatus, appointmentdate, sitename, sitecontact, jobsheetid,
                custemail, serverJobtableId, sigid, sitenotes, appSelectedCustID, appSelectedSiteID};
    }
}
