/*
 * An unbounded FIFO of any objects that several threads share: push never blocks, and pop waits up
 * to the timeout and returns null if nothing arrives.
 */
package sydavex;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ITQueue
{
    private final LinkedBlockingQueue<Object> m_items = new LinkedBlockingQueue<Object>();

    public void push( Object item )
    {
        m_items.add( item );
    }

    public Object pop( long timeoutMillis ) throws InterruptedException
    {
        return m_items.poll( timeoutMillis, TimeUnit.MILLISECONDS );
    }
}
