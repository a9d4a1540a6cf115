/*
 * Models a WebDAV request path as two element arrays: the path as requested, and a working path
 * resolved through the per-user profile's file associations, which can later be repointed. Cached
 * metadata handed in through setFileStructure and setChildStructure decides whether the entry is a
 * file or a proven collection. It also supplies dDocName and link data, and gives the filename
 * meta order used to build names of the form name, pre id, doc name, post id, extension, which the
 * filename getters parse back apart. Collection names are substituted on the way out and the
 * substitutions stored in the profile, so getMeta can turn path elements back into level0, level1,
 * ... metadata. Locks are looked up in WebdavLocksManager first by the original reference and then
 * by the file id, and profiles are shared across requests through a static table keyed by user.
 */
package galvorio;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.Service;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

import webdavcomponent.WebdavFileReference;
import webdavcomponent.WebdavLock;
import webdavcomponent.WebdavLocksManager;
import webdavcomponent.WebdavPathUtils;
import webdavcomponent.WebdavUtils;

public class WebDAVFileRef extends WebdavFileReference {
	/**
	 * Set by forceIsFile or setDependant and never derived from metadata; isFile() ORs it with
	 * m_isFileFWD, which setFileStructure sets from the cached isContent flag.
	 */
	private boolean m_bForceIsFile = false;
	private boolean m_isFileFWD = false;
	private WebdavProfile m_userProfile;
	private String m_prePathFWD = null;
	private DataBinder m_folderDataFWD;
	private String m_strReference;
	/**
	 * m_refOriginal holds the elements of the reference as requested and never changes after
	 * construction. m_ref starts as the elements of the profile's associated real file, and
	 * updatePath and setDependant replace it, so the two arrays can differ in both length and
	 * content.
	 */
	private String[] m_refOriginal;
	private String[] m_ref;
	/**
	 * Cleared only by setIncompleteMeta, which setDependant calls; getMeta reads it through
	 * isComplete.
	 */
	private boolean m_bCompleteMeta = true;
	private boolean m_bProvenCollection = false;
	private boolean m_useHashedFileNamesFWD = false;
	/**
	 * Cached metadata for this entry. Most getters check it for null, but getDocName,
	 * getFileExtension and setFileStructure read it directly, so a structure must be set before
	 * those are used.
	 */
	private Properties m_pFileStructure = null;
	/**
	 * Holds the filename0, filename1, ... keys that getFilenameMetaOrder turns into the ordered
	 * list of result-set columns used by buildUnmodifiedFilename.
	 */
	private Properties m_pChildStructure = null;
	private Vector m_vFilename = null;
	private boolean m_bUseOriginalName = false;

	public static final int WITHID = 0;
	public static final int WITHOUTID = 1;

	public void setFolderData(DataBinder data) {
		m_folderDataFWD = data;
	}

	public DataBinder getFolderData() {
		return m_folderDataFWD;
	}

	/**
	 * Both arrays are filled here, so an association recorded in the profile afterwards only
	 * reaches this object through updatePath or setDependant.
	 */
	public WebDAVFileRef(WebdavProfile userProfile, String strReference,
			String prepath) {
		m_userProfile = userProfile;
		m_strReference = strReference;
		m_prePathFWD = prepath;

		m_refOriginal = getExplodedPath(strReference);

		// the working path is the file associated with the reference
		WebdavProfile.FileAssociation assoc = userProfile.getFileAssoc(
				strReference, false);
		m_ref = getExplodedPath(assoc.getRealFile());
	}

	public static WebdavFileReference getReference(DataBinder data) {
		return new WebDAVFileRef(getUserProfile(data), WebdavUtils.getPath(data),
				WebdavUtils.getPrePath(data));
	}

	public static WebdavFileReference getDestinationReference(DataBinder data)
			throws ServiceException {
		return new WebDAVFileRef(getUserProfile(data), WebdavUtils
				.getDestRef(data), WebdavUtils.getPrePath(data));
	}

	// the profile of the request's user, kept from one request to the next
	private static Hashtable m_profiles = new Hashtable();

	/**
	 * Synchronized because the table is static and shared by all requests. The key goes through
	 * String.valueOf, so a request without dUser shares the profile stored under "null". Nothing
	 * here removes entries, so a user's associations and collection substitutions persist between
	 * requests.
	 */
	static synchronized WebdavProfile getUserProfile(DataBinder data) {
		String user = data.getLocal("dUser");
		WebdavProfile profile = (WebdavProfile) m_profiles.get(String.valueOf(user));
		if (profile == null) {
			profile = new WebdavProfile();
			profile.setUser(user);
			m_profiles.put(String.valueOf(user), profile);
		}
		return profile;
	}

