// Host stand-in: the execution context the indexer hands to its filters (holds e.g. DemotedRevisionInfo).
package intradoc.indexer;

import intradoc.common.ExecutionContextAdaptor;

public class IndexerWorkObject extends ExecutionContextAdaptor
{
	public IndexerWorkObject()
	{
	}
}
