/*
 * Holds the text received so far in a bounded buffer and matches it against waited-for patterns.
 * processBuffer splits each chunk at control characters, which are dropped, and pushes the rest
 * into the buffer and the log writer. Text pushed past the capacity goes to the wait logger. match
 * tests the entries in list order against only the last maxSearchLength chars, and on the first
 * hit moves everything up to the end of the match into the history.
 */
package lanriza.isw;

import java.io.PrintWriter;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.regexp.NativeRegExp;

import lanriza.rsupport.js.JSRegEx;

public class WaitBuffer
{
    private FCStringBuilder  current;
    private WaitedHistory    history;
    private int              maxSearchLength;
    private PrintWriter      logger;
    private WaitLogger       waitLogger;

    public WaitBuffer(int capacity,int historySize,int maxSearchLength,PrintWriter logger)
    {
        this.current = new FCStringBuilder(capacity);
        this.history = new WaitedHistory(historySize);
        this.maxSearchLength = maxSearchLength;
        this.logger = logger;
    }

    public void processBuffer(char[] buf,int offset,int len)
    {
        int spos = offset;
        // lpos is the inclusive last index, so with len 0 the loop does not run.
        int lpos = offset + len - 1;


        while( spos <= lpos)
        {
            // Example: for the chars a, b, a bell char, c, d starting at 0, epos is 2 and "ab" is
            // pushed, then spos becomes 3. Next epos is 5, "cd" is pushed and spos becomes 6,
            // which ends the loop.
            int epos = nextControlPos(buf,spos,lpos - spos + 1);
            int clen = epos - spos ;

            String overflowed = current.push(buf,spos,clen);

            if (waitLogger != null && !"".equals(overflowed))
            {
                waitLogger.log(overflowed,"overflow");
            }

            if (logger != null)
            {
                logger.write(buf,spos,clen);
                logger.flush();
            }

            // skip the control character itself
            spos = epos + 1;

        }

    }

    public int match(List mlist)
    {
        // List order sets priority: the first entry that matches wins, even if a later entry
        // matches earlier in the text.
        for(int i=0;i<mlist.size();i++)
        {
            Object match_obj = mlist.get(i);
            if (match_obj instanceof NativeRegExp)
            {

                // The regex runs on a copy of the window only. Example: with 20000 chars held and
                // a window of 16384, spos is 3616, and a hit at window index 10 lies at 3626 in
                // the buffer.
                int epos = current.length();
                int spos = Math.max(epos - maxSearchLength,0);
                String mstring = current.substring(spos,epos);
                NativeArray matched_result_obj = (NativeArray)JSRegEx.exec((NativeRegExp)match_obj,mstring);
                if (matched_result_obj != null)
                {
                    int mindex = (Integer)matched_result_obj.get("index");
                    String matched = (String)matched_result_obj.get(0);
                    int matched_pos = spos + mindex;
                    int matchedLength = matched.length();


                    // The text before the match and the match itself are removed, so the same
                    // match is not found again.
                    cutToHistory(matched_pos,matchedLength);

                    return i;
                }
            }
            else
            {
                String search = match_obj.toString();
                // indexOf from spos finds the first occurrence that starts inside the window.
                int spos = Math.max(current.length() - maxSearchLength,0);
                int matched_pos = current.indexOf(search,spos);
                if (matched_pos != -1)
                {
                    int matchedLength = search.length();
                    cutToHistory(matched_pos,matchedLength);
                    return i;
                }
            }
        }

        return -1;
    }

    private void cutToHistory(int pos,int length)
    {
        WaitedHistory.Item item =  current.reset(pos,length);
        if (waitLogger != null)
        {
            waitLogger.log(item.txt,"wait_txt");
            waitLogger.log(item.kw,"wait_kw");
        }

        history.push(item);
    }

    public void attachWaitLogger(WaitLogger waitLogger)
    {
        this.waitLogger = waitLogger;
    }

    public void detachWaitLogger()
    {
        this.waitLogger = null;
    }

    public List history(int count)
    {
        return history.lastN(count);
    }

    void print()
    {
        System.out.println("WBuffer: length=" + current.length() + ",capacity=" + current.capacity() + "=" + current + "=");
    }

    public static int nextControlPos(char[] buf, int start,int length)
    {
        for (int i = 0; i < length; i++)
        {
            char ch = buf[start + i];

            if (!isNormalChar(ch)) { return start + i; }
        }

        return start + length;
    }

    /**
     * Tab and newline are kept. Other chars up to 0x1F and U+FFFD count as control and are
     * dropped, while all chars from 0x20 up, except U+FFFD, pass.
     */
    public static boolean isNormalChar(char ch)
    {
        if (ch == 0x09) { return true; } //Tab

        if (ch == 0x0A) { return true; } //newline

        if (ch <= 0x1F) { return false; }

        if (ch == '\uFFFD') { return false; } //replacement character

        return true;
    }



    public interface WaitLogger
    {
        public void log(String text,String kind);
    }
}