	/**
	 * Rebuilds a reference string from every working element but the last and resolves it again
	 * through the profile; for m_ref [a, b, c.doc] the new reference is "/a/b/". At the root the
	 * loop does not run and the parent is "/".
	 */
	public WebdavFileReference getParent() {
		String strParent = "/";

		for (int i = 0; i < m_ref.length - 1; i++) {
			strParent += m_ref[i] + "/";
		}

		return new WebDAVFileRef(m_userProfile, strParent,
				m_prePathFWD);
	}

	public boolean isRoot() {
		return (m_ref.length == 0);
	}

	public Vector getFilenameMetaOrder() {
		// return the order if it was already set or computed
		if (m_vFilename != null) {
			return m_vFilename;
		}

		// otherwise, try to compute it from the child structure
		if (m_pChildStructure != null) {
			m_vFilename = new Vector();

			boolean bDone = false;
			int i = 0;
			// keep on looking for filename%
			while (!bDone) {
				String value = (String) m_pChildStructure
						.get("filename" + i);
				if (value != null) {
					m_vFilename.addElement(value);
				} else {
					bDone = true;
				}
				++i;
			}
			// returns the meta order for this reference
			return m_vFilename;
		}

		// if nothing is found, just return an empty vector
		return new Vector();
	}

	public void setFilenameMetaOrder(Vector v) {
		m_vFilename = v;
	}

	/**
	 * Resolves the profile association on every call instead of reading m_ref, so the result can
	 * differ from getRef after updatePath or setDependant.
	 */
	public String toString() {
		return m_userProfile.getFileAssoc(m_strReference, false)
				.getRealFile();
	}

	public void updatePath(String strReference) {
		m_ref = getExplodedPath(strReference);
	}

	/**
	 * Treats the first character of each remaining piece as a separator and drops empty pieces:
	 * "/a//b/c.txt" gives [a, b, c.txt] and "" gives an empty array. The method relies on the path
	 * starting with "/".
	 */
	public static String[] getExplodedPath(String strPath) {
		Vector dirs = new Vector();
		while (strPath.length() != 0) {
			int index = strPath.indexOf("/", 1);

			if (index != -1) {
				String dir = strPath.substring(1, index);
				if (dir.length() != 0)
					dirs.addElement(dir);
				strPath = strPath.substring(index);
			} else {
				String dir = strPath.substring(1);
				if (dir.length() != 0)
					dirs.addElement(dir);
				strPath = "";
			}
		}

		return WebdavUtils.toStringArray(dirs);

	}

	private String getPath(String[] path) {
		return getPath(path, isFile());
	}

	/**
	 * For a file the last element is appended without a trailing slash: [a, b, c.txt] gives
	 * "/a/b/c.txt". The array must not be empty when isFile is true, because path[path.length-1]
	 * is read.
	 */
	private static String getCompletePath(String[] path, boolean isFile) {
		return getPath(path, isFile) + (isFile ? path[path.length-1] : "");
	}
	
	/**
	 * Every element is written with a trailing slash, and the last one is left out for files: [a,
	 * b, c.txt] gives "/a/b/" as a file and "/a/b/c.txt/" otherwise.
	 */
	private static String getPath(String[] path, boolean isFile) {
		String ref = "/";
		
		for (int i = 0; i < path.length - (isFile ? 1 : 0); i++) {
			ref += path[i] + "/";
		}

		return ref;
	}

	public String[] getPathElements() {
		return m_ref;
	}

	public String getOriginalPath() {
		return getPath(m_refOriginal);
	}

	public String getPath() {
		return getPath(m_ref);
	}

	/**
	 * Stops at whichever comes first, size or the working path length: with m_ref [a, b, c], a
	 * size of 2 gives "/a/b/" and a size of 5 gives "/a/b/c/".
	 */
	public String getFullPath(int size) {
		String path = "/";

		for (int i = 0; i < size; i++) {
			if (m_ref.length > i) {
				path += m_ref[i] + "/";
			} else {
				break;
			}
		}

		return path;
	}

	/**
	 * Joins the elements with single slashes and adds a trailing slash only for non-files: [a, b]
	 * gives "/a/b" as a file and "/a/b/" otherwise, and an empty non-file path gives "//".
	 */
	private String getRef(String[] dir) {
		String ref = "/";

		for (int i = 0; i < dir.length; i++) {
			ref += dir[i];
			if (i != dir.length - 1) {
				ref += "/";
			}
		}

		if (!isFile()) {
			ref += "/";
		}

		return ref;
	}

	public String getRef() {
		return getRef(m_ref);
	}

	public String getPathAt(int i) {
		return m_ref[i];
	}

