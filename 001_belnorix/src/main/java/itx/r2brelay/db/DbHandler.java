/*
 * Looks up relay clients in the relay_client and relay_route tables, matching a given name against
 * either relay_name or relay_alias. Each method borrows a pooled connection from AppConfig inside
 * try-with-resources, so the connection is closed again even when a query throws.
 */
package itx.r2brelay.db;

import itx.r2brelay.AppConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import belnorix.model.BaseStringMap;

public class DbHandler
{

	public DbHandler()
	{

	}

	public boolean relayClientExists(String relayName) throws SQLException
	{

		// A null name short-circuits without touching the database.
		if (relayName == null) return false;

		try (Connection con = AppConfig.getInstance().getConnection())
		{
			PreparedStatement ps = con.prepareStatement("select * from relay_client where relay_name = ? or relay_alias = ?");
			ps.setString(1, relayName);
			ps.setString(2, relayName);
			ResultSet rs = ps.executeQuery();
			// Any matching row, by name or by alias, counts as existing.
			if (rs.next()) return true;
		}

		return false;

	}

	public boolean validateRelayClient(String relayName, String relayPass) throws SQLException
	{

		if (relayName == null || relayPass == null) return false;

		try (Connection con = AppConfig.getInstance().getConnection())
		{
			PreparedStatement ps = con.prepareStatement("select * from relay_client where relay_name = ? or relay_alias = ?");
			ps.setString(1, relayName);
			ps.setString(2, relayName);
			ResultSet rs = ps.executeQuery();
			// Only the first returned row is checked, so if a name matches one row's relay_name
			// and another's relay_alias the row order decides.
			if (rs.next())
			{
				String dbpassword = rs.getString("relay_password");
				// On a match the row's last_connection is stamped on the same connection before
				// returning true; a wrong password returns false without an update.
				if (relayPass.equals(dbpassword))
				{
					PreparedStatement ps2 = con.prepareStatement("update relay_client set last_connection=now() where relay_client_id = ?");
					ps2.setInt(1, rs.getInt("relay_client_id"));
					ps2.execute();
					return true;
				}
			}
		}

		return false;
	}

	public BaseStringMap getRoute(String relayName) throws SQLException
	{
		// The left join keeps clients that have no route row; route_url is then null and the
		// fallback below applies.
		String sql = "SELECT c.*, r.route_url FROM relay_client c left join relay_route r on (c.relay_client_id = r.relay_client_id) where c.relay_name = ? or c.relay_alias = ? ";
		try (Connection con = AppConfig.getInstance().getConnection())
		{
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, relayName);
			ps.setString(2, relayName);
			ResultSet rs = ps.executeQuery();
			// Only the first row is used, so a client with several route rows gets whichever the
			// database returns first.
			if (rs.next())
			{

				String u = rs.getString("route_url");

				BaseStringMap bsm = new BaseStringMap();
				bsm.setProperty("relay_name", rs.getString("relay_name"));
				bsm.setProperty("relay_alias", rs.getString("relay_alias"));
				bsm.setProperty("hosted", rs.getBoolean("hosted"));

				if (u != null && u.length() > 0)
				{
					bsm.setProperty("route_url", u);
				}
				else
				{
					if (AppConfig.DEBUG)
					{
						bsm.setProperty("route_url", "http://localhost:47300/relay/" + rs.getString("relay_name"));
					}
					else
					{
						bsm.setProperty("route_url", "https://www.relayhost.example/relay/" + rs.getString("relay_name"));
					}
				}
				return bsm;
			}
		}

		// Null means no client matched by name or alias.
		return null;

	}

}
