/*
 * Serves WebDAV requests (PUT, PROPPATCH, MKCOL, MOVE, HEAD, GET, LOCK, UNLOCK, DELETE, COPY,
 * PROPFIND) against a content server's folder collections by turning each one into internal
 * IdcService calls. Each public galvoRio method resolves the request path into a WebDAVFileRef and
 * fills it through getReferenceInfo. It then checks existence and locks, and fills a Properties
 * map naming a COLLECTION service, which runs through executeService and executeCommand. Those run
 * a nested Service that inherits the caller's user, environment and cached objects, with dates
 * forced to ISO 8601 UTC. Results reach the client as httpStatusReturnCode, ETag, Lock-Token or
 * Location locals in m_binder, or as a ServiceException carrying m_protocolCode. The static
 * writeProps builds PROPFIND multistatus XML from the meta mapping table, which is shared by every
 * instance.
 */
package galvorio;

import collections.CollectionAdminHandler;
import collections.CollectionHelper;

import intradoc.common.DataStreamWrapper;
import intradoc.common.ExecutionContext;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.FileUtils;
import intradoc.common.IdcDateFormat;
import intradoc.common.IdcTimeZone;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.serialize.DataBinderLocalizer;
import intradoc.server.DataUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.FileService;
import intradoc.server.InternetFunctions;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceHandler;
import intradoc.server.ServiceManager;
import intradoc.shared.SharedObjects;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import webdavcomponent.WebdavLock;
import webdavcomponent.WebdavLocksManager;
import webdavcomponent.WebdavPathUtils;
import webdavcomponent.WebdavUtils;
import webdavcomponent.WebdavXMLUtils;

/**
 * Every handler method reads and writes the inherited m_binder, so the order of putLocal and
 * setLocalData calls decides what the outer response finally carries.
 */
public class GalvoRioHandler extends CollectionAdminHandler
{
	/**
	 * Holds the request target and is reassigned at the start of every galvoRio method.
	 * getUrlPrefixByCollectionID reads it, so that method needs one of those calls to have run
	 * first on this handler.
	 */
	protected WebDAVFileRef							fileRef			= null;
	/**
	 * Holds the Destination target; only galvoRioMove and galvoRioCopy set it, after they resolve
	 * fileRef.
	 */
	protected WebDAVFileRef							fileRefDest		= null;
	protected GalvoRioXML						xml				= null;
	protected GalvoRioXML						xmlout			= null;
	protected ExecutionContext						m_cxt			= null;
	// static holder for meta mapping relations
	private static Hashtable<String, String> m_hMetaMapping  	 	= new Hashtable<String, String>();

	/**
	 * When true, galvoRioLock prints the raw Timeout header, its trimmed form and the parsed
	 * milliseconds to standard output.
	 */
	public static boolean							m_bWebDAVDebugLocks		= false;

	/* ---------------------------------------------------------------------- */

	public GalvoRioHandler() throws ServiceException, DataException
	{
	}

	/* ------------------------------------------------------------------------- */
	// initialization meta mapping values from result set and save them into static hashtable
	public void initMetaMappingFolders() throws ServiceException, DataException
	{
		// maybe we already loaded meta mappings
		if(m_binder.getLocal("STATUS") != null) return; // meta mapping has been already loaded
		// call dynamic service to load internal mapping rules
		loadMetaMapping();
		// loadMetaMapping is expected to leave a METAMAPPING result set whose column 0 is the key
		// and column 1 the mapped value.
		ResultSet rs = m_binder.getResultSet("METAMAPPING");
		// The emptiness check is needed because the do/while reads the current row before it calls
		// next(). A missing or empty set leaves the static table as it was.
		if(rs == null || rs.isEmpty()) return;
		// Rows are copied into the static table, so they outlive this request and serve writeProps
		// for every later handler. A repeated key keeps the value from the last row read.
		do
		{
			String key = rs.getStringValue(0);
			String value = rs.getStringValue(1);
			// save to static hashtable
			m_hMetaMapping.put(key, value);
		}
		while(rs.next());
	}
	/* ------------------------------------------------------------------------- */

	/* ---------------------------------------------------------------------- */

	public void galvoRioPut() throws ServiceException, DataException
	{
		// Builds the reference for the request path; the cast assumes getReference returns a
		// WebDAVFileRef.
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(m_binder);
		// Fills the reference from COLLECTION_GET_REFERENCE, so that isProvenCollection,
		// doesContentExist and the lock queries below reflect server state.
		getReferenceInfo(m_binder, fileRef);
		// A PUT onto a path that is already a folder is refused with 409 before anything is
		// checked in.
		if(fileRef.isProvenCollection())
		{
			// Status-Code 409 : Conflict;
			String msg = LocaleUtils.encodeMessage("csWebdavFolderExistsWithThatName", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 409;
			se.m_errorCode = -64;
			throw se;
		}
		// Forces file semantics so that sendFile and the association treat the path as a document
		// even when no content exists yet.
		fileRef.forceIsFile(true);
		// Throws 423 if the file is locked and the client did not present the matching token.
		checkLock(fileRef);
		DataBinder db = sendFile(fileRef.getMeta(), fileRef);
		// Binds the checked-in dDocName to this path, so later requests on the same path resolve
		// to that document.
		fileRef.associate(db.getLocal("dDocName"), db.getLocalData());
		m_binder.putLocal("httpStatusReturnCode", "201");
	}

	/* ---------------------------------------------------------------------- */

	private DataBinder sendFile(Properties meta, WebDAVFileRef theFileRef)
			throws DataException, ServiceException
	{
		// Cloned so that the service keys added below do not change the reference's own meta.
		Properties service = (Properties) meta.clone();
		// The environment value WebDAVReuseRevision controls revision reuse and defaults to false.
		boolean reuseRevision = StringUtils.convertToBool(
				SharedObjects.getEnvironmentValue("WebDAVReuseRevision"), false);
		if(theFileRef.doesContentExist())
		{
			service.put("IdcService", "COLLECTION_CHECKIN_REVISION");
			// Runs COLLECTION_SEARCH_CONTENT to find the current revision's dID, which the
			// revision check-in needs.
			Properties allmeta = getAllMeta(m_binder, meta);
			service.put("dID", allmeta.get("dID"));

			if(theFileRef.isRealLocked()) service.put("isLocked", "1");
			else service.put("isLocked", "0");

			if(reuseRevision)
			{
				// With reuse on, the first save under a real lock still creates a new revision and
				// marks hasSaved (see below). Each later save under that lock sends replace=1.
				// Example: locked file, PUT one makes a new revision, PUT two and PUT three
				// replace it.
				if(theFileRef.isRealLocked() && theFileRef.hasSaved())
				{
					service.put("replace", "1");
				}
			}
			m_binder.m_isJava = true;
		}
		else
		{
			// New content: dDocName is removed and IsAutoNumber is set, so the server assigns the
			// name, and the title comes from the reference.
			service.put("IdcService", "COLLECTION_CHECKIN_NEW");
			service.remove("dDocName");
			service.put("dDocTitle", theFileRef.generateTitle());
		}
		service.put("primaryFile", theFileRef.getOriginalFilename());
		service.put("IsAutoNumber", "1");
		service.put("IsPort", "true");

		// This value is read from m_binder before setLocalData replaces the local data; reading it
		// afterwards would lose the uploaded file path.
		service.put("primaryFile:path",
				m_binder.getLocal("primaryFile:path"));
		// Replaces m_binder's locals wholesale, so the checked-in file is described only by this
		// map plus the binder's files and environment.
		m_binder.setLocalData(service);
		// Runs the service on m_binder itself, so its output locals, dDocName included, land in
		// m_binder.
		myDoService();

		// A virtual lock was taken on a path that had no document. Now that a dDocName exists, it
		// becomes a real checkout and the lock is persisted.
		if(theFileRef.isVirtualLocked())
		{
			lock(m_binder.getLocal("dDocName"));
			theFileRef.setPersistLock();
		}
		m_binder.m_isJava = false;
		
		// hasSaved is set only after the first successful check-in under a real lock, so the
		// replace branch above applies only from the second save on.
		if(reuseRevision)
		{
			if(theFileRef.isRealLocked() && !theFileRef.hasSaved())
			{
				theFileRef.setHasSaved();
			}
		}

		// Returns m_binder itself; the caller reads dDocName from it.
		return m_binder;
	}

	/* ---------------------------------------------------------------------- */

	public void galvoRioPropPatch() throws DataException, ServiceException
	{
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(m_binder);
		getReferenceInfo(m_binder, fileRef);

		// Get XML DOM structure in and out
		Document xmlDoc = WebdavXMLUtils.getXML(m_binder);
		// Properties from the request's set elements, name to value.
		Properties set = WebdavXMLUtils.getReqSetProperties(xmlDoc);
		// Property names from the request's remove elements; may be null.
		String[] remove = WebdavXMLUtils.getReqRemoveProperties(xmlDoc);

		if(!fileRef.doesExist())
		{
			// Status-Code 404 : Not Found.
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;
			se.m_errorCode = -64;
			throw se;
		}

		// Documents are refused with 423 whenever a real lock exists, before checkLock runs.
		if (fileRef.isFile())
		{
			if (fileRef.isRealLocked())
			{
				String msg = LocaleUtils.encodeMessage("csWebdavFileIsLockedByAnotherUser", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 423;
				se.m_errorCode = -64;
				throw se;
			}
			checkLock(fileRef);

			// Document update: each property name gets the prefix "to" for COLLECTION_UPDATE_ALL.
			// Example: setting xComments=abc sends toxComments=abc, and removing xComments sends
			// toxComments as an empty string.
			Properties service = new Properties();
			service.put("IdcService", "COLLECTION_UPDATE_ALL");
			service.put("dDocName", fileRef.getFileID());
			Enumeration e = set.propertyNames();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				service.put("to" + key, set.getProperty(key));
			}
			if (remove != null)
			{
				for (int i = 0; i < remove.length; i++)
					service.put("to" + remove[i], "");
			}

			executeService(service);
		}
		else
		{
			// Collection update: the names go unprefixed into the reference meta, which already
			// carries the level keys that identify the folder.
			Properties service = fileRef.getMeta();
			service.put("IdcService", "COLLECTION_UPDATE");
			Enumeration e = set.propertyNames();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				service.put(key, set.getProperty(key));
			}
			if (remove != null)
			{
				for (int i = 0; i < remove.length; i++)
					service.put(remove[i], "");
			}
			executeService(service);
		}

		// Success is reported as a plain 200, with no per-property status body.
		m_binder.putLocal("httpStatusReturnCode", "200");
	}

