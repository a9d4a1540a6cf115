/*
 * Registers three script variables and eleven script functions with the content server's script
 * engine, using parallel name and definition tables filled in by the constructor. evaluateFunction
 * reads the definition row attached to the called name, checks the argument count and converts up
 * to two arguments to string or long. It then lets HelperUtils.executeFunctionBegin supply a
 * result early, or dispatches on the row's first column. Several branches run the
 * COLLECTION_GET_INFO service on a fresh binder and copy its output into the calling service's
 * binder. evaluateValue resolves the version variables and requires a Service context with user
 * data.
 */
package collections;

import helper.HelperUtils;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleUtils;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ScriptUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;
import intradoc.server.script.ScriptExtensionUtils;
import intradoc.shared.UserData;

public class CollectionScriptExtensions extends ScriptExtensionsAdaptor
{
	public CollectionScriptExtensions()
	{
		// Variable names; each name's position must equal column 0 of its definition row, which
		// evaluateValue switches on.
		m_variableTable = new String[3];
		m_variableTable[0] = "ProductVersion";
		m_variableTable[1] = "ProductVersionInfo";
		m_variableTable[2] = "SignificantProductVersion";

		// Each variable row is {switch case, type flag}; evaluateValue treats a flag of 0 as a
		// string value and any other flag as a boolean rendered "1" or "0".
		m_variableDefinitionTable = new int[3][2];
		m_variableDefinitionTable[0][0] = 0;
		m_variableDefinitionTable[0][1] = 0;
		m_variableDefinitionTable[1][0] = 1;
		m_variableDefinitionTable[1][1] = 0;
		m_variableDefinitionTable[2][0] = 2;
		m_variableDefinitionTable[2][1] = 0;

		// Function names; each name's position must equal column 0 of the same row in
		// m_functionDefinitionTable.
		m_functionTable = new String[11];
		m_functionTable[0] = "getCollectionPathFromID";
		m_functionTable[1] = "getComma";
		m_functionTable[2] = "getCollectionMounts";
		m_functionTable[3] = "isCollectionIDInMarkedAncestor";
		m_functionTable[4] = "getParentCollectionIDFromID";
		m_functionTable[5] = "loadCollectionByID";
		m_functionTable[6] = "loadCollectionTypes";
		m_functionTable[7] = "qt";
		m_functionTable[8] = "generateGUID";
		m_functionTable[9] = "getCollectionMountsByGUID";
		m_functionTable[10] = "formatHumanReadableSize";

		// Each row is {switch case, required argument count or -1 for any, first argument type,
		// second argument type, return type}; argument type 0 means string, 1 means long and -1
		// means not converted. For example, row 3 takes exactly two arguments, a string then a
		// long, and returns a boolean.
		m_functionDefinitionTable = new int[11][5];

		m_functionDefinitionTable[0][0] = 0;
		m_functionDefinitionTable[0][1] = 1;
		m_functionDefinitionTable[0][2] = 1;
		m_functionDefinitionTable[0][3] = -1;
		m_functionDefinitionTable[0][4] = 0; //String

		m_functionDefinitionTable[1][0] = 1;
		m_functionDefinitionTable[1][1] = 0;
		m_functionDefinitionTable[1][2] = -1;
		m_functionDefinitionTable[1][3] = -1;
		m_functionDefinitionTable[1][4] = 0; //String

		// getCollectionMounts accepts any argument count, reads its first argument as a long ID
		// and returns no value.
		m_functionDefinitionTable[2][0] = 2;
		m_functionDefinitionTable[2][1] = -1;
		m_functionDefinitionTable[2][2] = 1;
		m_functionDefinitionTable[2][3] = 0;
		m_functionDefinitionTable[2][4] = -1; // void

		m_functionDefinitionTable[3][0] = 3;
		m_functionDefinitionTable[3][1] = 2;
		m_functionDefinitionTable[3][2] = 0;
		m_functionDefinitionTable[3][3] = 1;
		m_functionDefinitionTable[3][4] = 1; // boolean

		m_functionDefinitionTable[4][0] = 4;
		m_functionDefinitionTable[4][1] = 1;
		m_functionDefinitionTable[4][2] = 1;
		m_functionDefinitionTable[4][3] = -1;
		m_functionDefinitionTable[4][4] = 2; // int

		m_functionDefinitionTable[5][0] = 5;
		m_functionDefinitionTable[5][1] = 1;
		m_functionDefinitionTable[5][2] = 1;
		m_functionDefinitionTable[5][3] = -1;
		m_functionDefinitionTable[5][4] = 0; //String

		m_functionDefinitionTable[6][0] = 6;
		m_functionDefinitionTable[6][1] = 0;
		m_functionDefinitionTable[6][2] = -1;
		m_functionDefinitionTable[6][3] = -1;
		m_functionDefinitionTable[6][4] = 0; //String

		m_functionDefinitionTable[7][0] = 7;
		m_functionDefinitionTable[7][1] = 1;
		m_functionDefinitionTable[7][2] = 0;
		m_functionDefinitionTable[7][3] = -1;
		m_functionDefinitionTable[7][4] = 0; //String

		m_functionDefinitionTable[8][0] = 8;
		m_functionDefinitionTable[8][1] = 0;
		m_functionDefinitionTable[8][2] = -1;
		m_functionDefinitionTable[8][3] = -1;
		m_functionDefinitionTable[8][4] = 0; //String

		// getCollectionMountsByGUID accepts any argument count and reads its first argument as a
		// string GUID.
		m_functionDefinitionTable[9][0] = 9;
		m_functionDefinitionTable[9][1] = -1;
		m_functionDefinitionTable[9][2] = 0;
		m_functionDefinitionTable[9][3] = 0;
		m_functionDefinitionTable[9][4] = -1; // void

		m_functionDefinitionTable[10][0] = 10;
		m_functionDefinitionTable[10][1] = 1;
		m_functionDefinitionTable[10][2] = 1;
		m_functionDefinitionTable[10][3] = -1;
		m_functionDefinitionTable[10][4] = 0; //String
	}

