package com.tm.history;

import com.tm.util.DataCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Ring buffer holding at most 100 samples. A sample arriving under 1000 ms after the last written
 * one is dropped.
 */
public class SampleBuffer {

  protected List<Entry> entries;
  private int count;
  private boolean full;
  private final int c_BufferSize = 100;

  public SampleBuffer() {
    entries = new ArrayList<>(c_BufferSize);
    count = 0;
    full = false;
  }

  public void addSample(long timestamp, int value) {

    if (null == entries) {
      return;
    }

    // When count is 0 before the first wrap, no spacing check is made.
    if ((count > 0 || full)
        && (timestamp - entries.get((count + c_BufferSize - 1) % c_BufferSize).getTimestamp()) < 1000) {
      return;
    }

    Entry e = new Entry(timestamp, value);
    // once the buffer has wrapped around, overwrite the oldest slot
    if (full) {
      entries.set(count, e);
    } else {
      entries.add(count, e);
    }
    count++;
    if (count == c_BufferSize) {
      count = 0;
      full = true;
    }
  }

  /**
   * Serializes the sample buffer
   *
   * @return the string-serialized sample buffer
   */
  public String serialize() {

    StringBuilder builder = new StringBuilder();
    builder.append("v{1}");
    // After a wrap, list order is not time order: the oldest entry sits at index count.
    for (Entry entry : entries) {
      appendEntry(builder, entry);
    }
    return builder.toString();
  }

  /**
   * Appends an entry to the builder
   */
  private void appendEntry(StringBuilder builder, Entry entry) {
    builder.append("ss{");
    builder.append(DataCodec.formatHex(entry.getTimestamp(), false));
    builder.append("|");
    builder.append(entry.getValue());
    builder.append("}");
  }

  private class Entry {

    private long timestamp;
    private int value;

    public Entry(long timestamp, int value) {
      this.timestamp = timestamp;
      this.value = value;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public int getValue() {
      return value;
    }
  }

}
