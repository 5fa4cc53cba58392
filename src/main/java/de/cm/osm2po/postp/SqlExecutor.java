/*
 * Runs configured SQL statements against a database. postp.N.db names the connection settings, and
 * the statements postp.N.sql.0 to postp.N.sql.255 then run in that order.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.StatementExcecutor;

import java.sql.Connection;
import java.sql.Statement;

@SuppressWarnings("unused")
public class SqlExecutor implements PostProcessor {

    @Override
    public void run(Config config, int runNumber) throws Exception {

    	Log log = config.getLog();
    	
    	String postp = Config.POSTP(runNumber);
    	
        String dbConfPrefix = config.getProperty(postp+".db");
        Connection dbCon = config.openDbConnection(dbConfPrefix);
        Statement stm = dbCon.createStatement();
        StatementExcecutor lsx = new StatementExcecutor(stm, log, Log.LEVEL_PROGRESS);
        
    	String sql;
    	for (int i=0; i<256; i++) {
    		sql = config.getProperty(postp+".sql."+i);
    		// Plain postp.N.sql is read only when sql.0 is absent. A failed statement is logged
    		// and the loop goes on to the next one.
    		if (null == sql && 0 == i) {
    			sql = config.getProperty(postp+".sql");
    		}
    		if (null != sql) {
    			if (!lsx.execute(sql)) {
    				log.error("Failed to execute " + sql);
    			}
    		}
    	}

        stm.close();
        dbCon.close();
    }
	
}
