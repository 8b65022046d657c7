/*
 * Reads the table name and column definitions out of a CREATE TABLE statement. parseSql tokenizes
 * with the inherited parse and drops whitespace tokens, then walks the tokens while tracking
 * parenthesis depth. The name is the token after CREATE TABLE. Each comma at depth 1, or the final
 * closing parenthesis, ends one definition, which becomes an SqlColumn or, for a PRIMARY KEY line,
 * marks an earlier column. getTableName, getColumns and getColumnByName read what the last
 * parseSql left; columns is null until the first call.
 */
package belnorix.db.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import belnorix.db.sql.SqlColumn;

/**
 * Parse the table name and columns of a create table sql query
 *
 */
public class CreateSqlParser extends BaseTokenizer {

    protected String tableName;
    /**
     * Filled in definition order; a PRIMARY KEY line sets the flag on an entry already in the list
     * rather than adding one.
     */
    protected List<SqlColumn> columns;

    public CreateSqlParser() {
    }

    public String getTableName() {
        return tableName;
    }

    public List<SqlColumn> getColumns() {
        return columns;
    }

    /**
     * Case-insensitive linear search that returns null when no column matches; it needs parseSql
     * to have run, as columns is null until then.
     */
    public SqlColumn getColumnByName(String name) {
        for (SqlColumn c : columns) {
            if (name.equalsIgnoreCase(c.name)) {
                return c;
            }
        }
        return null;
    }

    public void parseSql(String sql) throws IOException {

        parse(sql);
        removeWhiteTokens();

        columns = new ArrayList<>();

        // Depth of the parentheses seen so far; column definitions sit at depth 1 and type
        // arguments such as (255) at depth 2.
        int parCount = 0;
        // Holds the tokens of one column definition, trailing comma included; no definition has
        // more tokens than the statement.
        String[] columnData = new String[tokens.size()];
        int columnDataCount = 0;
        boolean inCreateStatement = false;

        // Starts at 1 so that each step can compare the current token with the one before it.
        for (int x = 1; x < tokens.size(); x++) {
            String tprev = tokens.get(x-1);
            String tcur = tokens.get(x);
            if ("(".equals(tcur)) {
                parCount++;
                // The first parenthesis opens the definition list; it is skipped so that it never
                // lands in columnData.
                if (parCount == 1) {
                    inCreateStatement = true;
                    continue;
                }
            }
            if (")".equals(tcur)) {
                parCount--;
            }
            // At depth 0 the token after CREATE TABLE is the table name with its quoting stripped,
            // so `contracts__contract` gives contracts__contract.
            if (parCount == 0 && "create".equalsIgnoreCase(tprev) && "table".equalsIgnoreCase(tcur)) {
                // we have found the table name
                tableName = removeBackticks(tokens.get(x + 1));
            }
            // Every token inside the list is collected, nested parentheses and the separating
            // comma included; the last closing parenthesis is not, because depth is already back
            // to 0 there.
            if (parCount >= 1) {
                columnData[columnDataCount++] = tcur;
            }
            // parcount 0 is ")" -- end of statement
            if ((columnDataCount > 0 && parCount == 1 && ",".equals(tcur)) || (parCount == 0 && ")".equals(tcur))) {
                // parse columndata
                // Case: `contract_id` int NOT NULL AUTO_INCREMENT,
                String pos1 = columnData[0];
                // The tokens are PRIMARY, KEY, (, `contract_id` and ), so the name is at index 3;
                // only that first name is used, and the match with an earlier column is
                // case-sensitive.
                if ("primary".equalsIgnoreCase(pos1)) {
                    // "PRIMARY KEY (`contract_id`)"
                    String colName = removeBackticks(columnData[3]);
                    // set as primary key
                    for (SqlColumn c : columns) {
                        if (colName.equals(c.name)) {
                            c.primaryKey = true;
                            break;
                        }
                    }
                } else if ("foreign".equalsIgnoreCase(pos1) || "constraint".equalsIgnoreCase(pos1) || "unique".equalsIgnoreCase(pos1)
                        || (("key".equalsIgnoreCase(pos1) || "index".equalsIgnoreCase(pos1))
                            && (columnData[1].startsWith("`") || "(".equals(columnData[1])))) {
                    // ignored, as are index lines such as KEY `name_idx` (`name`); a column named key
                    // is followed by its type
                    // example:
                    // CONSTRAINT `events__event_attendance_ibfk_2` FOREIGN KEY (`event_id`) REFERENCES `events__event` (`event_id`) ON DELETE CASCADE,
                } else {
                    // regular column definition
                    String colName = removeBackticks(pos1);
                    // Parse dataType + length
                    String dataType = "";
                    // The type is the first token plus, if a ( follows it, everything through the
                    // matching ), joined without spaces. For varchar ( 255 ), varchar with ( next
                    // sets the count to 1, then ( and 255 keep it there, and ) drops it to 0 and
                    // stops, giving varchar(255); for int NOT NULL the loop stops after int with
                    // the count at 0.
                    int dtpCount = 0;
                    for (int y = 1; y < columnDataCount; y++) {
                        if (y+1 < columnDataCount) {
                            String n = columnData[y+1];
                            if ("(".equals(n)) {
                                dtpCount++;
                            }
                        }
                        if (")".equals(columnData[y])) {
                            dtpCount--;
                        }
                        dataType += columnData[y];
                        if (dtpCount == 0) { break; }
                    }
                    // Detect auto_increment
                    boolean autoIncrement = false;
                    // Any AUTO_INCREMENT token anywhere in the definition sets the flag.
                    for (int y = 1; y < columnDataCount; y++) {
                        if ("auto_increment".equalsIgnoreCase(columnData[y])) {
                            autoIncrement = true;
                            break;
                        }
                    }
                    // Detect Primary key
                    boolean primaryKey = false;
                    // Looks for PRIMARY followed by KEY inside the definition; the last token
                    // cannot start that pair, which sets the loop bound.
                    for (int y = 1; y < columnDataCount-1; y++) {
                        if ("primary".equalsIgnoreCase(columnData[y]) && "key".equalsIgnoreCase(columnData[y+1])) {
                            primaryKey = true;
                            break;
                        }
                    }
                    SqlColumn col = new SqlColumn();
                    col.name = colName;
                    col.sqlDatatype = dataType;
                    col.autoincrement = autoIncrement;
                    col.primaryKey = primaryKey;
                    columns.add(col);
                }
                // Starts collecting the next definition from index 0.
                columnDataCount = 0;
            }
            // Stops at the parenthesis that closes the list, so table options after it, such as
            // ENGINE=InnoDB, are not read.
            if (parCount == 0 && inCreateStatement) {
                // we found the end of the create table sq statement
                break;
            }
        }
    }

    /**
     * Parses a sample statement and prints the name, type and auto-increment flag of each column,
     * tab separated; the first line is contract_id, int, true.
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
            CreateSqlParser p = new CreateSqlParser();
            p.parseSql(sql);
            for (SqlColumn c : p.getColumns()) {
                System.out.println(c.name + "\t" + c.sqlDatatype + "\t" + c.autoincrement);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
