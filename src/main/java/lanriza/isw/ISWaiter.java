/*
 * Reads decoded characters from an input stream and waits until the received text matches one of a
 * list of patterns, a timeout passes or the stream ends. A pump thread fills a pending queue, and
 * aRead drains what is ready into a WaitBuffer. The WaitBuffer keeps the recent text, copies each
 * run to the log writer and cuts matched text into a history. wait4 loops through match, read and
 * match again, sleeping 100 ms when nothing arrived, and reports each stage to the wait listeners.
 * Log listeners receive every chunk written to the log writer.
 */
package lanriza.isw;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper of InputStream and OutputStream
 */
public class ISWaiter
{
    /**
     * These results are negative, so they cannot clash with a successful result, which is the
     * index of the matched entry in the list.
     */
    public static int           WAIT_TIMEOUT   = -1;
    public static int           WAIT_END_OF_STREAM    = -3;
    public static int           WAIT_THREAD_INTERRUPTED   = -2;

    private Reader              iReader;
    /**
     * This is the size of each read and the point after which aRead stops draining. It is also the
     * pending length at which the pump stops reading ahead.
     */
    private int                 BUFFER_SIZE    = 8192;
    private WaitBuffer          waitBuffer;
    private LogPrintWriter      lpw;
    private List<WaitListener>  wlisteners     = new ArrayList();

    public ISWaiter(InputStream is)throws IOException
    {
        this.init(is,null,"utf-8");
    }

    public ISWaiter(InputStream is,OutputStream los)throws IOException
    {
        this.init(is,los,"utf-8");
    }

    public ISWaiter(InputStream is, OutputStream los,String cname)throws IOException
    {
        this.init(is,los,cname);
    }

    private void init(InputStream is, OutputStream los,String cname)throws IOException
    {

        // Decodes the stream with the given charset name, read on a pump thread so that the end
        // of the stream is seen.
        iReader = new StreamPump(new InputStreamReader(is,cname));

        lpw = new LogPrintWriter(los);
        // The buffer holds 8192 * 128 = 1,048,576 chars and the history keeps 10 matches. Searches
        // look only at the last 8192 * 2 = 16384 chars.
        waitBuffer = new WaitBuffer(BUFFER_SIZE * 128, 10, BUFFER_SIZE * 2,
                lpw);


    }

    /**
     * Returns the index in lst of the first entry that matched, or WAIT_TIMEOUT or
     * WAIT_END_OF_STREAM. timeout is in milliseconds. NativeRegExp entries are run as JavaScript
     * regexes, and any other entry is searched for as the text of its toString.
     */
    public int wait4(List<Object> lst, int timeout) throws IOException,InterruptedException
    {
        long start_at = System.currentTimeMillis();
        long elapsed = 0;
        int loops = 0;

        invokeWaitListener("start",elapsed,loops);

        while (true)
        {
            boolean isInterrupted = Thread.currentThread().isInterrupted();
            // Thread.interrupted also clears the flag, so after the throw the thread is no longer
            // marked interrupted, as is usual for InterruptedException.
            boolean interrupted = Thread.interrupted();
            if (isInterrupted|| interrupted)
            {
                throw new InterruptedException("wait4 interrupted check.");
            }

            elapsed = System.currentTimeMillis() - start_at;
            invokeWaitListener("reading",elapsed,loops);

            // On the first pass, text already buffered is matched before any read. A pattern that
            // arrived during an earlier call is then found without waiting for new input.
            if (loops == 0)
            {
                elapsed = System.currentTimeMillis() - start_at;
                invokeWaitListener("matching",elapsed,loops);
                int matched = waitBuffer.match(lst);
                if (matched != -1)
                {
                    elapsed = System.currentTimeMillis() - start_at;
                    invokeWaitListener("matched",elapsed,loops);
                    return matched;
                }
            }

            // aRead does not block, because it reads only while the pump reports ready. It returns
            // 0 when nothing is pending.
            int readLength = aRead();

            if (readLength > 0)
            {
                elapsed = System.currentTimeMillis() - start_at;
                invokeWaitListener("matching",elapsed,loops);
                int matched = waitBuffer.match(lst);
                if (matched != -1)
                {
                    elapsed = System.currentTimeMillis() - start_at;
                    invokeWaitListener("matched",elapsed,loops);
                    return matched;
                }
            }

            // -1 arrives only when the first ready read of an aRead call hit the end. Chars read
            // in the same call before the end are returned as a positive count and matched first,
            // and the end is seen on the next pass.
            if (readLength == -1)
            {
                elapsed = System.currentTimeMillis() - start_at;
                invokeWaitListener("eof",elapsed,loops);
                return WAIT_END_OF_STREAM;
            }

            elapsed = System.currentTimeMillis() - start_at;

            // The timeout is checked only after a read. So even with timeout 0 a call matches
            // buffered text, reads once and matches again before returning WAIT_TIMEOUT.
            if (elapsed > timeout)
            {
                invokeWaitListener("timeout",elapsed,loops);
                return WAIT_TIMEOUT;
            }

            // The loop sleeps only when nothing was read. After a read that found no match, it
            // reads again at once.
            if (readLength == 0)
            {
                elapsed = System.currentTimeMillis() - start_at;
                invokeWaitListener("sleeping",elapsed,loops);
                Thread.sleep(100);
            }

            // loops is reported to the listeners. Because it grows after the first pass, the match
            // before reading runs only once.
            loops++;
        }

    }

