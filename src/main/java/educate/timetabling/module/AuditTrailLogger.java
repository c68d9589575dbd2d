/*
 * Stores one audit record per call with the current time, user id, text and remote address, using
 * one static persistence object shared by all callers.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.AuditTrailLog;

import java.util.Date;

public class AuditTrailLogger
{
	private static DbPersistence persistence = new DbPersistence();

	public static void Log(String userId, String logTxt, String remoteAddr)
	{
		AuditTrailLog log = new AuditTrailLog();
		log.setDate(new Date());
		log.setUserId(userId);
		log.setLogText(logTxt);
		log.setRemoteAddr(remoteAddr);
		
		try
		{
			persistence.begin();
			persistence.persist(log);
			persistence.commit();		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