	/**
	 * Example: formatHumanReadableSize(2500000) arrives with args of length 2, so nargs is 1 and
	 * matches config[1]; longArg1 becomes 2500000, case 10 yields "2 MB", and that result is
	 * stored in args[1].
	 */
	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
			throws ServiceException
	{
		int[] config = (int[]) info.m_entry;

		String function = info.m_key;
		// The last slot of args is reserved for the return value, so the script's argument count
		// is one less than the array length.
		int nargs = args.length - 1;

		int allowedParams = config[1];
		// A negative count disables the check; otherwise too many or too few arguments both throw.
		if ((allowedParams >= 0) && (allowedParams != nargs))
		{
			String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, allowedParams+"");
			throw new IllegalArgumentException(msg);
		}

		String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");
		// Every function needs the calling service for its workspace, binder or handler, so it is
		// resolved before dispatch, with msg as the error text.
		Service service = ScriptExtensionUtils.getService(context, msg);

		// May be null; cases 2 and 9 then skip the security check, while case 0 always passes it
		// to setUserData.
		UserData userData = (UserData) context.getCachedObject("UserData");

		String stringArg = null;
		long longArg1 = 0;
		long longArg2 = 0;
		if (nargs > 0)
		{
			if (config[2] == 0)
			{
				stringArg = ScriptUtils.getDisplayString(args[0], context);
			}
			else if (config[2] == 1)
			{
				longArg1 = ScriptUtils.getLongVal(args[0], context);
			}
		}
		if (nargs > 1)
		{
			if (config[3] == 0)
			{
				ScriptUtils.getDisplayString(args[1], context);
			}
			else if (config[3] == 1)
			{
				longArg2 = ScriptUtils.getLongVal(args[1], context);
			}
		}

		boolean bResult = false;
		int iResult = 0;
		double dResult = 0.0;
		Object oResult = null;

		try
		{
		 // A non-null array from the helper supplies the result in its first element, and both the
		 // switch and executeFunctionEnd are skipped.
		 Object[] obj = HelperUtils.executeFunctionBegin(info, args, context);
		 if (obj != null)
		 {
		  args[nargs] = obj[0];
		  return true;
		 }
		}
		catch (DataException de)
		{
		 throw new ServiceException(de);
		}

