package com.tm.history;

import com.tm.signal.SignalInfo;
import com.tm.util.DateHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * CellHistory class - stores passes by cells with timestamps on background.
 * For serialization it works as list with pre-known size of elements.
 */
public class CellHistory
{
    /**
     * Index of the slot the next entry is written to. Entries form a ring of capacity slots, and
     * head returns to 0 after the last slot.
     */
    private int head;
    /**
     * Set once the ring has filled. A backward walk from index 0 then continues at capacity - 1
     * instead of stopping.
     */
    private boolean wrapped;
    private final int capacity;
    private final int sampleLimit;
    protected List<Entry> entries;

    /**
     * Constructor
     */
    public CellHistory()
    {
        // 120 slots of at least one second each; serialize emits at most sampleLimit (30) of them.
        capacity = 120;
        sampleLimit = 30;
        entries = new ArrayList<>(capacity);
        head = 0;
        wrapped = false;
    }

    /**
     * @param signal which is used to give history to
     */
    public void addSignal(SignalInfo signal)
    {
        if (signal == null)
        {
            return;
        }

        long timestamp = signal.getTimestamp();
        int signalStrength = signal.getSignalStrength();

        if (entries != null)
        {

            // Keeps at most one entry per 1000 ms of signal timestamps. When head is 0 before the
            // first wrap, no spacing check is made.
            if ((head <= 0 && !wrapped) || timestamp - entries.get((head + capacity - 1) % capacity).getTimestamp() >= 1000L)
            {
                Entry entry = new Entry(timestamp, signal, signalStrength);
                // once the buffer is filled, the oldest slot is overwritten
                if (head < entries.size())
                {
                    entries.set(head, entry);
                }
                else
                {
                    // Only reached while the list is still growing, where head equals size, so add
                    // appends.
                    entries.add(head, entry);
                }

                head++;
                if (head == capacity)
                {
                    head = 0;
                    wrapped = true;
                }
            }
        }
    }

    /**
     * Serialize entries of cell history to string
     *
     * @return string representing list of cells which were used in expected period
     */
    public String serialize()
    {
        ArrayList<Integer> listToSend = selectIndices();
        StringBuilder sb = new StringBuilder();

        // Header "v{1}" precedes the entries.
        sb.append("v");
        sb.append('{');
        sb.append(1);
        sb.append('}');

        // selectIndices returns newest first, so walking it backwards writes the entries oldest
        // first.
        for (int i = listToSend.size(); i > 0; i--)
        {
            appendEntry(sb, entries.get(listToSend.get(i - 1)));
        }
        return sb.toString();
    }

    /**
     * Helper method for serialization, walks the head pointer backwards.
     *
     * @return indices of the entries to serialize, newest first
     */
    private ArrayList<Integer> selectIndices()
    {
        ArrayList<Integer> list = new ArrayList<>(sampleLimit);
        Long prevTime = 0L;
        int head = this.head;
        // The ten newest entries are always taken; older ones only if at least 5000 ms older than
        // the last taken. With entries one second apart, that gives the newest 10 s, then every
        // fifth second back to about 109 s, 30 entries in all.
        for (int i = 0; i < capacity; i++)
        {
            if (head > 0)
            {
                head--;
            }
            else if (wrapped)
            {
                // On a wrapped ring, stepping back from slot 0 lands on the last slot.
                head = capacity;
                head--;
            }
            else
            {
                // Ring not wrapped and head at 0: there are no older entries.
                break;
            }

            if (i < 10)
            {
                list.add(head);
                prevTime = entries.get(head).getTimestamp();
            }
            else
            {
                long currentTime = entries.get(head).getTimestamp();
                if (prevTime - currentTime >= 5000L)
                {
                    list.add(head);
                    prevTime = entries.get(head).getTimestamp();
                }
            }

            if (list.size() == sampleLimit)
            {
                break;
            }
        }

        return list;
    }

    /**
     * @param sb Current stringbuilder
     * @param entry cell entry
     */
    private void appendEntry(StringBuilder sb, Entry entry)
    {
        SignalInfo context = entry.getCell();

        // An entry without a cell adds nothing to the output.
        if (context != null)
        {
            sb.append("i{").append(DateHelper.formatHexTime(entry.getTimestamp())).append("}");
            sb.append("nwop{").append(entry.getCell().getLocation().toLogString()).append("}");
            sb.append(context.toLogString());
        }
    }

    /**
     * Entry class - list entry which is then
     * used to create serialized record
     *
     * @see CellHistory
     */
    private class Entry
    {
        private int signal;
        private long timestamp;
        private SignalInfo cell;

        public Entry(long timestamp, SignalInfo cell, int signal)
        {
            this.timestamp = timestamp;
            this.cell = cell;
            this.signal = signal;
        }

        public long getTimestamp()
        {
            return timestamp;
        }

        public SignalInfo getCell()
        {
            return cell;
        }
    }
}