    public int wait4(Object obj, int timeout) throws IOException,InterruptedException
    {
        List list = new ArrayList(1);
        list.add(obj);
        return wait4(list, timeout);
    }

    /**
     * Uses a default timeout of 10000 ms.
     */
    public int wait4(Object obj) throws IOException,InterruptedException
    {
        return wait4(obj, 10000);
    }

    public int wait4(List<Object> obj) throws IOException,InterruptedException
    {
        return wait4(obj, 10000);
    }

    /**
     * Returns the count of chars passed to waitBuffer, 0 when nothing is pending, or -1 when the
     * stream has ended. It stops after the first read that brings the total to at least
     * BUFFER_SIZE.
     */
    private int aRead() throws IOException
    {
        char[] buf = new char[BUFFER_SIZE];
        int readLength = 0;


        while (iReader.ready())
        {
            int len = iReader.read(buf, 0, buf.length);

            if (len < 0)
            {
                if (readLength == 0)
                {
                    return -1;
                }
                else
                {
                    break;
                }
            }
            else
            {
                // Each chunk is processed before the next read, so buf can be refilled.
                waitBuffer.processBuffer(buf, 0, len);
                readLength += len;
                if (readLength >= BUFFER_SIZE)
                {
                    break;
                }

            }
        }

        return readLength;
    }

    /**
     * A reader over an ended stream reports not ready, so aRead would never see -1. This one reads
     * the source on its own thread and is ready once chars are pending or the source has ended. It
     * stops reading while BUFFER_SIZE chars are pending, so it reads little further ahead of aRead.
     */
    private class StreamPump extends Reader implements Runnable
    {
        /**
         * pending, ended and failure are shared with the caller's thread and are touched only
         * inside this object's monitor.
         */
        private Reader          source;
        private StringBuilder   pending     = new StringBuilder();
        private boolean         ended;
        private IOException     failure;

        StreamPump(Reader source)
        {
            this.source = source;
            Thread thread = new Thread(this, "ISWaiter pump");
            // As a daemon, this thread does not keep the JVM running when the program is otherwise
            // done.
            thread.setDaemon(true);
            thread.start();
        }