		switch (config[0])
		{
		case 0:			
			// ID 0 yields an empty path without calling the service.
			if (longArg1 == 0)
			{
				oResult = "";
				break;
			}

			// These flags make COLLECTION_GET_INFO look up by ID without failing when the
			// collection is missing; db is that service's binder, so its outputs land here.
			DataBinder db = new DataBinder();
			db.putLocal("dCollectionID", String.valueOf(longArg1));
			db.putLocal("hasCollectionID", "true");
			db.putLocal("mustExist", "false");
			try
			{
				// The service runs in a fixed order: create it on the caller's workspace, set
				// flags, init delegates, set the user and check security, then pre, do and post
				// actions. Any exception is printed and the path becomes "".
				ServiceData serviceData = ServiceManager.getService("COLLECTION_GET_INFO");
				Service colservice = ServiceManager.createService(serviceData.m_classID, service.getWorkspace(), null, db, serviceData);
				colservice.setSendFlags(true, true);
				colservice.initDelegatedObjects();
				colservice.setUserData(userData);
				colservice.globalSecurityCheck();
				colservice.preActions();
				colservice.doActions();
				colservice.postActions();				
				oResult = db.getLocal("dCollectionPath");				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				oResult = "";
			}
			break;
		case 1:
			oResult = ",";
			break;
		case 2:
			if (longArg1 == 0)
			{
				oResult = "";
				break;
			}

			db = new DataBinder();
			db.putLocal("dCollectionID", String.valueOf(longArg1));
			db.putLocal("hasCollectionID", "true");
			db.putLocal("mustExist", "false");
			try
			{
				ServiceData serviceData = ServiceManager.getService("COLLECTION_GET_INFO");
				Service colservice = ServiceManager.createService(serviceData.m_classID, service.getWorkspace(), null, db, serviceData);
				colservice.setSendFlags(true, true);
				colservice.initDelegatedObjects();
				if (userData != null)
				{
					colservice.setUserData(userData);
					colservice.globalSecurityCheck();
				}
				colservice.preActions();
				colservice.doActions();
				colservice.postActions();
				// Only the MOUNTS result set is copied into the caller's binder; the script value
				// itself is empty, so templates read the mounts from that result set.
				ResultSet rs = colservice.getBinder().getResultSet("MOUNTS");
				if (rs != null)
				{
					service.getBinder().addResultSet("MOUNTS", rs);
				}
				
				oResult = "";
			}
			catch (Exception e)
			{
				e.printStackTrace();
				oResult = "";
			}
			break;
		case 3:
			try
			{
				// True only when both the marked collection named by stringArg and the collection
				// with the truncated long ID exist and the marked one is an ancestor of the child;
				// any exception leaves false.
				CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
				CollectionStructure col = cuh.getRootCollection();
				CollectionStructure marked = col.getMarked(cuh, stringArg);
				CollectionStructure child = col.getByID(cuh, (int) longArg2);
				if ((marked == null) || (child == null))
				{
					bResult = false;
				}
				else
				{
					bResult = child.isAncestor(cuh, marked);
				}
			}
			catch (Exception e)
			{
				break;
			}
			break;
		case 4:
			try
			{
				// Unlike the other handler cases, the handler is fetched by name and initialised
				// here. The result is the parent's ID, or 0 when the child or parent is missing or
				// an exception occurs.
				CollectionUserHandler cuh = (CollectionUserHandler) service
						.getHandler("CollectionUserHandler");
				cuh.init(service);

				CollectionStructure col = cuh.getRootCollection();

				CollectionStructure child = col.getByID(cuh, (int) longArg1);

				if (child == null)
				{
					iResult = 0;
				}
				else
				{
					CollectionStructure parent = child.getParent(cuh);
					if (parent == null)
					{
						iResult = 0;
					}
					else
					{
						iResult = parent.getID();
					}
				}
			}
			catch (Exception e)
			{
				break;
			}
			break;
		case 5:
			try
			{
				CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
				CollectionStructure col = cuh.getRootCollection();
				// An ID of -1 keeps the root; otherwise its children are published as
				// COLLECTIONS_IN_COLLECTION in the caller's binder.
				if (longArg1 != -1)
				{
					col = col.getByID(cuh, (int) longArg1);
				}
				ResultSet children = col.getChildrenAsResultSet(cuh);
				if (children != null)
				{
					service.getBinder().addResultSet("COLLECTIONS_IN_COLLECTION", children);
				}
			}
			catch (Exception e)
			{
				break;
			}
			break;
		case 6:
			try
			{
				CollectionUserHandler cuh = CollectionHelper.getCollectionHandler(service);
				// Only sets a flag on the handler; the script gets no value from it.
				cuh.setHasTypes();				
			}
			catch (Exception e)
			{
				break;
			}
			break;
		case 7:
			// XML-escapes the first argument for safe embedding in markup.
			oResult = StringUtils.encodeXmlEscapeSequence(stringArg);
			break;
		case 8:
			oResult = new GUID();
			break;
		case 9:
			db = new DataBinder();
			// Same lookup and MOUNTS copy as case 2, keyed by GUID instead of ID.
			db.putLocal("dCollectionGUID", String.valueOf(stringArg));
			db.putLocal("hasCollectionGUID", "true");
			db.putLocal("mustExist", "false");
			try
			{
				ServiceData serviceData = ServiceManager.getService("COLLECTION_GET_INFO");
				Service colservice = ServiceManager.createService(serviceData.m_classID, service.getWorkspace(), null, db, serviceData);
				colservice.setSendFlags(true, true);
				colservice.initDelegatedObjects();
				if (userData != null)
				{
					colservice.setUserData(userData);
					colservice.globalSecurityCheck();
				}
				colservice.preActions();
				colservice.doActions();
				colservice.postActions();
				ResultSet rs = colservice.getBinder().getResultSet("MOUNTS");
				if (rs != null)
				{
					service.getBinder().addResultSet("MOUNTS", rs);
				}
				
				oResult = "";
			}
			catch (Exception e)
			{
				e.printStackTrace();
				oResult = "";
			}
			break;
		case 10:
			// Uses powers of 1000 with truncating division and strict thresholds: 1000 stays "1000
			// B", 1500 gives "1 KB", 2500000 gives "2 MB".
			String formattedSize = "";
			if (longArg1 > 1000000000000L) {
				formattedSize += longArg1/1000000000000L + " TB";
			}
			else if (longArg1 > 1000000000) {
				formattedSize += longArg1/1000000000 + " GB";
			}
			else if (longArg1 > 1000000) {
				formattedSize += longArg1/1000000 + " MB";
			}
			else if (longArg1 > 1000) {
				formattedSize += longArg1/1000 + " KB";
			}
			else {
				formattedSize += longArg1 + " B";
			}
			
			oResult = formattedSize;
			break;
		default:
			return false;
		}

