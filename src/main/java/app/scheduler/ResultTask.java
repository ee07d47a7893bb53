/*
 * Runs on some thread to read one configured value for the current app id and publish it into a
 * shared AtomicReference. The kind picks which of five keys is read. Every path holds the
 * reference's monitor while it sets the value, then calls notify() from a finally block. A thread
 * blocked in wait() on that same reference is therefore woken even when the read throws; the
 * reference is then left as it was.
 */
package app.scheduler;

import java.util.concurrent.atomic.AtomicReference;

// Reads one setting for the current app and wakes whoever waits on the result.
public final class ResultTask implements Runnable
{
    public final int kind;
    public final TaskHolder holder;
    /**
     * Shared with the waiting caller, and also used as the lock and the notify target.
     */
    public final AtomicReference result;

    public ResultTask(TaskHolder holder, AtomicReference result, int kind)
    {
        this.kind = kind;
        this.holder = holder;
        this.result = result;
    }

    private final void fetchFirstValue()
    {
        synchronized (result)
        {
            try
            {
                AtomicReference reference = result;
                AppContext app = (AppContext) holder.app;
                reference.set(app.valueChange.getFirstValue(app.settings().getAppId(), Keys.FIRST_KEY));
            }
            finally
            {
                // notify() wakes only one thread waiting on this monitor. It must be called while
                // the lock is held, which is why it sits inside the synchronized block.
                result.notify();
            }
        }
    }

    private final void fetchStringValue()
    {
        synchronized (result)
        {
            try
            {
                AtomicReference reference = result;
                AppContext app = (AppContext) holder.app;
                ConfigReader reader = app.valueChange;
                String appId = app.settings().getAppId();
                ConfigKey configKey = Keys.STRING_KEY;
                String value;
                // With no app id, the key's read() gets null and the store is never consulted;
                // otherwise the raw entry for this app id and key name is looked up and passed to
                // read().
                if (appId == null)
                {
                    value = (String) configKey.read(null);
                }
                else
                {
                    value = (String) configKey.read(reader.store.lookup(appId, configKey.name));
                }
                reference.set(value);
            }
            finally
            {
                result.notify();
            }
        }
    }

    private final void fetchSecondValue()
    {
        synchronized (result)
        {
            try
            {
                AtomicReference reference = result;
                AppContext app = (AppContext) holder.app;
                reference.set(app.valueChange.getSecondValue(app.settings().getAppId(), Keys.SECOND_KEY));
            }
            finally
            {
                result.notify();
            }
        }
    }

    private final void fetchThirdValue()
    {
        synchronized (result)
        {
            try
            {
                AtomicReference reference = result;
                AppContext app = (AppContext) holder.app;
                reference.set(app.valueChange.getThirdValue(app.settings().getAppId(), Keys.THIRD_KEY));
            }
            finally
            {
                result.notify();
            }
        }
    }

    @Override
    public final void run()
    {
        // Kinds 0 to 3 map to the four helpers. Any other kind, including a negative one, reads
        // the fourth key inline with the same lock-and-notify pattern.
        switch (kind)
        {
            case 0:
                fetchFirstValue();
                return;
            case 1:
                fetchStringValue();
                return;
            case 2:
                fetchSecondValue();
                return;
            case 3:
                fetchThirdValue();
                return;
            default:
                synchronized (result)
                {
                    try
                    {
                        AtomicReference reference = result;
                        AppContext app = (AppContext) holder.app;
                        reference.set(app.valueChange.getFourthValue(app.settings().getAppId(), Keys.FOURTH_KEY));
                    }
                    finally
                    {
                        result.notify();
                    }
                }
                return;
        }
    }
}