	/* ---------------------------------------------------------------------- */

	public void galvoRioMkCol() throws DataException, ServiceException
	{
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(m_binder);

		// Get XML DOM structure in and out
		Document xmlDoc = WebdavXMLUtils.getXML(m_binder);
		// Root element of the request body, or null when there is no parseable body.
		Element base = WebdavXMLUtils.getBase(xmlDoc);
		// Rejects with 415 a non-empty body that did not parse, a parsed body with no root, or a
		// root other than multistatus. An empty body passes.
		if ((xmlDoc == null && WebdavUtils.getContentLength(m_binder) > 0)
				|| (xmlDoc != null && base == null && WebdavUtils
						.getContentLength(m_binder) > 0)
				|| (base != null && !base.getNodeName()
						.equalsIgnoreCase("multistatus")))
		{
			String msg = LocaleUtils.encodeMessage("csWebdavUnsupportedMediaType", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = HttpURLConnection.HTTP_UNSUPPORTED_TYPE;
			throw se;
		}

		// The parent must be the root or must exist; otherwise MKCOL fails with 409. The empty
		// branch means the parent is acceptable.
		WebDAVFileRef aFileRefDest = (WebDAVFileRef) fileRef.getParent();
		getReferenceInfo(m_binder, aFileRefDest);
		if (aFileRefDest.isRoot() || aFileRefDest.doesExist())
		{

		}
		else
		{
			// Status-Code 409 : Conflict;
			String msg = LocaleUtils.encodeMessage("csWebdavConflict", null);
			ServiceException se = new ServiceException(msg);	
			se.m_protocolCode = 409;
			se.m_errorCode = -64;
			throw se;
		}

		// Only now is the target resolved, and an existing target gives 405.
		getReferenceInfo(m_binder, fileRef);
		if (fileRef.doesExist())
		{
			// Status-Code 405 : Method Not Allowed.
			String msg = LocaleUtils.encodeMessage("csWebdavMethodNotAllowed", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 405;
			se.m_errorCode = -64;
			throw se;
		}

		// A path resolved as a document, or one with no collection levels (the root), cannot be
		// created and gets 403.
		if (fileRef.isFile() || fileRef.getRefSize() < 1)
		{
			String msg = LocaleUtils.encodeMessage("csWebdavForbidden", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 403;
			se.m_errorCode = -64;
			throw se;
		}
		else
		{
			Properties service = new Properties();
			service.put("IdcService", "COLLECTION_ADD");
			// Sends the full path as level keys. Example: /a/b gives level0=a and level1=b.
			for (int i = 0; i < fileRef.getRefSize(); i++)
			{
				service.put("level" + i, fileRef.getRealCollectionAt(i));
			}
			executeService(service);
		}
		m_binder.putLocal("httpStatusReturnCode", "201");
	}

	/* ---------------------------------------------------------------------- */

	public void galvoRioMove() throws ServiceException, DataException
	{
		// Source and destination are both resolved before any check, because the overwrite logic
		// needs doesExist on the destination.
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(m_binder);
		getReferenceInfo(m_binder, fileRef);
		fileRefDest = (WebDAVFileRef) WebDAVFileRef.getDestinationReference(m_binder);
		getReferenceInfo(m_binder, fileRefDest);

		// A source under a real lock cannot be moved, whatever token the client sends.
		if (fileRef.isRealLocked())
		{
			String msg = LocaleUtils.encodeMessage("csWebdavFileIsLockedByAnotherUser", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 423;
			se.m_errorCode = -64;
			throw se;
		}

		// A missing Overwrite header counts as T. Any value other than T or F skips both branches,
		// so the move goes ahead without deleting the destination.
		String strOverwrite = m_binder.getEnvironmentValue("OVERWRITE");
		if (strOverwrite == null)
			strOverwrite = "T";
		boolean bExists = false;
		if (fileRefDest.doesExist())
		{
			if (strOverwrite.equalsIgnoreCase("F"))
			{
				// Status-Code 412 : Precondition Failed.
				String msg = LocaleUtils.encodeMessage("csUnableToOverwriteFlagIsFalse", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 412;
				se.m_errorCode = -64;
				throw se;
			}
			else if (strOverwrite.equalsIgnoreCase("T"))
			{
				// bExists records the replaced destination so that success reports 204 rather than
				// 201.
				bExists = true;
				delete(fileRefDest);
			}
		}

		// Links the destination reference to the source before their meta is read below.
		fileRefDest.setDependant(fileRef);

		Properties service = new Properties();

		// From the source only level keys and link identity are sent, each with the prefix "from".
		Properties refmeta = fileRef.getMeta();
		Enumeration e = refmeta.propertyNames();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			if (key.startsWith("level") || key.equals("isLink") || key.equals("dLinkID"))
				service.put("from" + key, refmeta.getProperty(key));
		}
		// From the destination only level keys are sent, each with the prefix "to".
		Properties refmetadest = fileRefDest.getMeta();
		e = refmetadest.propertyNames();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			if (key.startsWith("level"))
				service.put("to" + key, refmetadest.getProperty(key));
		}
		if (fileRef.isFile())
		{
			// The document is moved by dDocName; the from and to levels give the folders.
			service.put("IdcService", "COLLECTION_MOVE_ALL");
			service.put("fromdDocName", fileRef.getFileID());
			// If we are in the same directory here, fix the file name
			if (fileRef.equalsOriginalPath(fileRefDest)
					&& !fileRef.getFilename().equals(
							fileRefDest.getFilename()))
			{
				// A rename within one folder: the new display name is derived from the destination
				// file name.
				String dest = fileRefDest.getFilename();
				if (!fileRef.useOriginalName())
				{
					// Strips a leading content-ID marker plus one separator character. Example:
					// with file ID 123, a name beginning with pre-marker, "123", post-marker and
					// one more character loses all of those characters.
					if (dest.startsWith(WebdavPathUtils.getPreContentID()
							+ fileRef.getFileID()
							+ WebdavPathUtils.getPostContentID()))
					{
						dest = dest.substring(WebdavPathUtils
								.getPreContentID().length()
								+ fileRef.getFileID().length()
								+ WebdavPathUtils.getPostContentID().length()
								+ 1);
					}
					// Strips the extension and the one character before it. Example: extension doc
					// turns report.doc into report.
					if (fileRef.getExtension().length() != 0
							&& dest.endsWith(fileRef.getExtension()))
					{
						dest = dest.substring(0, dest.length()
								- fileRef.getExtension().length() - 1);
					}
				}
				service.put("toContentName", dest);
				// The path association moves from the old name to the new one so later lookups
				// find the document there.
				fileRef.removeAssociation();
				fileRefDest.associate(fileRef.getFileID(), fileRefDest
						.getMergedOriginalPath(fileRefDest));
			}
		}
		else
		{
			// A collection moves as a subtree; metaleveltoggle is the source path size minus one,
			// so /a/b sends 1.
			service.put("IdcService", "COLLECTION_MOVE_COLLECTION");
			service.put("metaleveltoggle", String.valueOf(fileRef.getPathSize() - 1));
			// Same depth at source and destination means a rename. Example: /a/b to /a/c has ref
			// size 2 at both ends and sends tolevel1=c.
			if (fileRef.getRefSize() == fileRefDest.getRefSize())
			{
				service.put("tolevel" + (fileRef.getRefSize() - 1),
						fileRefDest.getRealCollectionAt(fileRefDest.getRefSize() - 1));
			}
		}

		service.put("current", "true");
		executeService(service);
		if (bExists)
		{
			// Status-Code 204: Operation success and other case success
			m_binder.putLocal("httpStatusReturnCode", "204");
		}
		else
		{
			// Status-Code 201: Created
			m_binder.putLocal("httpStatusReturnCode", "201");
		}
	}

	/* ---------------------------------------------------------------------- */

	public void galvoRioHead() throws DataException, ServiceException
	{
		// HEAD mirrors GET's lookup and ETag but sends only the headers.
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(m_binder);

		getReferenceInfo(m_binder, fileRef);
		// Anything that is not a document, a proven folder or a link gives 404.
		if (!fileRef.isFile() && !fileRef.isProvenCollection() && !fileRef.isLink())
		{
			// Status-Code 404 : Not Found.
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;
			se.m_errorCode = -64;

			throw se;
		}

		Properties meta = fileRef.getMeta();

		// getAllMeta returns null when the content search finds no row.
		Properties allmeta = getAllMeta(m_binder, meta);
		if (allmeta == null)
		{
			// Status-Code 404 : Not Found.
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;
			se.m_errorCode = -64;
			throw se;
		}
		
		// checkFile has already set 304 when the client's ETag matches, so nothing more is added.
		if (!checkFile(m_binder, fileRef))
		{
			return;
		}

		// A missing or empty dFileSize is reported as length 0.
		String size = allmeta.getProperty("dFileSize");
		if (size == null || size.length() == 0)
			size = "0";
		m_binder.putLocal("contentLength", size);
		m_binder.m_contentType = allmeta.getProperty("dFormat");
		String dID = allmeta.getProperty("dID");
		String strDinDate = allmeta.getProperty("dInDate");
		// Defaults to now; if dInDate fails to parse, the ETag carries the current time and so
		// differs on each request.
		Date dInDate = new Date();
		try
		{
			dInDate = LocaleResources.parseDate(strDinDate, m_service);
		}
		catch (Exception e)
		{
		}

		// An ETag is sent only when a dID is known; the value is quoted.
		if (dID != null)
		{
			String etag = constructEtag(dID, dInDate.getTime());
			m_binder.putLocal("ETag", "\"" + etag + "\"");
		}

		m_binder.putLocal("httpStatusReturnCode", "200");

	}

	/* ---------------------------------------------------------------------- */

	private Properties getAllMeta(DataBinder data, Properties meta)
			throws DataException, ServiceException
	{
		// Cloned so the reference meta keeps no service keys. current and anyState together ask
		// for the current revision in any workflow state.
		Properties service = (Properties) meta.clone();
		service.put("IdcService", "COLLECTION_SEARCH_CONTENT");
		service.put("current", "true");
		service.put("anyState", "true");

		DataBinder db = executeService(service);
		ResultSet rs = db.getResultSet("content");
		Properties metadata = null;
		// Only the first row is used; the result is null when the result set is missing or empty.
		if (rs != null && !rs.isEmpty())
		{
			rs.first();
			metadata = GalvoRioUtils.resultsetToProperties(rs);
		}

		return metadata;

	}

	/* ---------------------------------------------------------------------- */

	protected boolean checkFile(DataBinder data, WebDAVFileRef theFileRef) throws ServiceException, DataException
	{
		// With WebDAVDisableClientFileCaching set, no ETag comparison is made and the file is
		// always sent.
		boolean bAlwaysDownloadFile = SharedObjects.getEnvValueAsBoolean("WebDAVDisableClientFileCaching", false);

		if (bAlwaysDownloadFile)
		{
			return true;
		}

		// Determine etag
		String strDinDate = theFileRef.getMeta("dInDate");
		Date dInDate = new Date();
		try
		{
			dInDate = LocaleResources.parseDate(strDinDate, m_service);
		}
		catch (Exception e)
		{
		}

		String etag = m_binder.getEnvironmentValue("IF-NONE-MATCH");
		String computedEtag = constructEtag(theFileRef.getMeta("dID"), dInDate.getTime());
		if (etag != null)
		{
			// Matches the exact quoted ETag, or a wildcard written bare or quoted. Example: dID 42
			// with timestamp 5000 outside webview gives vault-42-5000, so If-None-Match
			// "vault-42-5000" yields 304.
			if ((computedEtag != null
					&& etag.equals("\"" + computedEtag + "\""))
					|| etag.equals("*") || etag.equals("\"*\""))
			{
				// Tell client that he/she/it has a current file
				m_binder.putLocal("httpStatusReturnCode", "304");
				// The body is set to a single space.
				data.putLocal("Body", " ");
				return false;
			}
		}

		return true;
	}

	/* ---------------------------------------------------------------------- */

	public void galvoRioGet() throws ServiceException, DataException
	{
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(m_binder);

		getReferenceInfo(m_binder, fileRef);

		if (!fileRef.isFile() && !fileRef.isProvenCollection()
				&& !fileRef.isLink())
		{
			// Status-Code 404 : Not Found.
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;
			se.m_errorCode = -64;
			throw se;
		}

		// A GET on a folder or link is redirected with 303 to the folder page in the browser UI
		// instead of returning content.
		if (!fileRef.isFile())
		{
			int nCollection = fileRef.getPathSize();
			String redirect = DirectoryLocator.getCgiWebUrl(true);
			String user = m_binder.getLocal("dUser");
			String userString = "";
			// When a user is known, the redirect carries changeToUser and the auth type, taken
			// from the IntradocAuth cookie and defaulting to Internet.
			if (user != null)
			{
				String intradocAuth = WebdavUtils.getCookie(m_binder,
						"IntradocAuth");
				if (intradocAuth == null)
				{
					intradocAuth = "Internet";
				}
				userString = "&changeToUser=" + StringUtils.encodeHttpHeaderStyle(user, true) 
						+ "&Auth=" + StringUtils.encodeHttpHeaderStyle(intradocAuth, true);
			}
			
			// A non-empty path opens that folder, with the path URL-encoded in the system
			// encoding; an empty path opens the root folder.
			if (nCollection > 0)
			{
				redirect += ("?IdcService=GOTO_COLLECTION&collection=" 
						+ StringUtils.urlEncodeEx(fileRef.toString(), false, "full", FileUtils.m_javaSystemEncoding) 
						+ userString);
			}
			else
			{
				redirect += ("?IdcService=GOTO_ROOT_COLLECTION" + userString);
			}
			
			redirect(redirect);
			return;
		}

		if (!checkFile(m_binder, fileRef))
		{
			return;
		}

		// Get info
		Properties meta = fileRef.getMeta();
		// For a forced file, the dID comes from the reference's resolved meta, so the request is
		// for the file that reference points to.
		if (fileRef.isForcedFile())
		{
			String dID = (String) fileRef.getReferenceMeta().get("dID");
			if (dID != null)
			{
				meta.put("dID", dID);
			}
		}

		Properties service = (Properties) meta.clone();
		service.put("IdcService", "COLLECTION_GET_FILE");
		service.put("current", "true");
		// Set-Cookie is saved before setLocalData wipes the locals, then restored so that the
		// response still sets it.
		String cookieString = m_binder.getLocal("Set-Cookie");
		m_binder.setLocalData(service);
		if (cookieString != null)
		{
			m_binder.putLocal("Set-Cookie", cookieString);
		}

		// The cast assumes COLLECTION_GET_FILE is carried out by a FileService; myDoService
		// returns null only when no IdcService is set, and one is set just above.
		FileService newService = (FileService) myDoService();
		DataStreamWrapper stream = newService.getDownloadStream(false);
		// The nested service's download stream is handed to the outer service, which streams the
		// file as the response body.
		m_service.setDownloadStream(stream);

		// The ETag here comes from the reference meta, not from the meta that was sent to the
		// service.
		String dID = (String) fileRef.getReferenceMeta().get("dID");
		if (dID != null)
		{
			String strDinDate = (String) fileRef.getReferenceMeta().get(
					"dInDate");
			Date dInDate = new Date();
			try
			{
				dInDate = LocaleResources.parseDate(strDinDate, m_service);
			}
			catch (Exception e)
			{
			}
			String etag = constructEtag(dID, dInDate.getTime());
			m_binder.putLocal("ETag", "\"" + etag + "\"");
		}
	}

	/* ---------------------------------------------------------------------- */

	private String constructEtag(String id, long timestamp)
			throws ServiceException, DataException
	{
		// loadUserConfig runs on CollectionUserHandler before the webview flag is read from
		// m_binder.
		ServiceHandler handler = m_service.getHandler("CollectionUserHandler");
		handler.executeAction("loadUserConfig");
		if (SystemUtils.isActiveTrace("services"))
		{
			SystemUtils.trace("services", "Executed method loadUserConfig on handler " + handler.getClass().getName());
		}

		boolean isWebView = DataUtils.getBoolean(m_binder, "webview", false);
		String prefix = null;
		if (isWebView)
		{
			prefix = "web";
		}
		else
		{
			prefix = "vault";
		}
		// Result format: prefix, dID and epoch milliseconds joined by hyphens. Example: webview,
		// dID 42, time 5000 gives web-42-5000. A null id comes out as the text null.
		return prefix + "-" + id + "-" + timestamp;
	}

	/* ---------------------------------------------------------------------- */

	protected void redirect(String redirect)
	{
		// Status-Code 303 : See Other.
		m_binder.putLocal("httpStatusReturnCode", "303");
		// The target goes in the Location header together with status 303.
		m_binder.putLocal("Location", redirect);
		m_binder.m_contentType = "text/html";
	}

	/* ---------------------------------------------------------------------- */

	public void galvoRioLock() throws DataException, ServiceException
	{
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(m_binder);
		getReferenceInfo(m_binder, fileRef);
		// Folders cannot be locked, so a LOCK on one gets 403.
		if (fileRef.isProvenCollection())
		{
			// Status-Code 403 : Forbidden, collections cannot be locked
			String msg = LocaleUtils.encodeMessage("csWebdavForbidden", null);
			ServiceException e = new ServiceException(msg);
			e.m_protocolCode = 403;
			e.m_errorCode = -64;

			throw e;
		}

		// Missing write permission is reported as 412, not 403.
		if (!userCanWrite(fileRef))
		{
			String msg = LocaleUtils.encodeMessage("csUserCantWriteToPath", null);
			ServiceException e = new ServiceException(msg);
			e.m_protocolCode = 412;
			e.m_errorCode = -64;

			throw e;
		}
		checkLock(fileRef);
		Document xmlDoc = WebdavXMLUtils.getXML(m_binder);
		// Output document with a prop root that receives the lockdiscovery data.
		Document xmloutDoc = WebdavXMLUtils.getXML("prop");
		Element base = null;
		if (xmlDoc != null)
			base = WebdavXMLUtils.getBase(xmlDoc);
		String strlocktype = null;
		String strlockscope = null;
		Element owner = null;
		String dDocName = null;
		// Only an existing document has a dDocName; for any other path the lock stays virtual.
		if (fileRef.isFile())
			dDocName = fileRef.getFileID();

		// A body means a new lock request; no body means refreshing an existing lock.
		if (base != null)
		{
			try
			{
				// A missing locktype element surfaces as a NullPointerException, which is reported
				// as a 500 naming the XML parser setup.
				Element locktype = WebdavXMLUtils.getElement(base, "locktype");
				strlocktype = (String) WebdavXMLUtils.getChildNames(locktype)
						.elementAt(0);
			}
			catch (NullPointerException e)
			{
				String msg = LocaleUtils.encodeMessage("csWebdavJaxpProperlyInstalled", null);
				SystemUtils.err(e, msg);
				ServiceException se = new ServiceException(msg, e);
				se.m_protocolCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
				throw se;
			}
			Element lockscope = WebdavXMLUtils.getElement(base, "lockscope");
			// lockscope has no such guard, so a body without it throws from here.
			strlockscope = (String) WebdavXMLUtils.getChildNames(lockscope)
					.elementAt(0);
			owner = WebdavXMLUtils.getElement(base, "owner");
			if (owner == null)
			{
				// Status-Code 400 : Bad Request;
				String msg = LocaleUtils.encodeMessage("csWebdavBadRequest", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 400;
				throw se;
			}
			// A deep clone keeps the owner element usable after the request document is discarded.
			owner = (Element) owner.cloneNode(true);

			// Only exclusive locks are granted; shared scope gets 403.
			if (!strlockscope.equalsIgnoreCase("exclusive"))
			{
				String msg = LocaleUtils.encodeMessage("csWebdavForbidden", null);
				ServiceException e = new ServiceException(msg);
				e.m_protocolCode = 403;
				e.m_errorCode = -64;

				throw e;
			}

			if (strlocktype.equalsIgnoreCase("write"))
			{
				boolean bVirtual = true;
				// An existing document is checked out through lock(), which throws 423 if another
				// user holds it. Otherwise the lock exists only in the lock manager.
				if (dDocName != null)
				{
					lock(dDocName);
					bVirtual = false;
				}

				String strTimeout = m_binder.getEnvironmentValue("TIMEOUT");
				if (m_bWebDAVDebugLocks)
				{
					System.out.println("Raw Timeout String=" + strTimeout);
				}

				if (strTimeout != null)
				{
					// Only the first listed timeout is used. Example: Second-600, Infinite becomes
					// Second-600.
					int commaIndex = strTimeout.indexOf(",");
					if (commaIndex >= 0)
					{
						strTimeout = strTimeout.substring(0, commaIndex);
					}
				}
				if (m_bWebDAVDebugLocks)
				{
					System.out.println("Processed Timeout String="
							+ strTimeout);
				}

				String strDepth = m_binder.getEnvironmentValue("DEPTH");
				if (strDepth == null)
					strDepth = "infinity";
				// Defaults to 120000 ms when the header is absent or names no unit that is
				// understood; -1 stands for an infinite lock.
				long ntimeout = 120000;
				if (strTimeout != null && strTimeout.length() > 0)
				{
					if (strTimeout.toLowerCase().indexOf("infinite") != -1)
						ntimeout = -1;
					else
					{
						// The seconds value follows the seven characters of second-. Example:
						// Second-600 gives 600000 ms. A non-numeric value throws
						// NumberFormatException.
						int index = strTimeout.toLowerCase().indexOf("second-");
						if (index != -1)
						{
							ntimeout = (Long.valueOf(strTimeout.substring(
									index + 7).trim()).longValue() * 1000);
						}
					}
				}
				if (m_bWebDAVDebugLocks)
				{
					System.out.println("Timeout Long=" + ntimeout);
				}

				// The lock is recorded against the authenticated user name.
				String cSUser = m_binder.getLocal("dUser");

				fileRef.lock(strlocktype, strlockscope, ntimeout, owner,
						strDepth, bVirtual, cSUser, m_binder, m_service);
				GalvoRioXML.setLockProp(fileRef, xmloutDoc);

				// find Lock Id
				WebdavLock lock = fileRef.getLock();
				// The token header wraps the URL-encoded lock id in angle brackets with the
				// opaquelocktoken scheme.
				String token = "<opaquelocktoken:"
						+ StringUtils.urlEncodeEx(lock.getId(), true, "Full", "UTF-8") + ">";
				m_binder.putLocal("Lock-Token", token);

				m_binder.putLocal("httpStatusReturnCode", "200");
				WebdavUtils.send(xmloutDoc, m_binder, m_service);

			}
		}
		else
		{
			// With no body, an existing lock is refreshed; if there is none, the request gets 400.
			if (fileRef.isLocked())
			{
				// Refresh lock for fileRef
				fileRef.updateLock();
			}
			else
			{
				String msg = LocaleUtils.encodeMessage("csWebdavBadLockRequest", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 400;
				se.m_errorCode = -64;

				throw se;
			}
			GalvoRioXML.setLockProp(fileRef, xmloutDoc);

			// find Lock Id
			WebdavLock lock = fileRef.getLock();
			String token = "<opaquelocktoken:"
					+ StringUtils.urlEncodeEx(lock.getId(), true, "Full", "UTF-8") + ">";
			m_binder.putLocal("Lock-Token", token);
			m_binder.putLocal("httpStatusReturnCode", "200");
			WebdavUtils.send(xmloutDoc, m_binder, m_service);
		}
	}

	/* ---------------------------------------------------------------------- */
	protected boolean userCanWrite(WebDAVFileRef theFileRef)
	{
		// Folder revisions below 90, or none registered, skip the permission check and allow the
		// write.
		Integer foldersVersion = (Integer)SharedObjects.getObject("Folders", "Revision");
		if(foldersVersion == null || foldersVersion.intValue() < 90)
		{
			return true;
		}

		try
		{
			Properties service = new Properties();
			service.put("IdcService", "WEBDAV_CAN_WRITE_TO_PATH");

			// The whole reference path is sent as level keys so that the server can check that
			// exact folder.
			for (int i = 0; i < theFileRef.getRefSize(); i++)
			{
				service.put("level" + i, theFileRef.getRealCollectionAt(i));
			}

			DataBinder db = executeService(service);

			// A missing canWriteCollection value counts as writable.
			boolean isCanWrite = StringUtils.convertToBool(db.getAllowMissing("canWriteCollection"), true);
			if (isCanWrite)
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			if (SystemUtils.isActiveTrace("services"))
			{
				SystemUtils.trace("services", "Unable to determine write access to path: " + e);
			}
		}

		// Any failure while asking the server denies the write.
		return false;
	}

	/* ---------------------------------------------------------------------- */

	private void lock(String dDocName) throws DataException, ServiceException
	{
		// Checkout fails with 423 only when someone other than the current user holds it; the
		// user's own checkout passes.
		if (isLockedByAnother(dDocName))
		{
			String msg = LocaleUtils.encodeMessage("csWebdavFileIsLockedByAnotherUser", null);
			ServiceException e = new ServiceException(msg);
			e.m_protocolCode = 423;
			e.m_errorCode = -64;

			throw e;

		}
		Properties service = new Properties();
		service.put("IdcService", "COLLECTION_LOCK");
		service.put("dDocName", dDocName);

		executeService(service);
	}

	/* ---------------------------------------------------------------------- */

	private boolean isLockedByAnother(String dDocName) throws DataException,
			ServiceException
	{
		// Searches for a current, checked-out revision of the name; collectionconverted and field
		// narrow the search.
		Properties service = new Properties();
		service.put("IdcService", "COLLECTION_SEARCH_CONTENT");
		service.put("collectionconverted", "true");
		service.put("dDocName", dDocName);
		service.put("current", "true");
		service.put("dIsCheckedOut", "1");
		service.put("field", "dIsCheckedOut");

		DataBinder db = executeService(service);
		ResultSet rs = db.getResultSet("content");
		// No matching checked-out row means the document is free.
		if (rs == null || rs.isEmpty())
			return false;

		String strCheckOutUser = ResultSetUtils.getValue(rs, "dCheckoutUser");
		// The comparison is with the current service user; an equal name means the user's own
		// checkout.
		if (strCheckOutUser.equals(m_service.getUserData().m_name))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/* ---------------------------------------------------------------------- */

	protected void checkLock(WebDAVFileRef theFileRef) throws ServiceException
	{
		// Real lock, meaning a document checkout. If the client's If header holds "(<T>)" or its
		// Lock-Token header holds "<T>", where T is the lock's token, the request may go ahead.
		if (theFileRef.isRealLocked())
		{
			WebdavLock lock = theFileRef.getLock();
			if (lock == null)
			{
				return;
			}

			// IsLocked=1 goes into the environment whenever a lock record exists, even if the
			// token then matches.
			m_binder.setEnvironmentValue("IsLocked", "1");
			String strIf = m_binder.getEnvironmentValue("IF");
			String strToken = m_binder.getEnvironmentValue("LOCK-TOKEN");

			if ((strIf != null && strIf.indexOf("(<" + lock.getToken() + ">)") >= 0)
					|| (strToken != null && strToken.indexOf("<"
							+ lock.getToken() + ">") >= 0))
			{
				return;
			}
			else
			{
				// Without a matching token, a document still checked out means someone else holds
				// it, and the request gets 423.
				String stringIsCheckedout = theFileRef.getMeta("dIsCheckedOut");
				if (stringIsCheckedout != null && stringIsCheckedout.equals("1"))
				{
					String msg = LocaleUtils.encodeMessage("csWebdavFileIsLockedByAnotherUser", null);
					ServiceException e = new ServiceException(msg);
					e.m_protocolCode = 423;
					e.m_errorCode = -64;

					throw e;
				}
			}

			// A lock record whose document is no longer checked out is stale. It is removed,
			// failures are ignored, and the request continues.
			if (lock != null)
			{
				try
				{
					theFileRef.removeLock(m_binder, m_service);
				}
				catch (Exception e)
				{
					// unable to remove
				}
			}
		}

		else if (theFileRef.isVirtualLocked())
		{
			// Virtual lock on a path with no document: the token must match, and there is no
			// stale-lock path.
			WebdavLock lock = theFileRef.getLock();
			if (lock == null)
			{
				return;
			}

			m_binder.setEnvironmentValue("IsLocked", "1");
			String strIf = m_binder.getEnvironmentValue("IF");
			String strToken = m_binder.getEnvironmentValue("LOCK-TOKEN");

			if ((strIf != null && strIf.indexOf("(<" + lock.getToken() + ">)") >= 0)
					|| (strToken != null && strToken.indexOf("<"
							+ lock.getToken() + ">") >= 0))
			{
				return;
			}
			else
			{
				String msg = LocaleUtils.encodeMessage("csWebdavLockTokenDoesNotMatch", null);
				ServiceException e = new ServiceException(msg);
				e.m_protocolCode = 423;
				e.m_errorCode = -64;

				throw e;
			}
		}
	}

	/* ---------------------------------------------------------------------- */

	public void galvoRioUnlock() throws DataException, ServiceException
	{
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(m_binder);
		getReferenceInfo(m_binder, fileRef);

		// A virtual lock is only released in the lock manager; there is no checkout to undo.
		if (fileRef.isVirtualLocked())
		{
			checkLock(fileRef);
			// It is a virtual lock that we do not need to track
			fileRef.removeLock(m_binder, m_service);
			m_binder.putLocal("httpStatusReturnCode", "204");
			return;
		}

		// A folder holds no real lock, so unlocking one gets 403.
		if (!fileRef.isFile())
		{
			// Status-Code 403 : Forbidden.
			String msg = LocaleUtils.encodeMessage("csWebdavCantUnlockCollection", null);
			ServiceException e = new ServiceException(msg);
			e.m_protocolCode = 403;
			e.m_errorCode = -64;
			throw e;
		}

		checkLock(fileRef);
		try
		{
			// Undoes the checkout through COLLECTION_UNLOCK.
			unlock(m_binder, fileRef.getFileID());
		}
		catch (ServiceException e)
		{
			String errorStatus = e.getMessage();
			// Any error whose message lacks csIsNotCheckedOutError, compared case-insensitively,
			// is rethrown at once.
			if(errorStatus != null && errorStatus.toLowerCase().indexOf("csisnotcheckedouterror") < 0 )
			{
				throw e;
			}
			else
			{
				// a "not checked out" error is accepted while WebdavLocksManager still holds the lock
				if (!WebdavLocksManager.isLocked(fileRef.getFileID()))
				{
					throw e;
				}
			}
		}
		// The lock-manager record is removed only after the checkout has been undone, or after a
		// tolerated not-checked-out error.
		fileRef.removeLock(m_binder, m_service);
		m_binder.putLocal("httpStatusReturnCode", "204");
	}

	/* ---------------------------------------------------------------------- */

	private void unlock(DataBinder data, String dDocName)
			throws DataException, ServiceException
	{
		Properties service = new Properties();
		service.put("IdcService", "COLLECTION_UNLOCK");
		service.put("dDocName", dDocName);

		executeService(service);
	}

	// unlock expired lock
	public void lockExpired(WebDAVFileRef file)
	{
		// Virtual locks have no checkout, so expiry needs no server call.
		if (file.isVirtualLocked())
		{
			return;
		}

		Properties service = new Properties();
		service.put("IdcService", "COLLECTION_UNLOCK");
		service.put("dDocName", file.getFileID());
		try
		{
			// A fresh binder shares m_binder's environment, so the unlock runs with the same
			// request context without touching m_binder's locals.
			DataBinder db = new DataBinder();
			db.setEnvironment(m_binder.getEnvironment());
			db.setLocalData(service);

			executeCommand("COLLECTION_UNLOCK", db);
		}
		catch (Exception e)
		{
			// Failures are printed and swallowed, so an expiry never throws to its caller.
			System.out.println("WebdavHandler.lockExpired("
					+ file.getFileID() + ")\t:" + e);
		}
	}

	/* ---------------------------------------------------------------------- */

	public void galvoRioDelete() throws ServiceException, DataException
	{
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(m_binder);
		getReferenceInfo(m_binder, fileRef);
		// delete throws for a missing target or a held lock, so 204 is set only after success.
		delete(fileRef);
		m_binder.putLocal("httpStatusReturnCode", "204");
	}

	/* ---------------------------------------------------------------------- */

	protected void delete(WebDAVFileRef theFileRef) throws DataException,
			ServiceException
	{
		// The lock check comes first, so a locked target gives 423 even when it would also give
		// 404.
		checkLock(theFileRef);
		if (!theFileRef.doesExist())
		{
			// Status-Code 404 : Not Found.
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;
			se.m_errorCode = -64;

			throw se;
		}
		else if (theFileRef.isFile())
		{
			String dDocName = theFileRef.getFileID();
			// A document checked out by another user cannot be deleted.
			if (isLockedByAnother(dDocName))
			{
				String msg = LocaleUtils.encodeMessage("csWebdavFileIsLockedByAnotherUser", null);
				ServiceException e = new ServiceException(msg);
				e.m_protocolCode = 423;
				e.m_errorCode = -64;

				throw e;
			}

			// A document is deleted through COLLECTION_DELETE_ALL, with its dDocName and the
			// reference meta.
			Properties service = theFileRef.getMeta();
			service.put("IdcService", "COLLECTION_DELETE_ALL");
			service.put("current", "true");
			service.put("dDocName", dDocName);
			service.put("collectionconverted", "true");
			executeService(service);
		}
		else
		{
			Properties service = theFileRef.getMeta();
			service.put("IdcService", "COLLECTION_DELETE");
			// A folder is deleted by levels; metaleveltoggle is ref size minus one, so /a/b sends
			// 1.
			service.put("metaleveltoggle", String.valueOf(theFileRef.getRefSize() - 1));
			executeService(service);
		}

		// The path association is dropped only after the service succeeds.
		theFileRef.removeAssociation();
	}

	/* ---------------------------------------------------------------------- */

	public void galvoRioCopy() throws DataException, ServiceException
	{
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(m_binder);
		getReferenceInfo(m_binder, fileRef);
		fileRefDest = (WebDAVFileRef) WebDAVFileRef.getDestinationReference(m_binder);
		getReferenceInfo(m_binder, fileRefDest);

		// As in MOVE, a source under a real lock cannot be copied, whatever token the client
		// sends.
		if (fileRef.isRealLocked())
		{
			String msg = LocaleUtils.encodeMessage("csWebdavFileIsLockedByAnotherUser", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 423;
			se.m_errorCode = -64;

			throw se;
		}

		String strOverwrite = m_binder.getEnvironmentValue("OVERWRITE");
		if (strOverwrite == null)
			strOverwrite = "T";
		boolean bExists = false;
		if (fileRefDest.doesExist())
		{
			if (strOverwrite.equalsIgnoreCase("F"))
			{
				// Status-Code 412 : Precondition Failed.
				String msg = LocaleUtils.encodeMessage("csUnableToOverwriteFlagIsFalse", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 412;
				se.m_errorCode = -64;

				throw se;
			}
			else if (strOverwrite.equalsIgnoreCase("T"))
			{
				bExists = true;
				try
				{
					// The overwritten destination is deleted first. A ServiceException with a
					// negative protocol code is ignored and the copy goes ahead; any other
					// non-service failure becomes 403.
					delete(fileRefDest);
				}
				catch (ServiceException e)
				{
					// errors without a protocol code are ignored
					if (e.m_protocolCode >= 0)
					{
						throw e;
					}
				}
				catch (Exception e)
				{
					// Unknown error?
					String msg = LocaleUtils.encodeMessage("csWebdavForbidden", null);
					ServiceException se = new ServiceException(msg);
					se.m_protocolCode = 403;
					se.m_errorCode = -64;

					throw se;
				}
			}
		}

		fileRefDest.setDependant(fileRef);

		Properties service = new Properties();
		Properties refmeta = fileRef.getMeta();
		Enumeration e = refmeta.propertyNames();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			// Unlike MOVE, every source meta key is sent with the prefix "from", not only the
			// level keys.
			service.put("from" + key, refmeta.getProperty(key));
		}
		Properties refdestmeta = fileRefDest.getMeta();
		e = refdestmeta.propertyNames();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			// The destination's dDocName is left out, so the copied document gets a new name.
			if (!key.equals("dDocName"))
				service.put("to" + key, refdestmeta.getProperty(key));
		}

		service.put("current", "true");
		if (fileRef.isFile())
			service.put("IdcService", "COLLECTION_COPY_ALL");
		else
			service.put("IdcService", "COLLECTION_COPY_COLLECTION");
		DataBinder db = executeService(service);
		if (fileRef.isFile())
		{
			// The copy's new dDocName, read from the service result, is bound to the destination
			// path.
			fileRefDest.associate(db.getLocal("dDocName"));
		}

		if (bExists)
		{
			// Status-Code 204: Operation success and other case success
			m_binder.putLocal("httpStatusReturnCode", "204");
		}
		else
		{
			// Status-Code 201: Created
			m_binder.putLocal("httpStatusReturnCode", "201");
		}
	}

	/* ---------------------------------------------------------------------- */

	public void galvoRioPropFind() throws DataException, ServiceException
	{
		DataBinder data = m_binder;
		fileRef = (WebDAVFileRef) WebDAVFileRef.getReference(data);
		getReferenceInfo(data, fileRef);

		// Unlike GET, a path holding only a virtual lock also counts as existing, so clients can
		// discover locks on paths that have no document.
		if (!fileRef.isFile() && !fileRef.isProvenCollection()
				&& !fileRef.isVirtualLocked() && !fileRef.isLink())
		{
			// Status-Code 404 : Not Found.
			String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 404;
			se.m_errorCode = -64;

			throw se;
		}

		String depth = m_binder.getEnvironmentValue("DEPTH");
		if (depth != null)
			depth = depth.trim();
		// only respect a 0 or 1 depth for collections
		if (( (!fileRef.isProvenCollection() && !fileRef.isLink()) && (depth == null || !depth.equals("0")) ))
		{
			depth = "0";
		}
		// For folders a missing, empty or unknown depth becomes infinity and gets 400, so folder
		// PROPFIND needs Depth 0 or 1.
		if (depth == null || depth.length() == 0)
		{
			depth = "infinity";
		}
		else if (!depth.equals("0") && !depth.equals("1"))
		{
			depth = "infinity";
		}
		if (depth.equalsIgnoreCase("infinity"))
		{
			String msg = LocaleUtils.encodeMessage("csInfinityDisallowed", null);
			ServiceException se = new ServiceException(msg);
			se.m_protocolCode = 400;
			se.m_errorCode = -64;

			throw se;
		}

		Document xmlDoc = null;
		xmlDoc = WebdavXMLUtils.getXML(data);
		Document xmloutDoc = WebdavXMLUtils.getXML();

		String[] requestProps = null;
		// Without a body, requestProps stays null and is passed on as null.
		if (xmlDoc != null)
		{
			requestProps = WebdavXMLUtils.getReqProperties(xmlDoc);
		}

		// bCur is true, so the folder's own entry is included along with its children.
		writeProps(data, xmloutDoc, depth, fileRef, requestProps, m_service, m_workspace, true);

		// Status-Code 207 : Multi-Status.
		m_binder.putLocal("httpStatusReturnCode", "207");
		WebdavUtils.send(xmloutDoc, m_binder, m_service);
	}

	/* ---------------------------------------------------------------------- */
	public static void writeProps(DataBinder data, Document xmlout,
			String depth, WebDAVFileRef fileRef, String[] requestProps,
			Service service, Workspace workspace, boolean bCur)
			throws DataException, ServiceException
	{
		// Content is listed for a document at depth 0 or for anything at depth 1. A folder at
		// depth 0 skips this query and gets only its own entry below.
		if ((depth.equals("0") && fileRef.isFile()) || depth.equals("1")
				|| depth.equalsIgnoreCase("infinity"))
		{
			Properties p = new Properties();
			// hard=true is sent only for depth 1 listings.
			if (depth.equals("1"))
				p.put("hard", "true");
			int i;
			// i ends equal to the path size and is read below, so a document at the root level
			// gets collectionconverted=true.
			for (i = 0; i < fileRef.getPathSize(); i++)
				p.put("level" + i, fileRef.getRealCollectionAt(i));

			if (fileRef.isFile())
			{
				// A linked file is fetched through COLLECTION_GET_LINKS, with the results named
				// CONTENT.
				if (fileRef.isLink())
				{
					p.put("IdcService", "COLLECTION_GET_LINKS");
					p.put("dLinkID", fileRef.getLinkID());
					p.put("resultSetName", "CONTENT");
				}
				else
				{
					if (i == 0)
						p.put("collectionconverted", "true");
					// Depth 0 on a document asks for any workflow state, as HEAD does.
					if (depth.equals("0"))
						p.put("anyState", "true");
					p.put("IdcService", "COLLECTION_SEARCH_CONTENT");
					p.put("dDocName", fileRef.getFileID());
				}
			}
			else
			{
				// A folder's documents come from COLLECTION_GET_CONTENTS.
				p.put("IdcService", "COLLECTION_GET_CONTENTS");
			}

			p.put("current", "true");
			DataBinder db = new DataBinder();
			//include merging localdata
			db.merge(data);
			db.setLocalData(p);
			// Runs on a copy, so the caller's binder does not receive the listing.
			db = executeService(db, service, workspace);
			// The result set name differs by service, so CONTENT, CONTENTS and content are tried
			// in that order.
			ResultSet rsContent = db.getResultSet("CONTENT");
			if (rsContent == null)
			{
				rsContent = db.getResultSet("CONTENTS");
			}
			if (rsContent == null)
			{
				rsContent = db.getResultSet("content");
			}

			// A missing document becomes a 404 entry inside the multistatus XML instead of an
			// exception, so the response still returns 207.
			if ( fileRef.isFile() && (rsContent == null || rsContent.isEmpty()))
			{
				// Status-Code 404 : Not Found.
				String msg = LocaleUtils.encodeMessage("csWebdavFileDoesNotExist", null);
				ServiceException se = new ServiceException(msg);
				se.m_protocolCode = 404;
				WebdavXMLUtils.addErrorAndReport(xmlout, WebdavUtils.getPath(data), se);
			}
			else
			{
				// FILENAME rows give the order of file names, handed to the reference before the
				// XML is written.
				ResultSet rsFilename = db.getResultSet("FILENAME");

				Vector<String> v = new Vector<>();
				if (rsFilename != null && !rsFilename.isEmpty())
				{
					do
					{
						v.addElement(rsFilename.getStringValue(0));
					} while (rsFilename.next());
				}
				fileRef.setFilenameMetaOrder(v);
				fileRef.setChildStructure(db.getLocalData());
				// loadUserConfig runs through this handler before webview is read, as in
				// constructEtag.
				ServiceHandler handler = service.getHandler("GalvoRioHandler");
				service.doCodeEx("loadUserConfig", handler);
				boolean isWebView = DataUtils.getBoolean(data, "webview", false);

				GalvoRioXML.writeItemsXMLEx(requestProps, rsContent,
							  "dDocName", m_hMetaMapping,
							  fileRef, fileRef.getPathSize(), false, null, xmlout, isWebView);

			}
		}
		// The folder pass runs even after the content pass above, so a folder at depth 1 gets its
		// documents and then its own and child entries.
		if (fileRef.isProvenCollection()) // Make sure that this a folder to
											// avoid the error of trying to
											// write the folders itself as a
											// document
		{
			boolean bDone = false;
			int i = 0;

			while (!bDone)
			{
				// nPos is the index of the last level at pass 0. Example: /a/b has ref size 2, so
				// nPos is 1; the root has ref size 0, so nPos is -1.
				int nPos = fileRef.getRefSize() + i - 1;
				if (i == 0)
				{
					if (bCur && !fileRef.isFile())
					{
						String strCollection = "";
						// The root has no folder record, so its entry is written with an empty
						// name.
						if (nPos == -1)
						{
							GalvoRioXML.writeItemsXML(requestProps, null,
									strCollection, m_hMetaMapping, fileRef, nPos + 1, true, xmlout);

						}
						else
						{
							// The folder's own record comes from COLLECTION_GET_COLLECTION, or
							// from COLLECTION_GET_LINKS for a link; an empty result falls back to
							// the empty-name entry.
							Properties p = new Properties();
							if (fileRef.isLink())
							{
								p.put("IdcService", "COLLECTION_GET_LINKS");
								p.put("dLinkID", fileRef.getLinkID());
								p.put("resultSetName", "COLLECTION");
							}
							else
							{
								p.put("IdcService", "COLLECTION_GET_COLLECTION");
								for (int j = 0; j < nPos + 1; j++)
									p.put("level" + j, fileRef.getRealCollectionAt(j));
							}
							DataBinder db = new DataBinder();
							//include merging localdata
							db.merge(data);
							db.setLocalData(p);

							db = executeService(db, service, workspace);
							ResultSet rs = db.getResultSet("COLLECTION");
							if (rs != null && !rs.isEmpty())
							{
								GalvoRioXML.writeItemsXML(requestProps, rs,
										"dCollectionName", m_hMetaMapping, fileRef, nPos, true, xmlout);

							}
							else
								GalvoRioXML.writeItemsXML(requestProps, null,
										strCollection, m_hMetaMapping, fileRef, nPos + 1, true, xmlout);
						}
					}
				}
				else
				{
					// Pass 1 lists the child folders of the full reference path.
					Properties p = new Properties();

					p.put("IdcService", "COLLECTION_GET_COLLECTIONS");
					for (int j = 0; j < fileRef.getRefSize(); j++)
						p.put("level" + j, fileRef.getRealCollectionAt(j));

					DataBinder db = new DataBinder();
					//include merging localdata
					db.merge(data);
					db.setLocalData(p);

					db = executeService(db, service, workspace);
					ResultSet rs = db.getResultSet("COLLECTIONS");
					// An empty COLLECTIONS set ends the loop, but a present empty set is still
					// written.
					if (rs == null || rs.isEmpty())
					{
						bDone = true;
					}
					if (rs != null)
					{
						fileRef.setChildStructure(db.getLocalData());
						GalvoRioXML.writeItemsXML(requestProps, rs,
								"dCollectionName", m_hMetaMapping, fileRef, fileRef.getRefSize() + i, true, xmlout);
					}

				}
				// Depth 0 stops after the collection itself and depth 1 after one listing pass;
				// infinity is rejected in galvoRioPropFind before this point.
				if ((i == 0 && depth.equals("0")) || (i == 1 && depth.equals("1")))
				{
					break;
				}
				++i;
			}
		}
		// Return information about virtual lock, if any
		if (fileRef.isVirtualLocked())
		{
			GalvoRioXML.writeItemsXML(requestProps, null,
						  "dDocName", m_hMetaMapping,
						  fileRef, fileRef.getPathSize(), false, xmlout);
		}
	}

	/* ---------------------------------------------------------------------- */

	public String getUrlPrefixByCollectionID(String collectionID)
	{
		// Starts from the local webdavPrefix plus a slash, or from a single slash.
		String webdavPrefix = m_binder.getLocal("webdavPrefix");
		StringBuffer prefix;
		if (webdavPrefix != null)
		{
			prefix = new StringBuffer(webdavPrefix + "/");
		}
		else
		{
			prefix = new StringBuffer("/");
		}
		// For anything other than a non-forced document, the folder path of the given collection
		// ID is looked up and appended.
		if (!(fileRef.isFile() && !fileRef.isForcedFile()))
		{
			Properties service = new Properties();
			service.put("IdcService", "COLLECTION_GET_INFO");
			service.put("byid", "true");
			service.put("hasCollectionID", "true");
			service.put("contentid", collectionID);
			service.put("dCollectionID", collectionID);
			DataResultSet rs = null;
			try {
				DataBinder db = executeService(service);
				ResultSet  rsSource = db.getResultSet("PATH");
				// The PATH set is copied into a DataResultSet when needed so that getFieldInfo can
				// find the dCollectionName column.
				if (rsSource instanceof DataResultSet )
				{
					rs = (DataResultSet)rsSource;
				}
				else
				{
					rs = new DataResultSet();
					rs.copy(rsSource);
				}

				FieldInfo fieldInfo = new FieldInfo();
				rs.getFieldInfo("dCollectionName", fieldInfo);
				int index = fieldInfo.m_index;

				rs.first();
				// Each folder name is appended with a trailing slash. Example: prefix /dav with
				// rows a and b gives /dav/a/b/.
				do {
					prefix.append(rs.getStringValue(index) + "/");
				} while (rs.next());
			} catch (Exception e) {
				// Any failure, including a missing PATH set, returns the prefix built so far.
				return prefix.toString();
			}
		}
		return prefix.toString();
	}

	/* ---------------------------------------------------------------------- */

	private void getReferenceInfo(DataBinder data, WebDAVFileRef theFileRef)
			throws DataException, ServiceException
	{

		// A document that is already resolved and not forced needs no lookup.
		if ( theFileRef.isFile() && !theFileRef.isForcedFile())
		{
			return;
		}
		DataBinder db = new DataBinder();
		// Cloned so the lookup's extra keys do not leak into the reference meta.
		db.setLocalData((Properties) theFileRef.getMeta().clone());
		db.putLocal("IdcService", "COLLECTION_GET_REFERENCE");
		boolean bPreForced = theFileRef.isForcedFile();
		// File mode is forced on just while getFileID is read, then restored, so the id is taken
		// as if the path named a file.
		theFileRef.forceIsFile(true);
		if (theFileRef.getRefSize() != 0)
		{
			// A reference that was already forced looks up by id.
			if (bPreForced)
				db.putLocal("byid", "true");
			db.putLocal("contentid", theFileRef.getFileID());
		}
		else
			db.putLocal("contentid", "-1");
		theFileRef.forceIsFile(bPreForced);
		db = executeService(db, m_service, m_workspace);

		// The lookup's locals become the reference's file structure, from which its existence,
		// lock and type queries answer.
		theFileRef.setFileStructure(db.getLocalData());
	}

	/* ---------------------------------------------------------------------- */

	private DataBinder executeService(Properties p) throws DataException,
			ServiceException
	{
		// Runs on a new binder holding only p plus m_binder's environment.
		return executeService(p, null);
	}

	/* ---------------------------------------------------------------------- */

	private DataBinder executeService(Properties p, DataBinder db)
			throws DataException, ServiceException
	{
		DataBinder temp = new DataBinder();
		temp.setLocalData(p);
		if (db == null)
		{
			db = new DataBinder();
		}
		// Properties are merged into the given binder, so existing locals that p does not name are
		// kept.
		db.merge(temp);

		db.m_isJava = true;
		db.setEnvironment(m_binder.getEnvironment());
		// The ISO UTC date format is applied before the command runs, so dates in the result come
		// out in that format.
		setWebdavDateFormat(db, null);

		executeCommand(db.getLocal("IdcService"), db);
		// DoPropfindDateLocalization asks for the result binder to be localized afterwards.
		if (StringUtils.convertToBool(m_binder.getLocal("DoPropfindDateLocalization"), false))
		{
			ExecutionContext cxt = new ExecutionContextAdaptor();

			String userDateFormat = m_binder.getAllowMissing("UserDateFormat");
			if (userDateFormat != null && userDateFormat.length() > 0)
			{
				// Even with a user date format present, the ISO pattern in UTC is installed; the
				// user's format string is only stored as a local.
				IdcDateFormat fmt = (IdcDateFormat) LocaleResources.m_iso8601Format.clone();
				try
				{
					fmt.setPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
				}
				catch (Exception e)
				{
					System.out.println(e);
				}
				// iso formats are always in UTC time
				fmt.setTimeZone(new IdcTimeZone(0, "UTC"));
				db.m_blDateFormat = fmt;
				db.m_determinedDataDateFormat = true;
				db.putLocal("UserDateFormat", userDateFormat);
				cxt.setCachedObject("UserDateFormat", fmt);
			}

			String userTimeZone = m_binder.getAllowMissing("UserTimeZone");
			if (userTimeZone != null && userTimeZone.length() > 0)
			{
				// The time zone is cached as read from m_binder's locals.
				db.putLocal("UserTimeZone", userTimeZone);
				cxt.setCachedObject("UserTimeZone", m_binder.getLocal("UserTimeZone"));
			}

			DataBinderLocalizer localizer = new DataBinderLocalizer(db, cxt);
			localizer.localizeBinder(3);
		}
		return db;
	}

	/* -------------------------------------------------------- */

	private Service myDoService() throws ServiceException, DataException
	{
		// Returns null when no IdcService is set; galvoRioGet casts the result, so it must
		// always set one.
		String command = m_binder.getLocal("IdcService");

		// Returns null when m_binder names no IdcService.
		if (command == null || command.trim().length() == 0)
		{
			return null;
		}

		Service newService = null;

		// If FileService command is entered locally, then merge the databinders
		DataBinder db = m_binder;
		command = db.getLocal("IdcService");
		if (command == null || command.trim().length() <= 0)
		{
			return null;
		}
		// Runs on m_binder itself, so the service's results go straight into the request's binder.
		newService = executeCommand(command, db);
		CollectionHelper.merge(m_binder.getLocalData(), db.getLocalData());

		return newService;
	}

	/**
	 * Execute a service internally on a copy of the given binder and return
	 * that binder.
	 */
	
	public static DataBinder executeService(DataBinder binder, Service service,
			Workspace workspace) throws DataException, ServiceException
	{
		// Runs on a fresh binder merged from the given one; the results are read from the returned
		// binder.
		DataBinder db = new DataBinder();
		//Include merging local data of the passed binder 
		db.merge(binder);
		db.m_isJava = true;
		db.setEnvironment(binder.getEnvironment());
		executeCommand(db.getLocal("IdcService"), db, service, workspace);
		return db;
	}

	/* ---------------------------------------------------------------------- */

	public static Service executeCommand(String cmd, DataBinder binder,
			Service service, Workspace workspace) throws DataException,
			ServiceException
	{
		// The secured form copies the caller's user and runs the global security check.
		return executeCommand(cmd, binder, service, workspace, true);
	}

	/* ---------------------------------------------------------------------- */

	public static Service executeCommand(String cmd, DataBinder binder,
			Service service, Workspace workspace, boolean bSecure)
			throws DataException, ServiceException
	{
		// Looks up the service definition by name.
		ServiceData serviceData = ServiceManager.getFullService(cmd);

		// createServiceException throws, so a missing service stops here.
		if (serviceData == null)
		{
			service.createServiceException(null,
					LocaleUtils.encodeMessage("csNoServiceDefined", null, cmd));
		}

		// The nested service works directly on the given binder and workspace.
		Service newService = ServiceManager.createService(serviceData.m_classID, workspace, null, binder, serviceData);

		// The count is copied from the caller, incremented and stored only on the new service.
		// Example: caller count 2 gives the child 3, and the caller keeps 2.
		Integer count = (Integer) service.getCachedObject("serviceCount");
		if (count == null)
		{
			count = new Integer(0);
		}
		// Increment the count of services.
		count = new Integer(count.intValue() + 1);
		newService.setCachedObject("serviceCount", count);

		// Shared objects, condition variables, locale, time zone and any user date format are
		// passed on so the nested service behaves like its caller.
		Hashtable hashtable = (Hashtable) service.getCachedObject("sharedObjects");
		if (hashtable != null)
		{
			newService.setCachedObject("sharedObjects", hashtable);
		}

		newService.setCachedObject("ConditionVariables", service.getCachedObject("ConditionVariables"));

		newService.setCachedObject("UserLocale", service.getCachedObject("UserLocale"));
		newService.setCachedObject("UserTimeZone", service.getCachedObject("UserTimeZone"));
		Object objUserDateFormat = service.getCachedObject("UserDateFormat");
		if (objUserDateFormat != null)
		{
			newService.setCachedObject("UserDateFormat", objUserDateFormat);
		}
		// Forces the ISO UTC format on the binder and caches it in the new service, overriding any
		// UserDateFormat copied just above.
		setWebdavDateFormat(binder, newService);

		newService.setSendFlags(true, true);

		newService.initDelegatedObjects();

		// With bSecure, the nested service runs as the caller's user and must pass the global
		// security check.
		if (bSecure)
		{
			newService.setUserData(service.getUserData());
			newService.globalSecurityCheck();
		}

		newService.preActions();

		try
		{
			newService.doActions();

			// A negative StatusCode left in the binder after doActions is turned into an exception
			// carrying StatusMessage.
			String errCode = binder.getLocal("StatusCode");
			if (errCode != null)
			{
				int code = NumberUtils.parseInteger(errCode, -1);
				if (code < 0)
				{
					throw new ServiceException(
							binder.getLocal("StatusMessage"));
				}
			}
		}
		catch (ServiceException e)
		{
			String errCode = binder.getLocal("StatusCode");
			int code = NumberUtils.parseInteger(errCode, -1);
			// StatusCode -64, -65 or -66, or any non-negative code, swallows the exception, so
			// execution continues to postActions. Any other negative code rethrows.
			if ((code < 0)
					&& (code != -64) && (code != -65) && (code != -66))
			{
				throw e;
			}
		}

		// postActions, subject updates and queued mail run only when no exception was rethrown.
		newService.postActions();

		newService.updateSubjectInformation(true);
		InternetFunctions.sendMailInQueue(newService);

		return newService;
	}
	/**
	 * Set the WebDAV ISO 8601 date format (UTC) on the binder and, when given,
	 * on the execution context.
	 * 
	 * @param binder
	 * @param cxt
	 * @throws DataException
	 */
	
  	public static void setWebdavDateFormat(DataBinder binder, ExecutionContext cxt)
  	throws DataException
	{
		// A clone of the shared ISO format is changed, so the global format object stays as it is.
		IdcDateFormat fmt = (IdcDateFormat)LocaleResources.m_iso8601Format.clone();		
		try
		{
			fmt.setPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
		}
		catch (Exception e)
		{
			// A pattern failure becomes a DataException, and the binder is left without the
			// format.
			throw new DataException(null, e);
		}
		// iso formats are always in UTC time
		fmt.setTimeZone(new IdcTimeZone(0, "UTC"));
		// Both the data and the locale date formats are set, so values are parsed and printed in
		// the same UTC form, year-month-day T time Z.
		binder.m_blDateFormat = fmt;
		binder.m_localeDateFormat = fmt;
		binder.putLocal("UserTimeZone", "UTC");
		binder.putLocal("UserDateFormat", "yyyy-MM-dd'T'HH:mm:ss'Z'");
		binder.m_determinedDataDateFormat = true;
		// The flag and locals record that this binder's dates are already in the WebDAV format.
		binder.putLocal("DidPropfindDateLocalization", "true");

		if (cxt != null)
		{
			cxt.setCachedObject("UserDateFormat", fmt);
		}
	}

	/* ---------------------------------------------------------------------- */
	
	public static Object idcVersionInfo(Object arg)
	{
		// Returns the same release-info string whatever the argument.
		return "releaseInfo=dev,releaseRevision=$Rev: 63806 $";
	}
}