	/**
	 * Takes positions first from this original path and then from the other reference's original
	 * path, up to this reference's path size. With an original [a, b], a path size of 3 and the
	 * other original [x, y, z, w], the result is [a, b, z] and the method returns "/a/b/z/".
	 */
	public String getMergedOriginalPath(WebDAVFileRef ref) {
		String[] path = new String[getPathSize()];

		int i = 0;
		for (i = 0; (i < m_refOriginal.length) && (i < getPathSize()); i++) {
			path[i] = m_refOriginal[i];
		}

		for (; (i < ref.m_refOriginal.length) && (i < getPathSize()); i++) {
			path[i] = ref.m_refOriginal[i];
		}

		return getPath(path, false);
	}

	public String getOriginalFilename() {
		return m_refOriginal[m_refOriginal.length - 1];
	}

	public String getVaultFilename() {
		return getVaultFilename(true);
	}

	/**
	 * @param mustExist
	 *            when true, a non-file reference yields null
	 */
	public String getVaultFilename(boolean mustExist) {
		if (!isFile() && mustExist)
			return null;

		// With hashed names the last original element is parsed as base, pre id, doc name, post
		// id, dot, extension. Taking P as the pre id and Q as the post id, "planPD7Q.doc" gives
		// "plan.doc".
		if (m_useHashedFileNamesFWD) {
			String extension = getExtension();
			String fullName = m_refOriginal[m_refOriginal.length - 1];
			int length = fullName.length();
			// Removes the extension together with its dot, so "planPD7Q.doc" with the extension
			// "doc" leaves "planPD7Q".
			String name = fullName.substring(0, length - extension.length() - 1);

			// look for the POSTCONTENT tag
			int closed = name.lastIndexOf(WebdavPathUtils.getPostContentID());
			if (closed != -1) {
				// look for the PRECONTENT tag
				int open = name.lastIndexOf(WebdavPathUtils.getPreContentID());
				if (open != -1) {
					return name.substring(0, open) + "." + extension;
				}
			}
		}
		
		// Reached when hashing is off or either tag is missing; the fallback reads the working
		// path, not the original one parsed above.
		return m_ref[m_ref.length - 1];
	}

	public String getLastRef() {
		return m_ref[m_ref.length - 1];
	}

	public String getFilename() {
		if (!isFile())
			return null;

		return m_ref[m_ref.length - 1];
	}
	

	public String getDisplayedFilename() {
		if (!isFile())
			return null;

		return m_ref[m_ref.length - 1];
	}

	public String getRealFilename() {
		if (!isFile())
			return null;

		// Same parse as getVaultFilename, but on the last working element instead of the last
		// original element, so the two differ once the working path has been repointed.
		if (m_useHashedFileNamesFWD) {
			String extension = getExtension();
			String fullName = getLastRef();
			int length = fullName.length();
			String name = fullName.substring(0, length - extension.length() - 1);

			// look for the POSTCONTENT tag
			int closed = name.lastIndexOf(WebdavPathUtils.getPostContentID());
			if (closed != -1) {
				// look for the PRECONTENT tag
				int open = name.lastIndexOf(WebdavPathUtils.getPreContentID());
				if (open != -1) {
					return name.substring(0, open) + "." + extension;
				}
			}
		}

		return m_ref[m_ref.length - 1];
	}

	/**
	 * Non-files pass through as null, because replaceInvalidCharacters returns null for null.
	 */
	public String getSubstFilename() {
		return replaceInvalidCharacters(getFilename());
	}

	public String getEmptyCollectionName() {
		return "<blank>";
	}

	/**
	 * Looks up the substitution that getSubstCollection recorded in the profile for this level,
	 * then turns the "<blank>" placeholder back into the empty name it stood for.
	 */
	public String getRealCollection(int level, String col) {
		// map the blank placeholder back to an empty collection
		String oldcol = getAssociatedColl(level, col);
		if (oldcol.equals(getEmptyCollectionName())) {
			oldcol = "";
		}
		return oldcol;
	}

	public String getRealCollectionAt(int i) {
		return getRealCollection(i, m_ref[i]);
	}

	public String getOriginalRealCollectionAt(int i) {
		return getRealCollection(i, m_refOriginal[i]);
	}

	/**
	 * Round trip with getRealCollection: an empty name "" at level 1 is stored as the profile
	 * mapping for level 1 and becomes "<blank>" before URL encoding. The mapping is stored before
	 * encoding, so the lookup key is the raw element while the returned string is encoded.
	 */
	private String getSubstCollection(int level, String col) {
		String newcol = col;
		if (col.length() == 0) {
			newcol = getEmptyCollectionName();
		}

		// remove any separators present in the collection...
		newcol = replaceInvalidCharacters(newcol);
		associateColl(level, col, newcol);

		return encode(newcol);
	}

	private void associateColl(int level, String strOld, String strNew) {
		m_userProfile.setCollSubst(level, strOld, strNew);
	}

	private String getAssociatedColl(int level, String coll) {
		return m_userProfile.getCollSubst(level, coll);
	}

	public static String getSeparator() {
		return WebdavPathUtils.getSeparator();
	}

