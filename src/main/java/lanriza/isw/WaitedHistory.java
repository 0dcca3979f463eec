package lanriza.isw;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WaitedHistory
{
    public LinkedList<Item>  list;
    public int              maxSize;

    WaitedHistory(int size)
    {
        list = new LinkedList<Item>();
        this.maxSize = size;
    }

    public void push(Item itm)
    {
        list.add(itm);

        // The oldest entries drop first once more than maxSize are held.
        while(list.size() > maxSize)
        {
            list.pollFirst();
        }
    }

    public List<Item> lastN(int count)
    {
        // With size 10 and count 3 this gives entries 7 to 9; a larger count gives all, and zero
        // or less gives none. The result is a copy, so later pushes do not touch it.
        int idx = Math.max(0,Math.min(list.size() - count, list.size()));
        return new ArrayList<Item>(list.subList(idx,list.size()));
    }

    public int size()
    {
        return list.size();
    }
	
	public static class Item
    {
       public String  txt;
       public String  kw;

        /**
         * The argument order is kw, then txt.
         */
        Item(String kw,String txt)
        {
            this.kw = kw;
            this.txt = txt;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();

            sb.append("h(txt=\"");
            sb.append(txt.replace("\"","\\\""));
            sb.append("\",kw=\"");
            sb.append(kw.replace("\"","\\\""));
            sb.append("\")");
            return sb.toString();
        }
    }
}
