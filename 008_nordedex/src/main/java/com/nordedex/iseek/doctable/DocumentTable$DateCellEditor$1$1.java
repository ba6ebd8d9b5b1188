/*
 * Runnable that, when run, calls editingStopped with a null event on the object reached through
 * this$2.this$1.this$0.
 */
package com.nordedex.iseek.doctable;

public class DocumentTable$DateCellEditor$1$1
    implements Runnable
{

    public final DocumentTable$DateCellEditor$1 this$2;

    public DocumentTable$DateCellEditor$1$1(DocumentTable$DateCellEditor$1 delegate)
    {
        super();
        this$2 = delegate;
    }

    public void run()
    {
        this$2.this$1.this$0.editingStopped(null);
    }
}