	public static String getPreID() {
		return WebdavPathUtils.getPreContentID();
	}

	public static String getPostID() {
		return WebdavPathUtils.getPostContentID();
	}

	public String getMeta(String key) {
		if (m_pFileStructure != null) {
			return (String) m_pFileStructure.get(key);
		} else {
			return null;
		}
	}

	
	public String getFilenameWithoutExtension() {
		// Returns null unless the reference is a file and hashed names are on; otherwise returns
		// the name with its last extension removed and, when the name ends with the post id, the
		// part before the pre id.
		if (!isFile() || !m_useHashedFileNamesFWD)
			return null;
		
		String filename = getFilename();
		int index = filename.lastIndexOf(".");
		if (index != -1) {
			// remove the extension
			filename = filename.substring(0, index);
		}
		
		// look for the post separator
		index = filename.lastIndexOf(WebdavPathUtils.getPostContentID());
		// The post id must end the name exactly; a post id anywhere else, or none at all, leaves
		// the name with only its extension removed.
		if (index != filename.length() - WebdavPathUtils.getPostContentID().length()) {
			return filename;
		}
		
		String tempFilename = filename.substring(0, index);
		index = tempFilename.lastIndexOf(WebdavPathUtils.getPreContentID());
		if (index == -1) {
			return filename;
		}
		
		tempFilename = tempFilename.substring(0, index);
		return tempFilename;
	}

	public String getDocName() {
		// A proven collection never has a doc name. With hashed names the doc name is the text
		// between the pre id and the post id of the last working element, and null when that
		// pattern is absent.
		if (isProvenCollection())
			return null;

		if (m_useHashedFileNamesFWD) {
			String fileID = getLastRef();
			int index = fileID.lastIndexOf(".");
			if (index != -1) {
				// remove the extension
				fileID = fileID.substring(0, index);
			}
			
			// look for the post separator
			index = fileID.lastIndexOf(WebdavPathUtils.getPostContentID());
			if (index != fileID.length() - WebdavPathUtils.getPostContentID().length()) {
				return null;
			}
			
			fileID = fileID.substring(0, index);
			index = fileID.lastIndexOf(WebdavPathUtils.getPreContentID());
			if (index == -1) {
				return null;
			}
			
			// With P as the pre id and Q as the post id, "planPD7Q.doc" becomes "planPD7Q", then
			// "planPD7", and finally "D7".
			fileID = fileID.substring(index + WebdavPathUtils.getPreContentID().length(), fileID.length());
			return fileID;
		}

		// otherwise
		// try to look for 'dDocName' as a meta value in cache
		String dDocName = (String) m_pFileStructure.get("dDocName");
		if (dDocName != null) {
			return dDocName;
		}

		return null;
	}

	public String getFileID() {
		// With cached metadata the id is its dDocName or else the raw original reference string.
		// Without cached metadata the id is parsed from the working filename, so non-files give
		// null.
		if (m_pFileStructure != null) {
			// first try to extract the FILEID from cache
			String dDocName = (String) m_pFileStructure.get("dDocName");
			if (dDocName != null) {
				return dDocName;
			}

			// otherwise fall back to the original reference
			return getOriginalRef();
		} else {

			// derive the id from the filename
			String file = getFilename();

			if (file == null)
				return null;

			// look for the post-content id
			String strSep = getPostID();
			int index = file.indexOf(strSep);

			if (index == -1) {
				// not found: the filename itself is the id
				return file;
			} else {
				// Assumes the name starts with the pre id and cuts from the pre id's length up to
				// the first post id: with P as the pre id and Q as the post id, "PD7Q_v2" gives
				// "D7".
				return file.substring(getPreID().length(), index);
			}
		}
	}

	public String getExtension() {
		// get original name extension
		String file = getOriginalFilename();

		// Uses the last dot of the original filename: "a.tar.gz" gives "gz", and "README" gives
		// "".
		int index = file.lastIndexOf('.');
		if (index == -1) {
			return "";
		} else {
			return file.substring(index + 1);
		}
	}

	public Properties getReferenceMeta() {
		return m_pFileStructure;
	}

