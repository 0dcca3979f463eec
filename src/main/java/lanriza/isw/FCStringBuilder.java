/*
 * Keeps text in a buffer bounded to a fixed length: push drops and returns the oldest characters
 * that new text would push past the capacity, and reset cuts off everything up to the end of a
 * match, returning the text before it and the match itself.
 */
package lanriza.isw;

public class FCStringBuilder
{
    StringBuilder  inner;
    int            capacity;

    public FCStringBuilder(int capacity)
    {
        this.capacity = capacity;
        this.inner = new StringBuilder(capacity);

    }

    public String push(char[] str, int offset, int len)
    {

        // Example: capacity 10, 8 chars held and 5 pushed gives a shift of 3, so the first 3 chars
        // are returned and removed before the append.
        int length_need_shift = inner.length() + len - capacity;

        String overflowed = "";
        if (length_need_shift > 0)
        {
            overflowed = inner.substring(0, length_need_shift);
            inner.delete(0, length_need_shift);
        }

        inner.append(str, offset, len);

        return overflowed;
    }

    public int indexOf(String str)
    {
        return inner.indexOf(str);
    }

    public int indexOf(String str, int fromIndex)
    {
        return inner.indexOf(str, fromIndex);
    }

    public String substring(int start, int end)
    {
        return inner.substring(start, end);
    }

    public int length()
    {
        return inner.length();
    }

    public int capacity()
    {
        return inner.capacity();
    }

    @Override
    public String toString()
    {
        return inner.toString();
    }

    public WaitedHistory.Item reset(int pos, int len)
    {
        String txt = inner.substring(0, pos);
        String kw = inner.substring(pos, pos + len);

        // Text after the match stays in the buffer, so it can still be matched by a later wait.
        inner.delete(0, pos + len);

        return new WaitedHistory.Item(kw, txt);
    }
}
