/*
 * Acts as a server filter hook that reads the "filterParameter" object cached on the execution
 * context and runs the matching folder-related step against the binder. On search responses it
 * adds a folderPath column to SearchResults, and on query preparation it rewrites QueryText to
 * cover subfolders. On adding files it moves other revisions of an item into the target folder,
 * and for path requests it appends rows to the PATHS result set. During checkin it works out a
 * content name from a folder path and applies folder-forced security values. Every return
 * statement yields CONTINUE, so other filters still run afterwards.
 */
package collections;

import helper.HelperUtils;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleUtils;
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
import intradoc.server.DocService;
import intradoc.server.DocServiceHandler;
import intradoc.server.Service;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CollectionFilters implements FilterImplementor
{
	/**
	 * Dispatches on the cached filter parameter; a null context or a missing parameter falls
	 * straight through to CONTINUE with no change to the binder.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException
	{
		if (cxt != null)
		{
			// service stays null unless the context is a Service, yet the addFiles,
			// loadMetaDefaults and postValidateCheckinData branches call through it, so they
			// depend on being invoked from a service.
			Service service = null;
			if (cxt instanceof Service)
			{
				service = (Service)cxt;
			}

			Object paramObj = cxt.getCachedObject("filterParameter");
			if (paramObj != null)
			{
				if (paramObj.equals("preDoSearchResponse"))
				{
					// Acts as a feature switch: a missing value or "false" in any letter case
					// skips the step, and any other value enables it.
					String addFolderPathEnabled =
						binder.getActiveAllowMissing("FolderPathInSearchResults");
					if (addFolderPathEnabled == null)
					{
						return CONTINUE;
					}
					else if (addFolderPathEnabled.equalsIgnoreCase("false"))
					{
						return CONTINUE;
					}
					DataResultSet rsSearchResults =
						ResultSetUtils.getMutableResultSet(
							binder,
							"SearchResults",
							true,
							false);
					// A null result means the response has no SearchResults to annotate.
					if (rsSearchResults == null)
					{
						return CONTINUE;
					}
					boolean useFolderSecurity =
						SharedObjects.getEnvValueAsBoolean("FolderPathInSearchResultsSecurity", false);
					FieldInfo folderPathField = new FieldInfo();
					// The folderPath column is appended only when absent, so a result set that
					// already carries it reuses the existing column.
					if (rsSearchResults.getFieldInfo(
							"folderPath",
							folderPathField)
						== false)
					{
						folderPathField.m_name = "folderPath";
						List vFields = new ArrayList();
						vFields.add(folderPathField);
						rsSearchResults.mergeFieldsWithFlags(vFields, 0);
					}
					FieldInfo colFI = new FieldInfo();
					// colFI locates the hierarchy metadata column, whose per-row value is the
					// folder ID that is looked up below.
					rsSearchResults.getFieldInfo(CollectionUserHandler.getHierarchyMeta(), colFI);
					CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
					if (rsSearchResults.first())
					{
						do
						{
							String collectionID =
								rsSearchResults.getStringValue(colFI.m_index);
							// Parse failures and service errors are swallowed per row, so one bad
							// row does not stop the remaining rows from being annotated.
							try
							{
								int dCollectionID =
									Integer.parseInt(collectionID);
								// Rows with no folder, a non-positive ID, a non-numeric value or
								// a folder that no longer exists keep their folderPath untouched.
								if (dCollectionID > 0)
								{
									CollectionStructure col =
										cuh.getRootCollection().getByID(
											cuh,
											dCollectionID);
									String pathInfo = null;
									// With FolderPathInSearchResultsSecurity on, a folder the user
									// cannot read yields an empty path, but the row itself stays
									// in the results.
									if (useFolderSecurity == true &&
										col.canRead(cuh) == false)
									{
										pathInfo = "";
									}
									else
									{
										pathInfo = col.getSlashSeparatedPath(cuh);
									}
									rsSearchResults.setCurrentValue(
										folderPathField.m_index,
										pathInfo);
								}
							}
							catch (NumberFormatException nfe)
							{
							}
							catch (ServiceException se)
							{
							}
						} while (rsSearchResults.next() != false);
					}
				}
				else if ((cxt instanceof Service)
						&& paramObj.equals("prepareQueryText"))
				{
					// Falls back to the service's workspace when the filter was called without
					// one.
					if (ws == null)
					{
						ws = ((Service)cxt).getWorkspace();
					}
					String strQueryText =
						CollectionHelper.getQueryTextWithSubfolderCondition("folderChildren",
																		(Service)cxt,
																		ws,
																		binder);
					// A null result leaves any existing QueryText unchanged.
					if (strQueryText != null)
					{
						binder.putLocal("QueryText", strQueryText);
					}
				}
				else if (paramObj.equals("addFiles"))
				{
					if (binder != null)
					{
						String strCollectionID = binder.getLocal("xCollectionID");
						String strDocName = binder.getLocal("dDocName");
						// the folder ID goes into the SQL unquoted, so only numeric IDs are accepted
						if ((strCollectionID != null) && (strCollectionID.length() != 0) &&
							strCollectionID.matches("-?\\d+") &&
							(strDocName != null) && (strDocName.length() != 0))
						{
							// Selects the dID of every revision whose dDocName matches
							// case-insensitively through the upper-case wrapper and whose folder
							// field differs from the target folder.
							String strSelect =
								"SELECT DocMeta.dID FROM Revisions,DocMeta WHERE " +
								HelperUtils.getUpper("dDocName") + "=" +
								HelperUtils.getUpper(
									"'" +
									StringUtils.createQuotableString(
										StringUtils.createQuotableString(
											strDocName))
									+ "'") +
								" AND NOT(DocMeta." +
								CollectionAdminHandler.getHierarchyMeta() +
								"=" + strCollectionID + ") AND Revisions.dID=DocMeta.dID";
							ResultSet rs =
								service.getWorkspace().createResultSetSQL(strSelect);
							// The rows are copied into memory before the UPDATE statements run on
							// the same workspace.
							DataResultSet drs = new DataResultSet();
							drs.copy(rs);
							if (drs.first())
							{
								do
								{
									// Each matched revision is updated on its own, so all
									// revisions of the item end up in the target folder.
									String strUpdate =
										"UPDATE DocMeta SET " +
                                        CollectionAdminHandler.getHierarchyMeta() +
										"=" + strCollectionID + " WHERE dID=" +
										ResultSetUtils.getValue(drs, "dID");
									service.getWorkspace().executeSQL(strUpdate);
								} while (drs.next());
							}
						}
					}
				}
				else if (paramObj.equals("paths"))
				{
					// The context is cast without a type check, so this branch expects to run
					// inside a Service.
					Service s = (Service)cxt;
					DataResultSet drsPaths =
						(DataResultSet)s.getBinder().getResultSet("PATHS");
					String strName = s.getBinder().getActiveValueSearchAll("mdName");
					// Only applies when the metadata field being resolved is xCollectionID;
					// mdValue holds the ID of the folder the path is made relative to.
					if (strName.equals("xCollectionID"))
					{
						String strValue =
							s.getBinder().getActiveValueSearchAll("xCollectionID");
						String strPoint = s.getBinder().getActiveValueSearchAll("mdValue");
						if ((strValue != null) && (strValue.length() > 0) &&
							(strPoint != null) && (strPoint.length() > 0))
						{
							CollectionUserHandler cuh =
								CollectionHelper.getCollectionHandler(service);
							CollectionStructure col =
								cuh.getRootCollection();
							try
							{
								CollectionStructure folder =
									col.getByID(
										cuh,
										Integer.valueOf(strValue));
								// Names are appended only after the row whose ID equals mdValue.
								// For example, rows with IDs 1 (A), 5 (B) and 9 (C) and mdValue 5
								// give "/C". When that ID never appears, bAppend stays false and
								// no row is added.
								ResultSet rs = folder.getPathAsResultSet(cuh);
								if ((rs != null) && (rs.first()))
								{
									StringBuffer sbPath = new StringBuffer();
									boolean bAppend = false;
									int ndCollectionID =
										ResultSetUtils.getIndexMustExist(rs, "dCollectionID");
									int ndCollectionName =
										ResultSetUtils.getIndexMustExist(rs, "dCollectionName");
									do
									{
										if (bAppend == false)
										{
											String strCollectionID =
												rs.getStringValue(ndCollectionID);
											if (strCollectionID.equals(strPoint))
											{
												bAppend = true;
											}
										}
										else
										{
											sbPath.append("/" +
												rs.getStringValue(ndCollectionName));
										}
									} while (rs.next());
									if (bAppend == true)
									{
										String strdOriginalName = null;
										try
										{
											strdOriginalName =
												s.getBinder().getActiveValueSearchAll("dOriginalName");
										}
										catch (DataException de)
										{
										}
										// With dOriginalName the file name is appended, for
										// example "/C/report.pdf", and the second column names the
										// content stream service; without it, the second column is
										// empty.
										if (strdOriginalName != null)
										{
											sbPath.append("/" + strdOriginalName);
											Vector vRow = new Vector();
											vRow.add(sbPath.toString());
											vRow.add("FOLDERSLOCAL.GET_PRIMARY_CONTENT_STREAM_SUB");
											drsPaths.addRow(vRow);
										}
										else
										{
											Vector vRow = new Vector();
											vRow.add(sbPath.toString());
											vRow.add("");
											drsPaths.addRow(vRow);
										}
									}
								}
							}
							catch (ServiceException se)
							{
								// A bad folder ID is logged unless the current service is
								// FOLDERSLOCAL.PUBLISH_SUB.
								if (s.getServiceData().m_name.equals("FOLDERSLOCAL.PUBLISH_SUB") == false)
								{
									SystemUtils.err(se, strValue +
										" id is not a valid folder.");
								}
							}
						}
					}
				}
				
				else if(paramObj.equals("loadMetaDefaults")
									&& binder != null
									&& binder.getLocal("IdcService").equals("ASSIGN_DOCINFO_FORM"))
				{
				// Make up a reasonable dDocName based on the folderPath.
				String collectionPath = binder.getLocal("folderPath");
				// folderPath is preferred over dCollectionPath; when neither is present the step
				// does nothing.
				if(collectionPath == null)
					collectionPath = binder.getLocal("dCollectionPath");
				if(collectionPath == null)
					return CONTINUE;
				CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
        		
				// Break the folderPath into tokens that are the component folder names
				Vector pathVector = CollectionHelper.getSlashSeparatedList(collectionPath);
				String topLevelNode = (String) pathVector.elementAt(0);
								
				// Get the root CollectionStructure for this designated portion of the tree
				if (topLevelNode != null && topLevelNode.length() >= 1)
				{
					// The top-level name is placed in the binder only around the
					// getSpecifiedCollection call and removed right after, so these values do not
					// carry over into later checkin processing.
					binder.putLocal("hasCollectionPath", "1");
					binder.putLocal("dCollectionPath", topLevelNode);
					CollectionStructure baseCol =
						cuh.getSpecifiedCollection("");
					binder.removeLocal("hasCollectionPath");
					binder.removeLocal("dCollectionPath");
					if(baseCol == null)
					{
						service.createServiceException(null,
							LocaleUtils.encodeMessage("!csCollectionDoesNotExist1", null, topLevelNode));
					}
					CollectionStructure collection = baseCol;
					CollectionStructure parentCol = baseCol;
					
					// Now step through the remaining folderPath elements.
					// At each step, we get the node of the tree that has the next name in the path
					for(int i=1; i<pathVector.size(); i++)
        			{
						parentCol = collection;
						collection = collection.getChildIgnoreCase(cuh, (String) pathVector.elementAt(i));
						// Something in the path does not exist, so we stop (parentCol is
        				// the last folder that was found.)
						if (collection == null)
						{
							break;
						}
        			}

					boolean asYetUndefinedFolder = false;
					// When the walk stopped early, the deepest existing folder becomes the nearest
					// ancestor and xCollectionID is removed, so the binder no longer names a
					// folder for this item.
					if(collection == null)
					{
						collection = parentCol;
						asYetUndefinedFolder = true;
					}
					binder.putLocal("nearestAncestorFolder", Integer.toString(collection.getID()));
					if( asYetUndefinedFolder )
						binder.removeLocal("xCollectionID");
					// The cast requires the running service to be a DocService.
					DocService docService = (DocService)service;
					makeDocName(docService, binder);
					binder.putLocal("postCheckinIsValidateDocInfo", "1");
					return CONTINUE;
				}
				return CONTINUE;
				}

				else if(paramObj.equals("validateStandard") && binder != null )
				{
				}
					
				else if(paramObj.equals("validateCheckinData") && binder != null )
				{
				}

				else if(paramObj.equals("postValidateCheckinData") && binder != null )
				{
				// If a folder is given, see if that folder redefines dSecurityGroup
				// or dDocAccount (if element is in the ColMeta table), and, if
				// so, modify the binder to use those values.
                String strCollectionID =
                    binder.getLocal("xCollectionID");
				// A null force-security field name disables this step.
				String forceSecurityField = CollectionAdminHandler.getForceFolderSecurityMeta();
				// the folder ID goes into the SQL unquoted, so only numeric IDs are accepted
				if(	(strCollectionID != null)
               			&& (strCollectionID.length() != 0)
						&& strCollectionID.matches("-?\\d+")
						&& (forceSecurityField != null) )
                {
			        // Find whether or not this folder securitizes the content via its metadata;
                	String strSelect = "SELECT ColMeta." + forceSecurityField
						+ ",dSecurityGroup,dDocAccount FROM ColMeta,Collections"
						+ " WHERE ColMeta.dCollectionID=" + strCollectionID
						+ " and Collections.dCollectionID=" + strCollectionID;
                    ResultSet rs = service.getWorkspace().createResultSetSQL(strSelect);
                    if (rs.first())
                    {
                    	// Only the exact string "TRUE" forces the folder's values, and an empty
                    	// group or account never overwrites the binder's current value.
                    	boolean forceSecurity = (ResultSetUtils.getValue(rs, forceSecurityField)).equals("TRUE");
						if(forceSecurity)
						{
							String securityGroup = ResultSetUtils.getValue(rs, "dSecurityGroup");
							String docAccount = ResultSetUtils.getValue(rs, "dDocAccount");
							if( (securityGroup != null) && (securityGroup.length() > 0))
								binder.putLocal("dSecurityGroup", securityGroup);
							if( (docAccount != null) && (docAccount.length() > 0))
								binder.putLocal("dDocAccount", docAccount);
						}
			        }
                }
            	}

            }
        }
        return CONTINUE;
    }


	/**
	 * Builds an automatic dDocName only when the binder has no dDocName and a dRevClassID exists
	 * after makeNewRevClass runs.
	 */
	protected void makeDocName(DocService service, DataBinder binder)
			throws ServiceException, DataException
	{
		DocServiceHandler dsh = (DocServiceHandler) service.getHandler("DocServiceHandler");
		dsh.makeNewRevClass();

		boolean doAuto = true;
		String curDocName = binder.getAllowMissing("dDocName");
		String curRevClassID = binder.getAllowMissing("dRevClassID");
		String autoPrefix = binder.getAllowMissing("AutoNumberPrefix");
		if (autoPrefix == null)
		{
			autoPrefix = "";
		}

		if (curRevClassID == null)
		{
			doAuto = false;
		}

		if ((curDocName != null) && (curDocName.length() > 0))
		{
			doAuto = false;
		}
		if (doAuto)
		{
			String num = curRevClassID;
			int l = curRevClassID.length();
			// AutoNumberWidth defaults to 6, so revision class "42" is left-padded with zeros to
			// "000042"; IDs already at or beyond the width are used unchanged.
			int width = SharedObjects.getEnvironmentInt("AutoNumberWidth", 6);
			if (l < width)
			{
				int diff = width - l;
				char[] filler = new char[width];
				char ch = '0';
				for (int i = 0; i < width; ++i)
				{
					ch = (i < diff) ? '0' : curRevClassID.charAt(i - diff);
					filler[i] = ch;
				}
				num = new String(filler);
			}
			String prefix = null;
			try
			{
				// AutoNumberPrefix is evaluated as a script and its whitespace is stripped before
				// use, so a prefix that evaluates to "DOC " combined with "000042" gives
				// "DOC000042".
				prefix = service.getPageMerger().evaluateScript(autoPrefix);
			}
			catch (Throwable e)
			{
				service.createServiceException(e, "!csUnableToEvalAutoNumber");
			}

			binder.putLocal("dDocName", StringUtils.removeWhitespace(prefix) + num);
		}
	}


    /**
    * Returns the version info string.
    * @param arg is ignored.
    */
    public static Object idcVersionInfo(final Object arg)
    {
        // Returns a fixed version string and never reads arg.
        return "releaseInfo=dev,releaseRevision=$Rev: 64530 $";
    }

}