	public Properties getMeta() {
		// Produces the metadata that describes where this reference lives: a level property per
		// original folder element, plus the file's own name and id and any link fields.
		Properties meta = new Properties();

		// collections
		for (int i = 0; (i < getOriginalPathSize())
				&& (i < m_refOriginal.length - 1); i++) {
			meta.put("level" + i, getOriginalRealCollectionAt(i));
		}

		// last directory only
		if (isComplete() && !m_bForceIsFile
				&& m_refOriginal.length <= getOriginalPathSize()) {
			if (getOriginalRefSize() != 0) {
				meta.put("level" + (getOriginalRefSize() - 1),
						getOriginalRealCollectionAt(getOriginalRefSize() - 1));
			}
		} else if (!isFile()) {
			if (getOriginalRefSize() != 0) {
				meta.put("level" + (getOriginalRefSize() - 1),
						getOriginalRealCollectionAt(getOriginalRefSize() - 1));
			}
		} else {
			// as we are in a file do nothing special !
		}

		// is this a file ?
		if (isFile()) {
			// The cached dOriginalName wins; otherwise the last original element is used, since
			// for a file getOriginalPathSize() is its index.
			if (useOriginalName()) {
				String orig = null;
				if (m_pFileStructure != null) {
					orig = (String) m_pFileStructure.get("dOriginalName");
				}
				if (orig == null) {
					orig = m_refOriginal[getOriginalPathSize()];
				}
				meta.put("dOriginalName", orig);
			}

			// doesContentExist is true when no metadata is cached, so dDocName is then taken from
			// getFileID's filename parse.
			if (doesContentExist())
				meta.put("dDocName", getFileID());
		}

		// is this a link ?
		String strLink = getMeta("isLink");
		if (strLink != null) {
			meta.put("isLink", strLink);
			meta.put("dLinkID", getMeta("dLinkID"));
		}

		return meta;
	}

	/**
	 * Replaces the leading working elements position by position with the destination's elements:
	 * with m_ref [a, b, c.doc], "/x/y" gives "/x/y/c.doc" and "/x" gives "/x/b/c.doc".
	 */
	public String getNewPath(String strDest) {
		String[] dest = getExplodedPath(strDest);
		String ret = "/";
		int i = 0;

		for (i = 0; i < dest.length; i++) {
			ret += dest[i] + "/";
		}

		for (; i < m_ref.length; i++) {
			ret += m_ref[i] + (i < m_ref.length - 1 ? "/" : "");
		}

		return ret;
	}

	public String generateTitle() {
		// Only valid for files, because getVaultFilename returns null for other references. A dot
		// at index 0 is kept, so ".profile" stays whole while "plan.doc" gives "plan".
		String file = getVaultFilename();

		int index = file.lastIndexOf('.');

		if (index != -1 && index != 0) {
			return file.substring(0, index);
		} else {
			return file;
		}
	}

	public String getOriginalRef() {
		return m_strReference;
	}

	public void associate(String strFile) {
		associate(strFile, getPath());
	}

	public void associate(String strFile, String path) {
		// In original-name mode no association is written to the profile, but the working path
		// below is still moved.
		if (!useOriginalName()) {
			m_userProfile.setFileAssoc(getOriginalRef(), path + strFile,
					isFile());
		}

		// update lock if any
		WebdavLock lock = getLock();
		// getLock runs before updatePath, so the lock is found under the old original reference or
		// the file id derived from the old name. The temporary reference computes the id the lock
		// should carry after the move.
		if (lock != null) {
			// get a valid temp file ref
			WebDAVFileRef fr = new WebDAVFileRef(m_userProfile, path + strFile,
					m_prePathFWD);
			// setDependant resets the temporary reference to its own requested path and copies
			// this reference's name mode and file flag, so its getFileID parses the new name the
			// same way.
			fr.setDependant(this);
			// change fileid
			try {
				WebdavLocksManager.updateLockId(lock.getId(), fr.getFileID());
			} catch (ServiceException e) {
				SystemUtils.err(e, "!csCouldNotUpdateLockId");
			}
		}

		// Must come after the lock step; moving it earlier would make getFileID parse the new name
		// and miss a lock keyed by the old one.
		updatePath(path + strFile);
	}

	/**
	 * The meta argument is not read; the file is associated in this reference's folder.
	 */
	public void associate(String strFile, Properties meta) {
		associate(strFile, getPath());
	}

	public void removeAssociation() {
		m_userProfile.removeAssoc(m_strReference);
	}

	public boolean isForcedFile() {
		return m_bForceIsFile;
	}

	public boolean isFile() {
		return m_bForceIsFile || m_isFileFWD;
	}

	public boolean isLink() {
		String strLink = getMeta("isLink");
		boolean bLink = false;
		if (strLink != null) {
			// Boolean.valueOf accepts "true" in any letter case; every other value, and a missing
			// key, counts as not a link.
			bLink = Boolean.valueOf(strLink).booleanValue();
		}

		return bLink;
	}

	public String getLinkID() {
		return getMeta("dLinkID");
	}

	public int getPathSize() {
		// Counts folder elements only: for a file the last element is the file name and is
		// excluded.
		if (!isFile()) {
			return m_ref.length;
		} else {
			return m_ref.length - 1;
		}
	}

	public int getOriginalPathSize() {

		if (!isFile()) {
			return m_refOriginal.length;
		} else {
			return m_refOriginal.length - 1;
		}
	}

	public int getOriginalRefSize() {
		return m_refOriginal.length;
	}

	public int getRefSize() {
		return m_ref.length;
	}

