// Host stand-in: the metadata definition actions (add a custom field, write an option list).
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.shared.MetaFieldUtils;
import intradoc.shared.PluginFilters;

public class MetaFieldHandler extends ServiceHandler
{
	/**
	 * Defines the custom field dName (dType, dCaption, dIsRequired, dIsEnabled, dIsSearchable,
	 * dIsOptionList, dDefaultValue, dOptionListKey, dOptionListType, dOrder) with its DocMeta column,
	 * then fires the database design hook, "updateDatabaseDesign", and after it "postDatabaseStepUpdate".
	 */
	public void addMetaField()
		throws ServiceException, DataException
	{
		MetaFieldUtils.updateMetaData(m_workspace, m_service, m_binder.getLocal("dName"), m_binder.getLocal("dCaption"),
			m_binder.getLocal("dType"), m_binder.getLocal("dIsRequired"), m_binder.getLocal("dIsEnabled"),
			m_binder.getLocal("dIsSearchable"), m_binder.getLocal("dIsOptionList"), m_binder.getLocal("dDefaultValue"),
			m_binder.getLocal("dOptionListKey"), m_binder.getLocal("dOptionListType"), m_binder.getLocal("dOrder"), true);
		PluginFilters.filter("updateDatabaseDesign", m_workspace, m_binder, m_service);
		PluginFilters.filter("postDatabaseStepUpdate", m_workspace, m_binder, m_service);
	}

	/** Replaces the option list dKey by the lines of OptionListString. */
	public void updateOptionList()
		throws ServiceException, DataException
	{
		MetaFieldUtils.setOptionList(m_workspace, m_service, m_binder.getLocal("dKey"), m_binder.getLocal("OptionListString"));
	}
}
