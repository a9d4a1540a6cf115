package collections;

import java.util.Vector;

public class LimitedResource
{
    Vector pool = new Vector();

    public LimitedResource(int nInstances, Class cls)
    {
        try
        {
            // A creation error is raised to the caller, so the pool never holds fewer than
            // nInstances objects.
            for(int i = 0; i<nInstances; i++)
                pool.addElement(cls.newInstance());
        }
        catch(Exception e){ throw new RuntimeException(e); }
    }

    // get a free resource - block until one becomes available
    public synchronized Object getResource()
    {
        // With an empty pool, this waits until a release; an interrupt is swallowed and the wait
        // goes on.
        while(pool.size() == 0)
        {
            try
            {
                wait();
            }
            catch(InterruptedException e){}
        }

        Object obj = pool.firstElement();
        pool.removeElement(obj);
        return obj;
    }

    // add the resource back to the pool
    public synchronized void release(Object obj)
    {
        if(obj == null)
            return;

        pool.addElement(obj);
        // One release adds one object, so one waiter is woken; the while loop rechecks the pool
        // size after waking.
        notify();
    }
    // version info...
    public static Object idcVersionInfo(Object pObject)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
    }
}
