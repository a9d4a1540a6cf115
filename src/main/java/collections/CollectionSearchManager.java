/*
 * Builds the list of fields that make up the search cache key. getBaseCacheQueryFields finds the
 * base field list on SearchManager by reflection, first trying BASE_CACHE_QUERY_FIELDS and then
 * BASE_CACHE_QUERY_FIELDS_DEFAULTS, and keeps the resolved Field in a static.
 * computeCacheQueryFields appends folderChildren, the optional collection IDs and any extra
 * configured keys, then stores the result in m_cacheQueryFields.
 */
package collections;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSetUtils;
import intradoc.server.SearchManager;
import intradoc.shared.SharedObjects;

import java.lang.reflect.Field;
import java.util.Vector;

public class CollectionSearchManager extends SearchManager
{

	/**
	 * Resolved on first use and shared by all instances, so later calls skip the reflection
	 * lookup.
	 */
	private static Field baseCacheQueryFieldsField = null;
	
	/**
	 * getField finds only public fields; if neither name exists a ServiceException is thrown. The
	 * static field is re-read through get(null) on every call.
	 */
	protected static String []getBaseCacheQueryFields() throws ServiceException
	{
		if (baseCacheQueryFieldsField == null)
		{
			try
			{
				try
				{
					baseCacheQueryFieldsField = SearchManager.class.getField("BASE_CACHE_QUERY_FIELDS");
				}
				catch (NoSuchFieldException missingField)
				{
					// fall back to the defaults field below
					baseCacheQueryFieldsField = null;
				}
				if (baseCacheQueryFieldsField == null)
				{
					baseCacheQueryFieldsField = SearchManager.class.getField("BASE_CACHE_QUERY_FIELDS_DEFAULTS");
				}
			}
			catch (NoSuchFieldException nsfe)
			{
				throw new ServiceException(nsfe, "csFoldersInternalError", new Object[]{"baseCacheQueryFieldsField can not resolve BASE_CACHE_QUERY_FIELDS or BASE_CACHE_QUERY_FIELDS_DEFAULTS"});
			}
		}
		
		String []bcqfField = null;
		try
		{
			bcqfField = (String[])baseCacheQueryFieldsField.get(null);
		}
		catch (IllegalAccessException iae)
		{
			throw new ServiceException(iae, "csFoldersInternalError", new Object[]{"baseCacheQueryFieldsField IllegalAccessException"});
		}
		
		return bcqfField;
	}

	/**
	 * The order is base fields, folderChildren, optional collection IDs, then extra keys. An
	 * optional collection ID equal to a base field name throws, and a missing table is skipped.
	 */
	protected void computeCacheQueryFields() throws ServiceException
	{
		Vector fields = new Vector();

		// transfer the base fields
		for (int i = 0; i < getBaseCacheQueryFields().length; i++)
		{
			fields.addElement(getBaseCacheQueryFields()[i]);
		}

		// figure out the search collection fields
		fields.addElement("folderChildren");
		DataResultSet optColls = SharedObjects.getTable("OptionalSearchCollections");
		if (optColls != null)
		{
			for (optColls.first(); optColls.isRowPresent(); optColls.next())
			{
				String id = ResultSetUtils.getValue(optColls, "sCollectionID");
				if (StringUtils.findStringIndex(getBaseCacheQueryFields(), id) >= 0)
				{
					String msg = LocaleUtils.encodeMessage("csOptionalCollectionCannotBeField", null, id);
					throw new ServiceException(msg);
				}
				fields.addElement(id);
			}
		}
		// figure out any extra cache query fields
		DataResultSet extraCacheKeys = SharedObjects.getTable("ExtraSearchCacheKeys");
		if (extraCacheKeys != null) {
			FieldInfo keyNameFieldInfo = new FieldInfo();
			// The extra keys are used only if the table has an esckKeyName column, whose index is
			// looked up once before the row loop.
			if (extraCacheKeys.getFieldInfo("esckKeyName", keyNameFieldInfo)) {
    			int keyNameIndex = keyNameFieldInfo.m_index;
    			
    			for(extraCacheKeys.first(); extraCacheKeys.isRowPresent(); extraCacheKeys.next()) {
    				fields.add(extraCacheKeys.getStringValue(keyNameIndex));
    			}
			}
		}

		// transfer the fields
		String[] temp = new String[fields.size()];
		fields.copyInto(temp);
		m_cacheQueryFields = temp;
	}
	
	/**
	 * Returns a fixed release marker string.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 65023 $";
	}
}