	public String getMetaNameAt(Properties p, int i) {
		return (String) p.get("level" + i);
	}

	public String buildItemRef(int level) {
		// Encodes the first level working elements, capped at the path size, and records each
		// element's substitution in the profile along the way so getRealCollection can map it
		// back. Both loop conditions are plain comparisons, so the non-short-circuit & gives the
		// same result as &&.
		StringBuffer path = new StringBuffer("/");
		for (int i = 0; (i < level) & (i < getPathSize()); i++) {
			String dir = getPathAt(i);
			dir = getSubstCollection(i, dir);
			path.append(dir + "/");
		}
		return path.toString();
	}

	public static String replaceInvalidCharacters(String str) {
		if (str == null)
			return null;
		// Slashes and backslashes become the first character of the configured separator, and
		// surrounding whitespace is trimmed afterwards.
		str = str.replace('/', WebdavPathUtils.getSeparator().charAt(0));
		str = str.replace('\\', WebdavPathUtils.getSeparator().charAt(0));

		return str.trim();
	}

	public void setChildStructure(Properties childStructure) {
		m_pChildStructure = childStructure;
	}

	public void setFileStructure(Properties fileStructure) {
		// The isContent and isCollection flags can only switch the file and collection states on;
		// a false or missing value leaves earlier state unchanged. A null structure fails at the
		// first get.
		m_pFileStructure = fileStructure;

		// check whether this is a file or not from the cache
		String strIsFile = (String) m_pFileStructure.get("isContent");
		if (strIsFile != null) {
			if (Boolean.valueOf(strIsFile).booleanValue()) {
				// this is a file
				setIsFile(true);
			}
		}

		// check whether this is a collection or not from the cache
		String strIsCollection = (String) m_pFileStructure.get("isCollection");
		if (strIsCollection != null) {
			if (Boolean.valueOf(strIsCollection).booleanValue()) {
				// this is a collection
				setProvenCollection(true);
			}
		}
	}

	public boolean useOriginalName() {
		// The flag set with useOriginalName(boolean) takes precedence; otherwise the cached
		// "useOriginalName" property decides, and anything else counts as false.
		if (m_bUseOriginalName)
			return true;

		if (m_pFileStructure == null)
			return false;

		String original = m_pFileStructure.getProperty("useOriginalName");
		if (original == null) {
			return false;
		}

		return Boolean.valueOf(original).booleanValue();
	}

	public void useOriginalName(boolean useOriginal) {
		m_bUseOriginalName = useOriginal;
	}

	public String buildUnmodifiedFilename(ResultSet rs, int start) {
		// no checks are done... resultset is assumed to be valid

		String strFileName = "";
		// With the order [dDocName, dTitle] and start 0, the name is pre id + dDocName + post id +
		// separator + dTitle. A one-column order gives pre id + value + post id + separator, and
		// an empty order gives "".
		int i = start;
		for (; i < getFilenameMetaOrder().size(); i++) {
			String data = (String) getFilenameMetaOrder().elementAt(i);

			// if first loop, add the PREID
			if (i == 0) {
				strFileName += getPreID();
			} else {
				// When start is 1, the first value written has no leading separator: start 1 over
				// three columns gives value1 + separator + value2.
				if (start != 0 && i <= 1) {
					;
				} else {
					strFileName += getSeparator();
				}

			}

			strFileName += ResultSetUtils.getValue(rs, data);

			// if first loop, add the POSTID
			if (i == 0) {
				strFileName += getPostID();
			}
		}

		// i ends at 1 only when a one-column order starts at 0, or when start is 1 and no further
		// column exists; in that second case the result is just a separator.
		if (i == 1) {
			strFileName += getSeparator();
		}

		return strFileName;
	}

	public String buildFilename(ResultSet rs, int start) {
		// no checks are done... resultset is assumed to be valid
		String strFilename = buildUnmodifiedFilename(rs, start);

		// replace any invalid characters
		strFilename = replaceInvalidCharacters(strFilename);

		return strFilename;
	}

	public static boolean isLink(ResultSet rs) {
		boolean bLink = false;

		// check whether if it this a link or not
		String strIsLink = ResultSetUtils.getValue(rs, "dLinkID");
		// A link is recognised only by a non-empty dLinkID in the row.
		if (strIsLink != null && !strIsLink.equals("")) {
			bLink = true;
		}

		return bLink;
	}
	
