/*
 * Creates the database connection bean: in hosted mode a MySQL connection configured from
 * settings.ini in the data directory, otherwise a SQLite connection to data.db in that same
 * directory.
 */
package itx.erp.factory;

import itx.erp.ErpObjectContainer;

import java.sql.SQLException;

import belnorix.container.BeanFactory;
import belnorix.db.mysql.MysqlConnection;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.exception.ContainerException;
import belnorix.exception.FileException;
import belnorix.exception.InvalidStateException;
import belnorix.setting.IniParser;

public class DbFactory implements BeanFactory
{
    
    @Override
    public Object createObject() throws InvalidStateException, SQLException, ClassNotFoundException, FileException, ContainerException
    {
        ErpObjectContainer oc = ErpObjectContainer.getInstance();
        if( ErpObjectContainer.HOSTED ) {
            
            // Loading the JDBC driver class makes it available before the connection is opened.
            Class.forName("com.mysql.jdbc.Driver");
            MysqlConnection con = new MysqlConnection();
            con.setAutoReconnect(true);
            
            IniParser ip = new IniParser(oc.getDataDir()+"/settings.ini" );
            ip.load();
            String username = ip.get("db", "username","");
            String password = ip.get("db","password","");
            String dbname = ip.get("db","name","");
            String hostname = ip.get("db","hostname","127.0.0.1");
            con.setUsername(username);
            con.setPassword(password);
            con.setDatabaseName(dbname);
            con.setHost(hostname);
            // Both branches connect before returning, so the caller receives an open connection.
            con.connect();
            
            return con;
        } else {
            String datadir = oc.getDataDir();
            SqlLiteConnection con = new SqlLiteConnection();
            con.setPath(datadir + "/data.db" );
            con.connect();
            return con;
        }
    }
}