        public void run()
        {
            char[] buf = new char[BUFFER_SIZE];
            IOException caught = null;
            try
            {
                int len;
                while ((len = source.read(buf, 0, buf.length)) >= 0)
                {
                    synchronized (this)
                    {
                        // This is back-pressure. The pump waits while BUFFER_SIZE or more chars
                        // are pending, and the notifyAll in read wakes it. Pending can still grow
                        // to just under twice BUFFER_SIZE after one append.
                        while (pending.length() >= BUFFER_SIZE)
                        {
                            wait();
                        }
                        pending.append(buf, 0, len);
                        notifyAll();
                    }
                }
            }
            catch (IOException e)
            {
                caught = e;
            }
            catch (InterruptedException e)
            {
                // An interrupt is turned into an InterruptedIOException, so read reports it like
                // any other I/O failure.
                caught = new InterruptedIOException("pump interrupted.");
            }
            // This runs after both a normal end and a failure. Setting ended wakes any reader
            // waiting in read.
            synchronized (this)
            {
                failure = caught;
                ended = true;
                notifyAll();
            }
        }

        public synchronized boolean ready()
        {
            return pending.length() > 0 || ended;
        }

        public synchronized int read(char[] buf, int off, int len) throws IOException
        {
            while (pending.length() == 0 && !ended)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException("read interrupted.");
                }
            }
            // Pending chars are handed out before the end or a stored failure is reported. So text
            // read before a failure is still delivered.
            if (pending.length() == 0)
            {
                if (failure != null) { throw failure; }
                return -1;
            }
            int count = Math.min(len, pending.length());
            pending.getChars(0, count, buf, off);
            pending.delete(0, count);
            // Wakes the pump if it is waiting for pending to shrink.
            notifyAll();
            return count;
        }

        public void close() throws IOException
        {
            source.close();
        }
    }

    /**
     * Returns up to count of the most recent matches as WaitedHistory.Item values.
     */
    public List history(int count)
    {
        return waitBuffer.history(count);
    }

    public void attachWaitLogger(WaitBuffer.WaitLogger waitLogger)
    {
        waitBuffer.attachWaitLogger(waitLogger);
    }

    public void detachWaitLogger()
    {
        waitBuffer.detachWaitLogger();
    }

    public interface LogListener
    {
        public void onLog(String data);
    }

    public boolean addLogListener(LogListener ll)
    {
        if (lpw != null) { return lpw.addListener(ll); }
        return false;
    }

    public boolean removeLogListener(LogListener ll)
    {
        if (lpw != null) { return lpw.removeListener(ll); }
        return false;
    }

    public interface WaitListener
    {
        public void onWait(String flag,long elapsed,int times);
    }

    public void addWaitListener(WaitListener ll)
    {
        wlisteners.add(ll);
    }

    /**
     * Listeners run synchronously on the thread calling wait4, so a slow listener delays the wait.
     */
    void invokeWaitListener(String flg, long elapsed, int times)
    {
        for(WaitListener ll : wlisteners)
        {
            ll.onWait(flg,elapsed,times);
        }
    }

    /**
     * When no output stream is given, a discarding one is used, so writes still reach the
     * listeners.
     */
    public static class LogPrintWriter extends PrintWriter
    {
        List<LogListener> logl = new ArrayList();

        public LogPrintWriter(OutputStream los)
        {

            super(los != null ? los : new OutputStream() {
                @Override
                public void write(int b) throws IOException
                {    //No-op
                }
            });
        }

        /**
         * WaitBuffer writes through this char-array overload, so each run of text it logs reaches
         * every listener as one String.
         */
        public void write(char[] buf, int off, int len)
        {

            super.write(buf, off, len);

            String data = new String(buf, off, len);

            for (LogListener ll : logl)
            {
                ll.onLog(data);
            }

        }

        public boolean addListener(LogListener l)
        {
            // A listener already in the list is not added twice, and false is returned.
            if (logl.indexOf(l) == -1)
            {
                logl.add(l);
                return true;
            }
            return false;
        }

        public boolean removeListener(LogListener l)
        {
            return logl.remove(l);
        }
    }

}