	/** Used for conditional hashedFileNames. */
	public static String getHashedDisplayName(ResultSet rs) {
		String extension = ResultSetUtils.getValue(rs, "dExtension");
		String originalName = ResultSetUtils.getValue(rs, "dOriginalName");
		String fileId = ResultSetUtils.getValue(rs, "dDocName");
		
		StringBuffer hashedName = new StringBuffer();
		
		// Assumes dOriginalName ends with "." and dExtension. For "plan.doc", the extension "doc"
		// and dDocName "D7", the result is "plan" + pre id + "D7" + post id + ".doc". Without an
		// extension the whole original name is used and no dot is added.
		if (extension != null && extension.length() > 0) {
			hashedName.append(originalName.substring(0, originalName
					.length()
					- extension.length() - 1));
		} else {
			hashedName.append(originalName);
		}

		// use the standard WebDav Syntax
		hashedName.append(WebdavPathUtils.getPreContentID());
		hashedName.append(fileId);
		hashedName.append(WebdavPathUtils.getPostContentID());

		if (extension != null && extension.length() > 0) {
			hashedName.append(".");
			hashedName.append(extension);
		}

		return hashedName.toString();

	}

	public String getDisplayName(ResultSet rs, boolean isCollection,
			String name) {
		// first check if this is a link or not
		String ref = null;
		// Links use dLinkName. Files use either the built hashed name plus ".ext" or
		// dOriginalName, depending on original-name mode. Collections use the named column, with
		// null turned into "".
		if (isLink(rs)) {
			// links are shown by their link name
			ref = ResultSetUtils.getValue(rs, "dLinkName");

		} else if (!isCollection) {
			if (!useOriginalName()) {
				// if this is not a collection -> a file for us
				String extension = ResultSetUtils.getValue(rs, "dExtension");
				if (extension == null) {
					extension = "";
				}
				if (extension.length() != 0) {
					extension = "." + extension;
				}
				ref = buildFilename(rs, 0) + extension;
			} else {
				// or just use the original name to
				// represent this file...
				ref = ResultSetUtils.getValue(rs, "dOriginalName");
			}
		} else {
			// if this a collection, just put the data there
			ref = ResultSetUtils.getValue(rs, name);
			if (ref == null) {
				ref = "";
			}
		}

		// return this value
		return ref;
	}

	// URL-encode a single path element
	public static String encode(String str) {
		return StringUtils.urlEncodeEx(str,
				false, "full", "UTF8");
		
	}

	// URL-encode each element of the path
	public static String encodePath(String path, boolean isFile) {
		// Each element is encoded separately, so slashes between elements survive; the result has
		// a trailing slash only when isFile is false.
		String[] cols = getExplodedPath(path);

		for (int i = 0; i < cols.length; i++) {
			cols[i] = encode(cols[i]);
		}

		return getCompletePath(cols, isFile);
	}

	public void forceIsFile(boolean bIsFile) {
		m_bForceIsFile = bIsFile;
	}

	public void setIsFile(boolean bIsFile) {
		m_isFileFWD = bIsFile;
	}

	public boolean isRealLocked() {
		WebdavLock lock = getLock();
		return ((lock != null) && !lock.isVirtual());
	}

	public boolean isVirtualLocked() {
		WebdavLock lock = getLock();
		return ((lock != null) && lock.isVirtual());
	}

	public boolean isLocked() {
		WebdavLock lock = getLock();
		return lock != null;
	}

	public void setPersistLock() {
		WebdavLock lock = getLock();

		// Requires an existing lock, since getLock's result is not null-checked. Converting a
		// virtual lock re-keys it from the original reference to the file id, and failures are
		// only logged.
		if (lock.isVirtual()) {
			try {
				WebdavLocksManager.convertVirtualToStatic(lock.getId(),
						getFileID());
			} catch (Exception e) {
				SystemUtils.err(e, "!csUnableToPersistVirtualLock");
			}
		}

	}

	public void setHasSaved() {
		WebdavLock lock = getLock();

		if (lock != null) {
			try {
				WebdavLocksManager.setHasSaved(lock.getId());
			} catch (Exception e) {
				// failures are ignored
			}
		}
	}

	public boolean hasSaved() {
		WebdavLock lock = getLock();

		if (lock != null) {
			return lock.isSaved();
		}

		return false;
	}

	public void lock(String strLockType, String strLockScope, long nTimeOut,
			Element eleOwner, String strDepth, boolean bVirtual,
			String cSUser, DataBinder binder, Service service)
			throws ServiceException, DataException {

		String id = null;

		// The id chosen here matches getLock's lookup order: virtual locks are keyed by the
		// requested reference and real locks by the file id.
		if (bVirtual) {
			// get the original name
			id = getOriginalRef();
		} else {
			// get the real FILE id
			id = getFileID();
		}

		WebdavLocksManager.doLock(id, strLockType, strLockScope, eleOwner,
				strDepth, bVirtual, cSUser, nTimeOut);
	}

	public void updateLock() {
		WebdavLock lock = getLock();
		try {
			WebdavLocksManager.updateLock(lock.getId());
		} catch (Exception e) {
			SystemUtils.err(e, "!csUnableToUpdateLock");
		}
	}