		// Picks whichever result variable matches the row's return type, then executeFunctionEnd
		// runs with the result already in place.
		args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult,
				dResult, oResult);
		try
		{
		 HelperUtils.executeFunctionEnd(info, args, context);
		}
		catch (DataException de)
		{
		 throw new ServiceException(de);
		}
		return true;
	}

	/**
	 * Outside a Service, only variables with a non-zero type flag quietly resolve to false and "";
	 * all three here have flag 0, so they throw instead.
	 */
	public boolean evaluateValue(ScriptInfo info, boolean[] boolValues, String[] stringValues,
			ExecutionContext context, boolean isConditional) throws ServiceException
	{
		int[] config = (int[]) info.m_entry;

		String key = info.m_key;
		if (!(context instanceof Service))
		{
			if (config[1] == 1)
			{
				boolValues[0] = false;
				stringValues[0] = "";
				return true;
			}
			String msg = LocaleUtils.encodeMessage("csScriptVarMustBeInService", null, key,
					"Service");
			throw new ServiceException(msg);
		}

		// User data is required even though none of the version values depend on it.
		UserData userData = (UserData) context.getCachedObject("UserData");
		if (userData == null)
		{
			String msg = LocaleUtils.encodeMessage("csUserDataNotAvailableForVar", null, key);
			throw new ServiceException(msg);
		}

		boolean bResult = false;
		String sResult = null;
		switch (config[0])
		{
			case 0:
				sResult = SystemUtils.getProductVersion();
				break;
			case 1:
				sResult = SystemUtils.getProductVersionInfo();
				break;
			case 2:
				sResult = String.valueOf(CollectionHelper.getSignificantVersion());
				break;
			default:
				return false;
		}

		// For a string variable, a conditional test is true only when the value is non-empty;
		// otherwise the value itself is returned.
		if (config[1] == 0)
		{
			if (isConditional)
				boolValues[0] = ((sResult != null) && (sResult.length() > 0));
			else
				stringValues[0] = sResult;
		}
		else if (isConditional)
			boolValues[0] = bResult;
		else
			stringValues[0] = bResult ? "1" : "0";
		return true;
	}

	/**
	 * Returns a fixed release marker string.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 64530 $";
	}
}
