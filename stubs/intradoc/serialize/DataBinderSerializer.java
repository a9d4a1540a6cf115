// Host stand-in: writes a binder in its text form (see DataBinder).
package intradoc.serialize;

import intradoc.common.ExecutionContext;
import intradoc.data.DataBinder;

import java.io.IOException;
import java.io.Writer;

public class DataBinderSerializer
{
	public DataBinderSerializer()
	{
	}

	/** Writes the binder's text form to the writer. The flag and the context are not used. */
	public void sendEx(DataBinder binder, Writer w, boolean unused, ExecutionContext cxt)
		throws IOException
	{
		binder.sendWithEncoding(w, null);
	}
}