	public WebdavLock getLock() {
		// The original-reference lookup runs first, so a virtual lock takes precedence over a real
		// lock on the same file id.
		WebdavLock lock = WebdavLocksManager.getLock(getOriginalRef());
		if (lock == null) {
			lock = WebdavLocksManager.getLock(getFileID());
		}

		return lock;
	}

	public void removeLock(DataBinder binder, Service service)
			throws DataException, ServiceException {
		// Requires an existing lock; with none, getLock returns null and getId fails.
		WebdavLock lock = getLock();
		WebdavLocksManager.doUnlock(lock.getId());
	}

	public WebdavProfile getProfile() {
		return m_userProfile;
	}

	public boolean metaEquals(WebDAVFileRef fr) {
		// Compares only the key sets of the two getMeta results, ignoring dDocName, so two
		// references at different folders of the same depth count as equal.
		Properties meta1 = getMeta();
		Properties meta2 = fr.getMeta();

		for (Enumeration e = meta1.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.equals("dDocName")) {
				continue;
			}
			if (!meta2.containsKey(key)) {
				return false;
			}
		}

		for (Enumeration e = meta2.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.equals("dDocName")) {
				continue;
			}
			if (!meta1.containsKey(key)) {
				return false;
			}
		}

		return true;
	}

	public void setDependant(WebDAVFileRef fr) {
		// Drops any repointed working path and works on the requested path itself.
		m_ref = m_refOriginal;

		useOriginalName(fr.useOriginalName());

		if (fr.isFile()) {
			forceIsFile(true);
		}

		// A collection shallower than the reference it depends on is marked incomplete, which
		// getMeta reads through isComplete.
		if (!isFile() && (fr.getPathSize() > getPathSize())) {
			setIncompleteMeta();
		}
	}

	public void setIncompleteMeta() {
		m_bCompleteMeta = false;
	}

	public boolean isComplete() {
		return m_bCompleteMeta;
	}

	static String[] getPathElements(String path) {
		// split on both forward and back slashes
		Vector elements = new Vector();
		while (path.length() > 0) {
			int index = path.indexOf('/');
			int index2 = path.indexOf('\\');

			// Splits at whichever of '/' or '\\' comes first, and skips separators at the start of
			// a piece: "a\\b//c/" gives [a, b, c].
			if ((index2 != -1 && index2 < index) || index == -1) {
				index = index2;
			}

			if (index == -1) {
				elements.addElement(path);

				path = "";
			} else {

				if (index != 0) {
					elements.addElement(path.substring(0, index));
				}

				path = path.substring(index + 1);
			}
		}

		return WebdavUtils.toStringArray(elements);
	}

	public void setProvenCollection(boolean bProven) {
		m_bProvenCollection = bProven;
	}

	public boolean isProvenCollection() {
		return m_bProvenCollection;
	}

	public boolean useHashedFileNames() {
		return m_useHashedFileNamesFWD;
	}

	public void setUseHashedFileNames(boolean useHashed) {
		m_useHashedFileNamesFWD = useHashed;
	}

	public String getPrePath() {
		return m_prePathFWD;
	}

	public boolean equalsOriginalPath(WebDAVFileRef fr) {
		// Compares only the folder part of the original paths: "/a/b/x.doc" as a file and "/a/b/"
		// as a collection both reduce to [a, b] and are equal.
		if ((m_refOriginal.length - (isFile() ? 1 : 0)) != (fr.m_refOriginal.length - (fr.isFile() ? 1
				: 0))) {
			return false;
		}

		for (int i = 0; i < m_refOriginal.length - (isFile() ? 1 : 0); i++) {
			if (!fr.m_refOriginal[i].equals(m_refOriginal[i])) {
				return false;
			}
		}

		return true;
	}

	public String getFileExtension(ResultSet rs) {
		// Returns the cached dExtension, so a file structure must have been set.
		return (String) m_pFileStructure.get("dExtension");
	}
	
	public boolean doesContentExist() {
		// With no cached metadata, content is assumed to exist; only a cached structure lacking
		// dDocName gives false.
		if (m_pFileStructure != null) {
			if (m_pFileStructure.get("dDocName") == null) {
				return false;
			}
		}
		
		return true;
	}

	public boolean doesExist() {
		// A file flag alone is enough. Otherwise the entry exists only if the cached isContent or
		// isCollection flag parses as true.
		if (isFile()) {
			return true;
		}
		
		String strFile = getMeta("isContent");
		String strCollection = getMeta("isCollection");
		
		
		if (strFile != null) {
			boolean isFile = Boolean.valueOf(strFile).booleanValue();
			if (isFile || isFile()) {
				return true;
			}
		}
		
		if (strCollection != null) {
			boolean bCollection = Boolean.valueOf(strCollection).booleanValue();
			if (bCollection) {
				return true;
			}
		}
		
		return false;
	}

	public static Object idcVersionInfo(final Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 60634 $";
	}
}
