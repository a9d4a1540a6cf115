// Host stand-in: actions shared by the document services; here finding a content item's latest revision.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;

public class DocCommonHandler extends ServiceHandler
{
	public DocCommonHandler()
	{
	}

	/**
	 * Finds the latest revision that is not deleted of the content item named by dDocName (or of
	 * the item revision dID belongs to) and puts its dID, dRevisionID and dRevLabel into local data
	 * as latestID, latestRevisionID and latestRevLabel.
	 */
	public void getLatestIDRevInfo()
		throws DataException, ServiceException
	{
		String docName = m_binder.getLocal("dDocName");
		if (docName == null || docName.trim().length() == 0)
		{
			String id = m_binder.getLocal("dID");
			if (id == null || !id.trim().matches("-?\\d+"))
			{
				throw new ServiceException("!csRequiredFieldMissing,dDocName");
			}
			ResultSet rs = m_workspace.createResultSetSQL("SELECT dDocName FROM Revisions WHERE dID=" + id.trim());
			if (!rs.first())
			{
				throw new ServiceException("!csUnableToFindRevision," + id);
			}
			docName = rs.getStringValue(0);
			rs.closeInternals();
		}
		ResultSet rs = m_workspace.createResultSetSQL("SELECT dID, dRevisionID, dRevLabel FROM Revisions"
			+ " WHERE dDocName=" + DocServiceHandler.quote(docName.trim())
			+ " AND dStatus<>'DELETED' ORDER BY dRevisionID DESC");
		if (!rs.first())
		{
			throw new ServiceException("!csUnableToFindLatestRev," + docName);
		}
		m_binder.putLocal("latestID", ResultSetUtils.getValue(rs, "dID"));
		m_binder.putLocal("latestRevisionID", ResultSetUtils.getValue(rs, "dRevisionID"));
		m_binder.putLocal("latestRevLabel", ResultSetUtils.getValue(rs, "dRevLabel"));
		rs.closeInternals();
	}
}
